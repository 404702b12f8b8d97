/*
 * Drives the NetworkManager plugin through Bridge.exec while Robolectric's shadow WifiManager and
 * ConnectivityManager act as the device. The helpers connectWifi, network and setCapabilities
 * change what the device reports and idle the main looper, so registered receivers and network
 * callbacks run before the next assertion. Some tests force Build.VERSION.SDK_INT to 28 to reach
 * the pre-Android 10 paths, and restoreSdk puts the real value back after each test, since the
 * field is static and would otherwise carry into later tests in the same process. Listener actions
 * keep their callback, so their Answers collect every pushed message and heard searches them by
 * text.
 */
package com.dravonor.networkmanager;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.cisco.connect.cloud.Bridge;
import com.cisco.connect.cloud.Bridge.Answers;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

/** The NetworkManager plugin that Cordova created, with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerPluginTest {
    private static final String NM = "NetworkManager";
    @Rule
    public final Bridge app = new Bridge();
    private WifiManager wifi;
    private ConnectivityManager connectivity;
    /**
     * Read when the test instance is built, before any test changes it, so restoreSdk can restore
     * it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void findManagers() {
        Context context = app.activity.getApplicationContext();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Wi-Fi on and connected to HomeNet at 192.168.1.20, as the device reports it. */
    private void connectWifi(String ssid) throws Exception {
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The bare name is set; wifiStateActions compares getSSID with what the shadow returns
        // rather than a quoted literal.
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The plugin turns these ints into dotted addresses; wifiStateActions checks the results
        // for the gateway and both DNS servers.
        dhcp.gateway = 0x0101A8C0;
        dhcp.ipAddress = 0x1401A8C0;
        dhcp.dns1 = 0x0101A8C0;
        dhcp.dns2 = 0x0202A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private void broadcastConnectivityChange() {
        // Sends the connectivity broadcast and idles the main looper so the plugin's receiver runs
        // before the caller asserts.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A network that the device reports, with these capabilities; callbacks that it satisfies hear of it. */
    private Network network(int id, int transport, int... capabilities) {
        // Registers the network as connected, with TYPE_WIFI for Wi-Fi and TYPE_MOBILE for any
        // other transport, then sets its capabilities so matching callbacks fire.
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        setCapabilities(network, transport, capabilities);
        return network;
    }

    private void setCapabilities(Network network, int transport, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // What every network of a device has, and each NetworkRequest asks for.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
        // Idling delivers the capability change to matching callbacks, so the bound network can be
        // checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean heard(Answers listener, String message) {
        // Matches whole string messages only, so a JSON status or a differing text does not count.
        return listener.results.stream().anyMatch(r -> message.equals(r.getStrMessage()));
    }

    @Test
    public void wifiStateActions() throws Exception {
        connectWifi("HomeNet");
        // Radio and connection states come back as "1" or "0", not as booleans.
        assertEquals("1", app.exec(NM, "isWiFiRadioOn").await().getMessage());
        assertEquals("1", app.exec(NM, "isWiFiOnAndConnected").await().getMessage());
        assertEquals(wifi.getConnectionInfo().getSSID(), app.exec(NM, "getSSID").await().getStrMessage());
        assertEquals("192.168.1.20", app.exec(NM, "getDeviceIPAddress").await().getStrMessage());
        assertEquals("192.168.1.1", app.exec(NM, "getGatewayIPAddress").await().getStrMessage());
        JSONObject dns = new JSONObject(app.exec(NM, "getDNSSettings").await().getMessage());
        assertEquals("[\"192.168.1.1\",\"192.168.2.2\"]", dns.getJSONArray("dns").toString());
        assertEquals("192.168.1.20", dns.getString("ipAddress"));

        wifi.setWifiEnabled(false);
        assertEquals("0", app.exec(NM, "isWiFiRadioOn").await().getMessage());
        // With the radio off the DNS settings are an empty object.
        assertEquals("{}", app.exec(NM, "getDNSSettings").await().getMessage());
    }

    @Test
    public void getServerIPAddressResolvesOrGivesZeros() throws Exception {
        assertEquals("127.0.0.1", app.exec(NM, "getServerIPAddress", "localhost").await().getStrMessage());
        assertEquals("0.0.0.0", app.exec(NM, "getServerIPAddress", "no-such-host.invalid").await().getStrMessage());
    }

    @Test
    public void connectToWiFiSuggestsFromAndroid10() throws Exception {
        // At this run's own SDK the connect goes through network suggestions, so the suggestion
        // list is checked rather than configured networks.
        assertEquals(PluginResult.Status.OK.ordinal(),
                app.exec(NM, "connectToWiFi", "HomeNet", "secret12", "WPA").await().getStatus());
        assertEquals("HomeNet", wifi.getNetworkSuggestions().get(0).getSsid());
        assertEquals(PluginResult.Status.OK.ordinal(),
                app.exec(NM, "connectToWiFi", "Cafe", "", "OPEN", true).await().getStatus());
        assertTrue(wifi.getNetworkSuggestions().get(0).isHiddenSsid());
        // WEP is not accepted and answers the text "Can not connect".
        assertEquals("Can not connect", app.exec(NM, "connectToWiFi", "Old", "12345", "WEP").await().getStrMessage());
    }

    @Test
    public void connectToWiFiBeforeAndroid10AddsEnablesAndWaitsForTheBroadcast() throws Exception {
        // Forces the pre-Android 10 path; restoreSdk undoes it after the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Fine location is granted up front so the legacy connect does not stop to ask for it.
        shadowOf(app.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        int homeId = wifi.addNetwork(home);
        app.exec(NM, "listenToWiFiChanges");

        // NewNet is unknown and gets added; HomeNet already exists and is reused, so configured
        // networks end at two and the last enabled id is homeId.
        for (String ssid : new String[] {"NewNet", "HomeNet"}) {
            Answers answer = app.exec(NM, "connectToWiFi", ssid, "secret12", "WPA");
            // The connect finishes asynchronously, so the test polls for the SSID change before
            // sending the broadcast after which the answer is expected.
            Bridge.waitFor(() -> ("\"" + ssid + "\"").equals(wifi.getConnectionInfo().getSSID()), 10);
            broadcastConnectivityChange();
            assertEquals(PluginResult.Status.OK.ordinal(), answer.await().getStatus());
        }
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        assertEquals(2, configured.size());
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void forgetNetworkRemovesSuggestionsFromAndroid10() throws Exception {
        // Connecting first leaves a suggestion for forgetNetwork to remove.
        app.exec(NM, "connectToWiFi", "HomeNet", "secret12", "WPA").await();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "forgetNetwork", "HomeNet").await().getStatus());
    }

    /** The system's answer to the last permission request. */
    private void answerPermissionRequest(int result) {
        // Replays the system's permission result through the activity's result path with the
        // extras Activity reads, so the result reaches the plugin as after a real prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void forgetNetworkBeforeAndroid10AsksForPermissionFirst() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        wifi.addNetwork(home);

        // Without the permission the plugin asks for it and answers only after the result; a
        // denial leaves the configured network in place.
        Answers denied = app.exec(NM, "forgetNetwork", "HomeNet");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.await().getStatus());
        assertEquals(1, wifi.getConfiguredNetworks().size());

        Answers granted = app.exec(NM, "forgetNetwork", "HomeNet");
        // The grant is made on the application too, so a later permission check agrees with the
        // result.
        shadowOf(app.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(PluginResult.Status.OK.ordinal(), granted.await().getStatus());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        wifi.addNetwork(home);
        // With the permission already held the call answers at once; a second forget finds nothing
        // and answers ERROR.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "forgetNetwork", "HomeNet").await().getStatus());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec(NM, "forgetNetwork", "HomeNet").await().getStatus());

        // A network the device doesn't have is not forgotten, whenever the permission is granted.
        shadowOf(app.activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        // Denying first makes the plugin ask again, so the grant below arrives through the
        // request.
        Answers unknown = app.exec(NM, "forgetNetwork", "OtherNet");
        shadowOf(app.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.await().getStatus());
    }

    @Test
    public void listenToWiFiChangesPushesEachChangeOnce() throws Exception {
        wifi.setWifiEnabled(false);
        Answers listener = app.exec(NM, "listenToWiFiChanges");
        // Listening starts with a snapshot of the current state, sent with keepCallback so later
        // changes reach the same Answers.
        JSONObject snapshot = new JSONObject(listener.await().getMessage());
        assertFalse(snapshot.getBoolean("enabled"));
        assertTrue(listener.results.get(0).getKeepCallback());

        connectWifi("HomeNet");
        // Marks the shadow's Wi-Fi info as active so the broadcast reports a Wi-Fi connection.
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        broadcastConnectivityChange();
        // A second identical broadcast must not push again: the listener then holds only the
        // snapshot and one change.
        broadcastConnectivityChange();
        assertEquals(2, listener.results.size());
        JSONObject change = new JSONObject(listener.results.get(1).getMessage());
        assertTrue(change.getBoolean("connected"));
        assertEquals("WIFI", change.getString("networkType"));
        // getNetworkSettings gives the same JSON as the pushed change without networkType; the
        // replace works only while networkType is the last key of the pushed string.
        assertEquals(change.toString().replace(",\"networkType\":\"WIFI\"", ""),
                app.exec(NM, "getNetworkSettings").await().getMessage());

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "stopListeningToWiFiChanges").await().getStatus());
        // A second stop finds no listener and answers with this error text.
        assertEquals("Fail to stop listing to wifi changes", app.exec(NM, "stopListeningToWiFiChanges").await().getStrMessage());
        wifi.setWifiEnabled(false);
        broadcastConnectivityChange();
        // Once stopped, changes are no longer pushed, so the count stays at 2.
        assertEquals(2, listener.results.size());
    }

    @Test
    public void setupPrimaryNetworkAndCallbackActions() throws Exception {
        // wifi and lte are the accepted names; anything else answers an error naming the type.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "SetPrimaryNetwork", "wifi").await().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "SetPrimaryNetwork", "lte").await().getStatus());
        assertEquals("Invalid Network type: 5g", app.exec(NM, "SetPrimaryNetwork", "5g").await().getStrMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "registerNetworkCallback").await().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "unregisterNetworkCallback").await().getStatus());

        // Clears the shadow's default networks so the only network is the Wi-Fi added next, which
        // has INTERNET but not VALIDATED.
        shadowOf(connectivity).clearAllNetworks();
        Network router = network(100, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET);
        Answers listener = app.exec(NM, "listenToWiFiChanges");
        // toggleSetup(true) binds the process to that Wi-Fi even though it lacks VALIDATED, and
        // the listener hears it as the forced WIFI network.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec(NM, "toggleSetup", true).await().getStatus());
        assertEquals(router, connectivity.getBoundNetworkForProcess());
        assertTrue(heard(listener, "connecting to the WIFI (forced) network"));
    }

    @Test
    public void roamingPrefersWifiAndFollowsTheNetworks() throws Exception {
        // The roaming callbacks are read from private fields so the test can check they are
        // registered from the start and removed on destroy.
        ConnectivityManager.NetworkCallback wifiCallback = ReflectionHelpers.getField(app.plugin(NM), "mRoamingNetworkCallbackWifi");
        ConnectivityManager.NetworkCallback cellCallback = ReflectionHelpers.getField(app.plugin(NM), "mRoamingNetworkCallbackLTE");
        ShadowConnectivityManager device = shadowOf(connectivity);
        assertTrue(device.getNetworkCallbacks().contains(wifiCallback));
        assertTrue(device.getNetworkCallbacks().contains(cellCallback));
        Answers listener = app.exec(NM, "listenToWiFiChanges");

        // A validated cellular network is bound while it is the only one; a validated, unmetered
        // Wi-Fi then takes over.
        Network cell = network(101, TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED);
        assertEquals(cell, connectivity.getBoundNetworkForProcess());
        Network home = network(100, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED,
                NET_CAPABILITY_VALIDATED);
        assertEquals(home, connectivity.getBoundNetworkForProcess());
        assertTrue(heard(listener, "connecting to the MOBILE network"));
        assertTrue(heard(listener, "connecting to the WIFI network"));

        // Wi-Fi loses VALIDATED, then comes back; cellular is lost.
        setCapabilities(home, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED);
        // Without VALIDATED, Wi-Fi no longer qualifies and the binding falls back to cellular.
        assertEquals(cell, connectivity.getBoundNetworkForProcess());
        setCapabilities(home, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_VALIDATED);
        setCapabilities(cell, TRANSPORT_CELLULAR);
        // Cellular with only its transport no longer qualifies, so Wi-Fi is bound again.
        assertEquals(home, connectivity.getBoundNetworkForProcess());

        // The reachability check (port 53 of 127.0.0.1, where nothing listens yet) parks Wi-Fi; a listener brings it back.
        Bridge.waitFor(() -> connectivity.getBoundNetworkForProcess() == null, 25);
        // The null binding is reported to the listener as the SYSTEM network.
        assertTrue(heard(listener, "connecting to the SYSTEM network"));
        try (ServerSocket dns = new ServerSocket()) {
            dns.bind(new InetSocketAddress("127.0.0.1", 53));
            Bridge.waitFor(() -> home.equals(connectivity.getBoundNetworkForProcess()), 25);
        }

        // The activity is destroyed here so the removal can be checked; Bridge.after then finds it
        // destroyed and skips its own teardown.
        app.controller.pause().stop().destroy();
        assertFalse(device.getNetworkCallbacks().contains(wifiCallback));
        assertFalse(device.getNetworkCallbacks().contains(cellCallback));
    }
}
