/*
 * A Cordova plugin that answers JavaScript actions about Wi-Fi: its state, SSID, addresses, DNS,
 * connecting and forgetting networks. On Android releases other than 6.0, it also keeps the app
 * process bound to a reachable network, so traffic roams between Wi-Fi and cellular. Two
 * ConnectivityManager callbacks sort networks into an active and an inactive map. setActiveNetwork
 * binds the process to the lowest-keyed active network and reports that choice to the change
 * listener and to a JavaScript hook, and a background thread probes reachability every 10 seconds
 * to move networks between the maps. A broadcast receiver, started by listenToWiFiChanges, pushes
 * changed WiFiDetails snapshots to JavaScript and clears mStatus, which connectToWiFi and
 * forgetNetwork set and then poll through waitStatus.
 */
package com.dravonor.networkmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.SocketFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * This class opens the communication with the device's Network Manager.
 *
 */
public class NetworkManagerPlugin extends CordovaPlugin {
    private static final String TAG = NetworkManagerPlugin.class.getSimpleName();
    /**
     * States of mStatus: a Wi-Fi operation sets a non-zero value,
     * ConnectionChangeReceiver.onReceive resets it to NO_STATUS when the matching condition
     * appears, and waitStatus polls for that reset.
     */
    private static final int NO_STATUS = 0;
    private static final int STATUS_ENABLING = 1;
    private static final int STATUS_DISCONNECTING = 2;
    private static final int STATUS_CONNECTING = 3;
    /**
     * Obtained in initialize; when the system service is unavailable it stays null and initialize
     * skips roaming setup.
     */
    private ConnectivityManager mConnectivityManager = null;
    /**
     * Fetched lazily by execute on its first call, so the Wi-Fi helpers, WiFiDetails and the
     * receiver depend on execute having run at least once.
     */
    private WifiManager mWiFiManager;
    /**
     * Holds "wifi" or "lte" as set through the SetPrimaryNetwork action; WIFI and LTE are the only
     * values that action accepts.
     */
    private String primaryNetwork = "wifi";
    private String WIFI = "wifi";
    private String LTE = "lte";
    // Request code for ACCESS_FINE_LOCATION Permission
    private final int REQUEST_ACCESS_FINE_LOCATION = 59630;
    /**
     * mPermissionCallback, mSsid and mNetworks carry a pending forgetNetwork across the permission
     * request; onRequestPermissionResult reads them and cleanupSharedVars clears them.
     */
    private CallbackContext mPermissionCallback;
    private String mSsid;
    private List<WifiConfiguration> mNetworks;
    /**
     * Created once in initializeRoamingNetworks; unregisterCallbacks hands them back to
     * ConnectivityManager and nulls them.
     */
    private ConnectivityManager.NetworkCallback mRoamingNetworkCallbackWifi = null;
    private ConnectivityManager.NetworkCallback mRoamingNetworkCallbackLTE = null;
    private final String LOG_TAG = "Network Plugin";
    /**
     * Last network that bindProcessToNetwork bound successfully, or null after a successful
     * unbind; it is compared by reference to skip redundant rebinding.
     */
    private Network mBoundNetwork;
    /**
     * Keys are 0 for Wi-Fi or unmetered networks and 1 for cellular or metered ones. The TreeMap
     * keeps keys sorted, so setActiveNetwork, taking the first entry, prefers key 0. A second
     * network with the same key replaces the first. Iterating these synchronized maps needs a lock
     * on the map itself. Where both are locked, mActiveNetworks is locked first, so that a network
     * callback and the checker thread never wait on each other.
     */
    private Map<Integer, Network> mActiveNetworks = Collections.synchronizedMap(new TreeMap<Integer, Network>());
    /**
     * Networks that lost validation or failed the reachability probe, under the same 0/1 keys as
     * mActiveNetworks; the checker thread promotes them back once the probe host answers.
     */
    private Map <Integer, Network> mInactiveNetworks = Collections.synchronizedMap(new TreeMap<Integer, Network>());


    /**
     * Snapshot of Wi-Fi state read from WifiManager; mDetails holds the last reported one, and
     * fresh snapshots are compared against it to decide whether JavaScript is notified.
     */
    private class WiFiDetails {
        public boolean enabled;
        public boolean connected;
        public String ssid;
        public int ipa;
        public int rssi;
        public String wifiInfo;

        public WiFiDetails() {
            enabled = false;
            connected = false;
            ssid = null;
            ipa = 0; // See definition of ipAddressToString
            // -999 marks "no signal reading"; fillWithWifiManager resets rssi to the same value.
            rssi = -999;
            wifiInfo = null;
        }

        /**
         * connected is derived here: Wi-Fi must be enabled, with a non-empty SSID and a non-zero
         * IP address. A radio that is associated but has no lease therefore counts as
         * disconnected.
         */
        public void update() {
            fillWithWifiManager();
            connected = enabled && ssid != null && ssid.length() > 0 && ipa != 0;
            Log.i(LOG_TAG, toString());
        }

        /**
         * Takes connectivity from the caller instead of deriving it from the Wi-Fi fields; the
         * receiver passes whether the system's active network is connected.
         */
        public void update(boolean isConnected) {
            fillWithWifiManager();
            connected = isConnected;
            Log.i(LOG_TAG, toString());
        }

        /**
         * Fields are reset before reading, so a null WifiInfo yields an empty SSID, address 0 and
         * -999 rather than stale values from an earlier snapshot.
         */
        private void fillWithWifiManager() {
            ssid = "";
            ipa = 0;
            rssi = -999;
            wifiInfo = "";
            enabled = mWiFiManager.isWifiEnabled();
            WifiInfo w = mWiFiManager.getConnectionInfo();
            if (w != null) {
                ssid = w.getSSID();
                ipa = w.getIpAddress();
                rssi = w.getRssi();
                wifiInfo = w.toString();
            }
        }

        public String toString() {
            return "Enabled: " + enabled + " Connected: " + connected + " SSID: " + ssid + " IP Address: " + ipa + " RSSI: " + rssi + " WifiInfo: " + wifiInfo;
        }

        /**
         * Returns null if any put fails; listenToWiFiChanges passes that null up and execute then
         * reports an error. "forced" simply mirrors connected.
         */
        public JSONObject toJSON() {
            JSONObject r = new JSONObject();
            try {
                r.put("enabled", enabled);
                r.put("connected", connected);
                r.put("ssid", ssid);
                r.put("ipAddress", ipAddressToString(ipa));
                r.put("rssi", rssi);
                r.put("wifiInfo", wifiInfo);
                r.put("forced", connected);
            } catch (JSONException e) {
                r = null;
            }
            return r;
        }

        /**
         * Two disconnected snapshots with the same enabled flag are equal whatever their SSID.
         * When connected, any change in SSID, address or even RSSI makes them differ, so signal
         * drift alone triggers a notification.
         */
        public boolean isEqual(WiFiDetails o) {
            if (enabled == o.enabled && connected == o.connected) {
                if (connected) {
                    return (ssid.equals(o.ssid) && ipa == o.ipa && rssi == o.rssi);
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Type label and connected flag for a Network; they stay UNKNOWN and false when nothing can be
     * learned about it.
     */
    class NetworkCapabilityInfo {
        private String type = "UNKNOWN";
        private boolean isConnected = false;
        public String getType() {
            return this.type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public boolean getIsConnected() {
            return this.isConnected;
        }
        public void setConnected(boolean connected) {
            this.isConnected = connected;
        }
    }

    /**
     * Last reported Wi-Fi state; the receiver replaces it whenever a new snapshot differs.
     */
    private WiFiDetails mDetails = new WiFiDetails();
    /**
     * JavaScript listener kept open through keep-callback results; while it is null, sendResult
     * and the receiver drop their results.
     */
    private CallbackContext mChangesCallback;
    private ConnectionChangeReceiver mConnectionChange;
    /**
     * volatile because connectToWiFi and forgetNetwork write and poll it on their own threads,
     * while the receiver resets it on the thread that delivers broadcasts.
     */
    private volatile int mStatus;
    /**
     * mIsPaused and mInSetup both suspend the checker thread's probes. mInSetup also makes
     * setActiveNetwork force a Wi-Fi network with internet, and makes capability-change callbacks
     * only log.
     */
    private boolean mIsPaused;
    private boolean mInSetup;
    /**
     * Set at the end of roaming setup, so the calls from both initialize and onResume run that
     * setup only once.
     */
    private boolean mNetworkInitialized;
    private Thread mCheckerThread;

    /**
     * Exact match on the release string: "6.0" disables roaming, while "6.0.1" or "7.0" enable it.
     * Every roaming entry point checks this.
     */
    private boolean isDeviceOSSupportedForRoaming() {
        return !Build.VERSION.RELEASE.equals("6.0");
    }

    @Override
    public void onResume(boolean multitasking) {
        // Roaming setup is attempted again here; the guard flag turns it into a no-op after the
        // first run.
        super.onResume(multitasking);
        if (isDeviceOSSupportedForRoaming()) {
            initializeRoamingNetworks();
        }
        mIsPaused = false;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Read by the checker thread before each probe; while paused, the thread keeps sleeping in
        // 10-second steps without probing.
        mIsPaused = true;
    }

    @Override
    public void onDestroy() {
        // Unbinds the process before releasing the callbacks, then stops the receiver and
        // interrupts the checker thread; its sleep then throws InterruptedException, which ends
        // its loop.
        unregisterCallbacks();
        stopListeningToWiFiChanges();
        if (mCheckerThread != null) {
            mCheckerThread.interrupt();
        }
    }

    /**
     * Keep-callback results leave the JavaScript listener registered for further updates. Without
     * a listener the details are dropped silently, unlike the String overload, which logs.
     */
    private void sendResult(JSONObject details) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, details);
        r.setKeepCallback(true);
        if (mChangesCallback != null) {
            mChangesCallback.sendPluginResult(r);
        }
    }

    private void sendResult(String resultStr) {
        PluginResult r = new PluginResult(PluginResult.Status.OK, resultStr);
        r.setKeepCallback(true);
        if (mChangesCallback != null) {
            mChangesCallback.sendPluginResult(r);
        } else {
            Log.i(LOG_TAG, "Error: No callbackId. Skip sending result for wifi interface change: " + resultStr);
        }
    }

    /**
     * Runs the script on the WebView's UI thread through post. The && guard makes it a no-op when
     * the page defines no window.showCurrentBoundNetwork, and type and description are placed
     * inside single-quoted JavaScript literals.
     */
    private void showBoundNetwork(final String type, final String description) {
        final String js = "window.showCurrentBoundNetwork && " +
                            "window.showCurrentBoundNetwork('" + type + "', '" + description + "');";
        final CordovaWebView view = this.webView;
        this.webView.getView().post(new Runnable() {
            @Override
            public void run() {
                view.sendJavascript(js);
            }
        });
    }

    /**
     * Returns true without system calls when network is already the bound one; the test is by
     * reference, so null matches a null mBoundNetwork. Otherwise it unbinds, touches the network
     * with a throwaway socket, then binds; mBoundNetwork changes only if that final bind succeeds.
     */
    private Boolean bindProcessToNetwork(Network network) {
        // Don't bind the network if it has already been done.
        if (network == mBoundNetwork) {
            return true;
        }
        // Makes the currently bound network null to clear socket cache within the http client.
        mConnectivityManager.bindProcessToNetwork(null);
        // The socket is bound to the target network and closed at once by try-with-resources; any
        // exception is only logged, and the process bind is still attempted.
        SocketFactory factory = SocketFactory.getDefault();
        try {
            if (network != null) {
                // Only try to bind to the network if network isn't null
                try (Socket socket = factory.createSocket()) {
                    network.bindSocket(socket);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        // A null network succeeds here as an unbind, which leaves mBoundNetwork null.
        boolean processBoundToNetwork = mConnectivityManager.bindProcessToNetwork(network);
        if (processBoundToNetwork) {
            mBoundNetwork = network;
        }
        return processBoundToNetwork;
    }

    /**
     * Used by the checker thread to learn which network to probe; it reflects the system's current
     * binding, which may be null.
     */
    private Network getBoundNetworkForProcess() {
        return mConnectivityManager.getBoundNetworkForProcess();
    }

    /**
     * Provides convenience method to retrieve network types while dealing with device differences in
     * API 29.
     * @param network Network to be found capabilities for.
     * @return The network's capabilities.
     */
    private NetworkCapabilityInfo getNetworkCapabilityInfo(Network network) {
        // On API 29 and above the type comes from the transports: Wi-Fi wins over cellular, and
        // other transports keep UNKNOWN/false. Older releases use the NetworkInfo type name, such
        // as WIFI or MOBILE, and its connected flag. A null network or missing info leaves the
        // defaults.
        NetworkCapabilityInfo networkCapabilityInfo = new NetworkCapabilityInfo();
        networkCapabilityInfo.setType("UNKNOWN");
        networkCapabilityInfo.setConnected(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (network != null) {
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkCapabilityInfo.setType("WIFI");
                        networkCapabilityInfo.setConnected(true);
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkCapabilityInfo.setType("MOBILE");
                        networkCapabilityInfo.setConnected(true);
                    }
                }
            }
        } else {
            if (network != null) {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                if (networkInfo != null) {
                    networkCapabilityInfo.setType(networkInfo.getTypeName());
                    networkCapabilityInfo.setConnected(networkInfo.isConnected());
                }
            }
        }
        return networkCapabilityInfo;
    }

    /**
     * Skipped on 6.0, where no callbacks were registered; unbinding first returns the process to
     * the system default network.
     */
    private void unregisterCallbacks() {
        if (isDeviceOSSupportedForRoaming()) {
            bindProcessToNetwork(null);
            mConnectivityManager.unregisterNetworkCallback(mRoamingNetworkCallbackWifi);
            mConnectivityManager.unregisterNetworkCallback(mRoamingNetworkCallbackLTE);
            mRoamingNetworkCallbackLTE = null;
            mRoamingNetworkCallbackWifi = null;
        }
    }

    // This function allows roaming between WIFI and LTE networks
    private void addNetwork(Network network, int networkType) {
        // Locks mActiveNetworks first; removeInactiveNetwork then takes mInactiveNetworks inside
        // it. A network already stored under any key is not put again.
        synchronized(mActiveNetworks) {
            if (mActiveNetworks != null) {
                if (!mActiveNetworks.containsValue(network)) {
                    NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        Log.i(LOG_TAG, "addInactiveNetwork adding " + networkCapabilities.toString());
                    }
                    mActiveNetworks.put(networkType, network);
                }
                // Runs whether or not the network was just added: it drops the network from the
                // inactive map and calls setActiveNetwork. Every add therefore rebinds the process
                // if the preferred network changed.
                removeInactiveNetwork(network, false);
            } else {
                Log.d(TAG, "network is null adding network");
            }
        }
    }

    /**
     * Only called from removeNetwork, which already holds mActiveNetworks. It skips a network
     * already stored under any key.
     */
    private void addInactiveNetwork(Network network, int networkType) {
        synchronized(mInactiveNetworks) {
            if (!mInactiveNetworks.containsValue(network)) {
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    Log.i(LOG_TAG, "addInactiveNetwork adding " + networkCapabilities.toString());
                }
                mInactiveNetworks.put(networkType, network);
            }
        }
    }

    /**
     * Moves a network out of the inactive map. With readdInactiveNetwork it goes into the active
     * map under key 0 when unmetered and 1 otherwise, as the checker thread does when the probe
     * host becomes reachable. The binding is re-evaluated either way.
     */
    private void removeInactiveNetwork(Network network, boolean readdInactiveNetwork) {
        synchronized(mActiveNetworks) { synchronized(mInactiveNetworks) {
            if (mInactiveNetworks.containsValue(network)) {
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    Log.i(LOG_TAG, "removeInactiveNetwork removing " + networkCapabilities.toString());
                }
                // Removing through the values view deletes the map entry that holds network,
                // whatever its key.
                mInactiveNetworks.values().remove(network);
                Log.i(LOG_TAG, "Network " + getNetworkCapabilityInfo(network).getType() + " removed from inactive network list");
            }
            // Capabilities are read again here; for a lost network they can be null, and then the
            // network is not re-added anywhere.
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
            if(networkCapabilities != null) {
                if (readdInactiveNetwork) {
                    addNetwork(network,
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?
                                    0 : 1);
                }
            }
            // Called with both locks held; setActiveNetwork takes mActiveNetworks again, which
            // Java monitors allow for the same thread.
            setActiveNetwork();
        } }
    }

    /**
     * Mirror of removeInactiveNetwork: with readdInactiveNetwork it demotes a network from active
     * to inactive, otherwise it simply drops it (as onLost does), then re-evaluates the binding.
     * Example: a Wi-Fi network under key 0 stops validating and moves to the inactive map, so a
     * cellular entry under key 1 becomes first and gets bound.
     */
    private void removeNetwork(Network network, boolean readdInactiveNetwork) {
        synchronized(mActiveNetworks) {
            if (network != null) {
                if (mActiveNetworks.containsValue(network)) {
                    mActiveNetworks.values().remove(network);
                    Log.i(LOG_TAG, "Network " + getNetworkCapabilityInfo(network).getType() + " removed from active network list");
                }
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (readdInactiveNetwork) {
                        addInactiveNetwork(network,
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?
                                        0 : 1);
                    }
                }
                setActiveNetwork();
            } else {
                Log.d(TAG, "network is null removing network");
            }
        }
    }

    /**
     * Chooses and binds the process network. In setup mode it forces the first Wi-Fi network with
     * internet capability that getAllNetworks reports. Otherwise the first entry of the sorted
     * active map wins, and an empty map unbinds the process so the system default applies. Does
     * nothing on 6.0.
     */
    private void setActiveNetwork() {
        if (isDeviceOSSupportedForRoaming()) {
            if (mInSetup) {
                for (Network network : mConnectivityManager.getAllNetworks()) {
                    NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);
                    if (caps != null) {
                        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                bindProcessToNetwork(network);
                                // In setup mode mDetails is refreshed with the forced network's
                                // connected flag and sent to the listener after a status string.
                                sendResult("connecting to the WIFI (forced) network");
                                NetworkCapabilityInfo networkCapabilityInfo = getNetworkCapabilityInfo(network);
                                mDetails.update(networkCapabilityInfo.getIsConnected());
                                sendResult(mDetails.toJSON());
                                showBoundNetwork("WIFI", "Wifi-onAvailable");
                                return;
                            }
                        }
                    }
                }
            }

            // Reached outside setup mode, or in setup mode when no Wi-Fi network with internet
            // capability exists.
            synchronized (mActiveNetworks) {
                if (mActiveNetworks.size() > 0) {
                    // Iterating the entry set needs the map lock, which the surrounding block
                    // holds; the first entry has the lowest key.
                    Network network = mActiveNetworks.entrySet().iterator().next().getValue();
                    if (network == mBoundNetwork) {
                        // The currently bound network is the one set to become the bound one.
                        // Don't waste time running extra code.
                        return;
                    }
                    NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);
                    String networkType = getNetworkCapabilityInfo(network).getType();
                    // When binding fails, the process is explicitly unbound so traffic uses the
                    // system default, and the reported type becomes "undefined".
                    if (!bindProcessToNetwork(network)) {
                        Log.i(LOG_TAG, "failed to bind " + networkType + " network to process");
                        bindProcessToNetwork(null);
                        networkType = "undefined";
                    }
                    sendResult("connecting to the " + networkType + " network");
                    // The description follows the metered state rather than the type label;
                    // without capabilities the Wi-Fi description is used.
                    if (caps != null) {
                        showBoundNetwork(
                                networkType,
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?
                                        "Wifi-onAvailable" : "LTE-onAvailable"
                        );
                    } else {
                        showBoundNetwork(networkType, "Wifi-onAvailable");
                    }
                } else {
                    // No active network is known, so the process binding is cleared and the system
                    // chooses.
                    bindProcessToNetwork(null);
                    sendResult("connecting to the SYSTEM network");
                }
            }
        }
    }

    /**
     * Registers one request per transport, Wi-Fi and cellular, each with internet capability,
     * whose callbacks feed the two maps; it then starts the checker thread. The callbacks file
     * Wi-Fi under key 0 and cellular under key 1, while demotion and promotion recompute the key
     * from the unmetered capability.
     */
    private void initializeRoamingNetworks() {
        int NETWORK_TYPE_INDEX_WIFI = 0;
        int NETWORK_TYPE_INDEX_LTE = 1;

        // Because initializeRoamingNetworks is called in the OnResume callback,
        // the RoamingNetworks may  be reinitialized upon app resume, which can introduce unexpected behavior.
        // We check if this method has been called before and return if it has to ensure that we only
        // do one setup.
        if (mNetworkInitialized) {
            return;
        }
        mRoamingNetworkCallbackWifi = new ConnectivityManager.NetworkCallback() {
            private final String TYPENAME = "WIFI";

            @Override
            public void onAvailable(Network network) {
                if (network != null) {
                    Log.i(LOG_TAG, TYPENAME + " Available");
                    // addNetwork already calls setActiveNetwork through removeInactiveNetwork;
                    // this second call returns early when the first entry is already bound.
                    addNetwork(network, NETWORK_TYPE_INDEX_WIFI);
                    setActiveNetwork();
                } else {
                    Log.d(TAG, "network is null");
                }
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                Log.i(TAG, TYPENAME + " network to be lost in " + maxMsToLive + " milliseconds");
            }

            @Override
            public void onLost(Network network) {
                // A lost network is dropped from both maps without being kept as inactive, and
                // each removal re-evaluates the binding.
                if (network != null) {
                    Log.i(TAG, TYPENAME + " network lost");
                    removeNetwork(network, false);
                    removeInactiveNetwork(network, false);
                } else {
                    Log.d(TAG, "unable to remove network when lost");
                }
            }

            @Override
            public void onUnavailable() {
                Log.i(LOG_TAG, TYPENAME + " is unavailable");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // During setup the forced Wi-Fi binding is left alone, so capability changes are
                // only logged.
                if (networkCapabilities != null) {
                    if (mInSetup) {
                        if (networkCapabilities != null) {
                            Log.i(LOG_TAG, "Wifi:onCapabilitiesChanged" + networkCapabilities.toString());
                        }
                        return;
                    }
                    if (network != null) {
                        // Losing validation demotes the network to the inactive map, where the
                        // checker thread retries it. Regaining validation re-adds it under the
                        // Wi-Fi key and clears it from the inactive map.
                        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            removeNetwork(network, true);
                        } else {
                            addNetwork(network, NETWORK_TYPE_INDEX_WIFI);
                        }
                    } else {
                        Log.d(TAG, "network is null capability change");
                    }
                }
            }
        };
        mRoamingNetworkCallbackLTE = new ConnectivityManager.NetworkCallback() {
            private final String TYPENAME = "CELL";

            @Override
            public void onAvailable(Network network) {
                // Same flow as the Wi-Fi callback, filed under key 1, so Wi-Fi is preferred when
                // both are active.
                if (network != null) {
                    Log.i(LOG_TAG, TYPENAME + " network available");
                    addNetwork(network, NETWORK_TYPE_INDEX_LTE);
                    setActiveNetwork();
                }
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                Log.i(LOG_TAG, TYPENAME + " network to be lost in " + maxMsToLive + " milliseconds");
            }

            @Override
            public void onLost(Network network) {
                if (network != null) {
                    Log.i(LOG_TAG, TYPENAME + " network lost");
                    removeNetwork(network, false);
                    removeInactiveNetwork(network, false);
                } else {
                    Log.d(TAG, "network is null on lost");
                }
            }

            @Override
            public void onUnavailable() {
                Log.i(LOG_TAG, TYPENAME + " is unavailable");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Same rules as the Wi-Fi callback; a validated cellular network is filed under
                // key 1.
                if (mInSetup) {
                    if (networkCapabilities != null) {
                        Log.i(LOG_TAG, "Wifi:onCapabilitiesChanged" + networkCapabilities.toString());
                    }
                    return;
                }
                if (network != null) {
                    if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        removeNetwork(network, true);
                    } else {
                        addNetwork(network, NETWORK_TYPE_INDEX_LTE);
                    }
                } else {
                    Log.d(TAG, "network is null for capability change");
                }
            }
        };

        // requestNetwork, unlike registerNetworkCallback, asks the system to bring up and keep a
        // matching network, so cellular can stay connected alongside Wi-Fi.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        NetworkRequest cellrequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        mConnectivityManager.requestNetwork(request, mRoamingNetworkCallbackWifi);
        mConnectivityManager.requestNetwork(cellrequest, mRoamingNetworkCallbackLTE);
        // Checks the internet for all available networks
        // Broken out to a thread to be run on an interval.
        mCheckerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs until interrupted; an interrupt during sleep exits through the catch.
                    // Probes are skipped while paused or in setup, but the 10-second cadence
                    // continues.
                    while (true) {
                        if (!mIsPaused && !mInSetup) {
                             checkInternet();
                        }
                        Thread.sleep(10000); // Sleep for 10 seconds
                    }
                } catch (InterruptedException ignored) {}
            }

            // One pass probes the bound network, then every inactive network. Moves are collected
            // in removeNetworks and applied afterwards, because changing mInactiveNetworks while
            // iterating its values would fail. Each probe can block up to 1500 ms, and the
            // inactive probes run with both map locks held, so network callbacks wait for them.
            private void checkInternet() {
                class RemoveNetworkClass {

                    private RemoveNetworkClass(Network network, boolean isActiveNetwork) {
                        this.network = network;
                        this.isActive = isActiveNetwork;
                    }

                    private Network network;
                    private boolean isActive;

                    public Network getNetwork() { return network; }

                    public boolean getIsActive() { return isActive; }
                }
                String host = preferences.getString("ReachabilityHost", "8.8.8.8");
                Network network = getBoundNetworkForProcess();
                List<RemoveNetworkClass> removeNetworks = new ArrayList<>();
                String type = getNetworkCapabilityInfo(network).getType();
                if (network != null) {
                    // An unreachable bound network is queued for demotion; a reachable one just
                    // triggers setActiveNetwork, which returns early if it is already the
                    // preferred network.
                    if (!checkSocketConnection(network, host, 1500)) {
                        Log.i(LOG_TAG, host + " is unreachable from the " + type + " network");
                        removeNetworks.add(new RemoveNetworkClass(network, true));
                    } else {
                        setActiveNetwork();
                    }
                }

                synchronized(mActiveNetworks) { synchronized(mInactiveNetworks) {
                    for (Network currentNetwork : mInactiveNetworks.values()) {
                        String currentNetworkType = getNetworkCapabilityInfo(currentNetwork).getType();
                        if (!checkSocketConnection(currentNetwork, host, 1500)) {
                            Log.i(LOG_TAG, host + " is still unreachable from the " + currentNetworkType + " network");
                        }
                        else {
                            removeNetworks.add(new RemoveNetworkClass(currentNetwork, false));
                            Log.i(LOG_TAG, host + " is now reachable from the " + currentNetworkType + " network");
                        }
                    }
                    // Entries are applied in insertion order, bound network first. Example: Wi-Fi
                    // is active and bound but unreachable, while an inactive cellular network
                    // answers. Wi-Fi moves to inactive and the now empty active map unbinds the
                    // process; then cellular moves to active and gets bound, and Wi-Fi is retried
                    // on the next pass.
                    while(removeNetworks.size() != 0)
                    {
                        RemoveNetworkClass removeNetwork = removeNetworks.get(0);
                        if (removeNetwork.getIsActive()) {
                            removeNetwork(removeNetwork.getNetwork(), true);
                        } else {
                            removeInactiveNetwork(removeNetwork.getNetwork(), true);
                        }
                        removeNetworks.remove(0);
                    }
                } }
            }

            // Binds a fresh socket to the given network, so the connect goes out on that network
            // regardless of the process binding, then connects to port 53 of ipAddress within
            // timeoutMs. Any exception, including a timeout or a failed bind, gives false, and the
            // socket is closed on every path that created one.
            private boolean checkSocketConnection(Network network, String ipAddress, int timeoutMs) {
                SocketFactory factory = SocketFactory.getDefault();
                Socket socket = null;
                try {
                    socket = factory.createSocket();
                    String type = getNetworkCapabilityInfo(network).getType();
                    if (socket == null || network == null) {
                        Log.i(LOG_TAG, ipAddress + " is not reachable on " + type);
                        return false;
                    } else {
                        network.bindSocket(socket);
                    }
                    socket.connect(new InetSocketAddress(ipAddress, 53), timeoutMs);
                    socket.close();
                    Log.i(LOG_TAG, ipAddress + " is reachable on " + type);
                    return true;
                }
                catch (Exception e){
                    Log.i(LOG_TAG, "checkSocketConnection blew up with " + e.toString());
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ignored) {}
                    return false;
                }
            }

        } );
        mCheckerThread.start();
        mNetworkInitialized = true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // ConnectivityManager is taken from the application context; without it, initialize does
        // not set up roaming.
        super.initialize(cordova, webView);
        mConnectivityManager = (ConnectivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return;
        }
        if (isDeviceOSSupportedForRoaming()) {
            initializeRoamingNetworks();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (mWiFiManager == null) {
            mWiFiManager = (WifiManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        Log.i(LOG_TAG, "Action: " + action);

        // registerNetworkCallback and unregisterNetworkCallback succeed at once; the network
        // callbacks are managed by roaming setup instead.
        if ("registerNetworkCallback".equals(action)) {
            callbackContext.success();
            return true;
        }
        if ("unregisterNetworkCallback".equals(action)) {
            callbackContext.success();
            return true;
        }
        if ("toggleSetup".equals(action)) {
            try {
                // Entering or leaving setup mode re-evaluates the binding at once: during setup a
                // Wi-Fi network with internet is forced, afterwards the active map decides again.
                mInSetup = args.getBoolean(0);
                setActiveNetwork();
                callbackContext.success();
                return true;
            } catch (Exception e) {
                Log.i(LOG_TAG, "Exception: " + e.toString());
                callbackContext.error(e.toString());
            }
        }
        if ("SetPrimaryNetwork".equals(action)) {
            try {
                String network = args.getString(0);
                // Only "wifi" and "lte" are accepted; any other value is reported as invalid.
                if (network.equals(WIFI) || network.equals(LTE)) {
                    primaryNetwork = args.getString(0);
                    callbackContext.success();
                    return true;
                } else {
                        Log.i(LOG_TAG,"Invalid Network type: " + network);
                        callbackContext.error("Invalid Network type: " + network);
                    }
            } catch (Exception e) {
                Log.i(LOG_TAG, "Exception: " + e.toString());
                callbackContext.error(e.toString());
            }
        }
        if ("isWiFiRadioOn".equals(action)) {
            // Booleans go back to JavaScript as 1 or 0.
            callbackContext.success(isWiFiRadioOn() ? 1 : 0);
            return true;
        }
        if ("isWiFiOnAndConnected".equals(action)) {
            callbackContext.success(isWiFiConnected() ? 1 : 0);
            return true;
        }
        if ("connectToWiFi".equals(action)) {
            try {
                // Arguments are ssid, password, security ("WEP", "WPA" or "OPEN") and an optional
                // hidden flag that defaults to false. The wrapper returns true at once and answers
                // the callback from a pool thread.
                return connectToWiFiWrapper(args.getString(0), args.getString(1), args.getString(2),
                        args.length() > 3 ? args.getBoolean(3) : false, callbackContext);
            } catch (Exception e) {
                Log.i(LOG_TAG, "Exception: " + e.toString());
                callbackContext.error(e.toString());
            }
        }
        if ("listenToWiFiChanges".equals(action)) {
            // The first keep-callback result is the current snapshot; later ones come from
            // ConnectionChangeReceiver and sendResult.
            JSONObject r = listenToWiFiChanges(callbackContext);
            if (r != null) {
                PluginResult p = new PluginResult(PluginResult.Status.OK, r);
                p.setKeepCallback(true);
                callbackContext.sendPluginResult(p);
                return true;
            } else {
                callbackContext.error("Fail to listen to wifi changes");
            }
        }
        if ("stopListeningToWiFiChanges".equals(action)) {
            if (stopListeningToWiFiChanges()) {
                callbackContext.success();
                return true;
            } else {
                callbackContext.error("Fail to stop listing to wifi changes");
            }
        }
        if ("getSSID".equals(action)) {
            String ssid = getSSID();
            if (ssid != null) {
                callbackContext.success(ssid);
                return true;
            } else {
                callbackContext.error("Fail to get SSID");
            }
        }
        if ("forgetNetwork".equals(action)) {
            try {
                String ssid = args.getString(0);
                // On API 29 and above, configured networks cannot be removed directly, so the
                // suggestion path is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    suggestNetworkToForget(ssid, callbackContext);
                } else {
                    if (forgetNetwork(ssid, callbackContext)) {
                        return true;
                    } else {
                        callbackContext.error("Fail to forget network");
                    }
                }
            } catch (Exception e) {
                callbackContext.error("Fail to forget network");
            }
        }
        if ("getGatewayIPAddress".equals(action)) {
            String ip = getGatewayIPAddress();
            if (ip != null) {
                callbackContext.success(ip);
                return true;
            } else {
                callbackContext.error("Fail to get gateway ip address");
            }
        }
        if ("getServerIPAddress".equals(action)) {
            try {
                String data = getServerIPAddress(args.getString(0));
                callbackContext.success(data);
                return true;
            } catch (Exception e) {
                callbackContext.error("Fail to get server ip address");
            }
        }
        if ("getDeviceIPAddress".equals(action)) {
            String ip = getDeviceIPAddress();
            if (ip != null) {
                callbackContext.success(ip);
                return true;
            } else {
                callbackContext.error("Fail to get device ip address");
            }
        }
        if ("getDNSSettings".equals(action)) {
            JSONObject data = getDNSSettings();
            callbackContext.success(data);
            return true;
        }
        if ("getNetworkSettings".equals(action)) {
            // Returns the snapshot held in mDetails without refreshing it; the receiver or setup
            // mode keeps it current.
            JSONObject data = mDetails.toJSON();
            callbackContext.success(data);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty object unless Wi-Fi is connected. Otherwise it reads the DHCP lease and
     * formats each address with ipAddressToString, so an unset address of 0 comes back as 0.0.0.0.
     */
    private JSONObject getDNSSettings() {
        JSONObject dnsResult = new JSONObject();
        if (isWiFiConnected()) {
            DhcpInfo dhcpInfo = this.mWiFiManager.getDhcpInfo();
            JSONArray dnsList = new JSONArray();
            try {
                dnsList.put(ipAddressToString(dhcpInfo.dns1));
                dnsList.put(ipAddressToString(dhcpInfo.dns2));
                dnsResult.put("dns", dnsList);
                dnsResult.put("ipAddress", ipAddressToString(dhcpInfo.ipAddress));
                dnsResult.put("gateway", ipAddressToString(dhcpInfo.gateway));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dnsResult;
    }

    private boolean isWiFiConnected() {

        WifiInfo wifiInfo = this.mWiFiManager.getConnectionInfo();
        // A networkId of -1 means WifiManager has no current network, so an enabled but
        // unassociated radio reads as not connected.
        return this.mWiFiManager.isWifiEnabled() && wifiInfo.getNetworkId() != -1;
    }

    private boolean isWiFiRadioOn() {

        return this.mWiFiManager.isWifiEnabled();
    }

    private void sleep(int delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Polls mStatus every 500 ms until it differs from status or msToWait runs out, then pauses
     * 500 ms more if time was left. Example: msToWait 5000, and the receiver clears the status
     * after 1200 ms. The checks at 0, 500 and 1000 ms see it unchanged, the check at 1500 ms (3500
     * left) sees it cleared, one extra sleep follows, and true is returned.
     */
    private boolean waitStatus(int status, int msToWait) {
        while (mStatus == status && msToWait > 0) {
            sleep(500);
            msToWait -= 500;
        }
        if (msToWait > 0) {
            sleep(500);
        }
        // Only ConnectionChangeReceiver resets mStatus, so while no receiver is registered the
        // full time elapses and false is returned.
        return mStatus != status;
    }

    /**
     * Work runs on Cordova's thread pool because the legacy path can block for over 80 seconds in
     * its waits and sleeps.
     */
    private boolean connectToWiFiWrapper(final String ssid, final String password, final String security,
                                         final boolean hiddenSSID, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    suggestToConnectToWiFi(ssid, password, security, hiddenSSID, callbackContext);
                } else {
                    boolean result = connectToWiFi(ssid, password, security, hiddenSSID);
                    if (result) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("Can not connect");
                    }
                }
            }
        });
        return true;
    }

    // Android 10+ no longer lets apps add or remove configured networks directly.
    // We use WifiManager network suggestions to offer the provided network instead.
    private void suggestToConnectToWiFi(String ssid, String password, String security, boolean hidden, CallbackContext callbackContext) {
        // Builds one suggestion: WEP is refused, WPA sets a WPA2 passphrase, and OPEN or any other
        // security string adds no credentials. Success only means the system accepted the
        // suggestion, not that the device is connected.
        try {
            WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();

            if ("WEP".equals(security)) {
                Log.d(TAG, "WEP IS NO LONGER SUPPORTED ssid: " + ssid);
                callbackContext.error("Can not connect");
                return;
            } else if ("WPA".equals(security)) {
                Log.d(TAG, "WPA  security ssid: " + ssid);
                builder.setWpa2Passphrase(password);
            } else if ("OPEN".equals(security)) {
                Log.d(TAG, "Connecting to OPEN ssid: " + ssid);
            }

            builder.setSsid(ssid);
            builder.setIsHiddenSsid(hidden);

            // builder is effectively final, which lets the anonymous list initializer read it.
            List<WifiNetworkSuggestion> suggestionsList = new ArrayList<WifiNetworkSuggestion>() {{
                                                              add(builder.build());
                                                          }};

            int status = mWiFiManager.addNetworkSuggestions(suggestionsList);
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                callbackContext.success();
            } else {
                callbackContext.error("Can not connect");
                Log.d(TAG, "Cannot connect, status: " + status);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            callbackContext.error("Can not connect");
        }
    }

    /**
     * Path for releases before API 29: ensures Wi-Fi is on, creates or rewrites the
     * WifiConfiguration for the quoted SSID, enables it, saves, reconnects, and waits up to 75
     * seconds for the receiver to see a connection. A false result from any WifiManager step
     * returns false.
     */
    private boolean connectToWiFi(String ssid, String password, String security, boolean hidden) {

        boolean isWiFiOn = this.mWiFiManager.isWifiEnabled();

        // After enabling, it waits up to 5 s for the receiver to report Wi-Fi on, then a fixed 3 s
        // more before touching configurations.
        if (!isWiFiOn) {
            Log.i(LOG_TAG, "Enabling Wi-Fi");
            mStatus = STATUS_ENABLING;
            if (!this.mWiFiManager.setWifiEnabled(true)) {
                return false;
            }
            waitStatus(STATUS_ENABLING, 5000);
            sleep(3000);
        }

        List<WifiConfiguration> list = null;
        try {
            // Configured networks are read only with fine location permission; without it the list
            // stays null and a new configuration is always added.
            if (cordova.hasPermission(ACCESS_FINE_LOCATION)) {
                list = this.mWiFiManager.getConfiguredNetworks();
            }
        } catch(SecurityException e) {
            Log.d(TAG, e.getMessage());
        }

        int priority = 0;
        int newNetworkId = -1;
        boolean updatingExistingNetwork = false;
        WifiConfiguration conf = null;
        if(list != null) {
            // Stored SSIDs carry quotes, so ssid Home matches a stored SSID of "Home" including
            // the quotes. With several matches, the last one is reused and priority becomes the
            // highest among them. Example: matches with priority 3 and 7 give the rewritten
            // configuration priority 8, while a brand-new network gets priority 1.
            for (WifiConfiguration existingConfig : list) {
                if (existingConfig.SSID == null) {
                    continue;
                }
                if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                    updatingExistingNetwork = true;
                    newNetworkId = existingConfig.networkId;
                    if (existingConfig.priority > priority) {
                        priority = existingConfig.priority;
                    }
                    conf = existingConfig;
                }
            }
        }

        if (conf == null) {
            conf = new WifiConfiguration();
        } else {
            // A reused configuration has its algorithm, cipher, key-management and protocol sets
            // cleared, so settings from its previous security type do not mix with the new ones.
            conf.allowedAuthAlgorithms.clear();
            conf.allowedGroupCiphers.clear();
            conf.allowedKeyManagement.clear();
            conf.allowedPairwiseCiphers.clear();
            conf.allowedProtocols.clear();
        }

        conf.SSID = "\"" + ssid + "\"";
        conf.priority = 1 + priority;

        // WEP stores the key in slot 0. WPA stores the passphrase in quotes as a PSK and allows
        // WPA and RSN with TKIP and CCMP. OPEN uses no key management, and an unrecognised
        // security string sets no key management here.
        if ("WEP".equals(security)) {
            conf.wepKeys[0] = password;
            conf.wepTxKeyIndex = 0;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ("WPA".equals(security)) {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        } else if ("OPEN".equals(security)) {
            // empty security?
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // Open System authentication is added for every security type.
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.hiddenSSID = hidden;

        // Set before the configuration calls, so a connected broadcast arriving at any point after
        // this clears it and ends the wait below.
        mStatus = STATUS_CONNECTING;
        if (updatingExistingNetwork == false) {
            Log.i(LOG_TAG, "Adding new network \"" + ssid + "\"");
            newNetworkId = this.mWiFiManager.addNetwork(conf);
        }
        // Also reached when adding failed, or when the matched configuration had id -1;
        // updateNetwork then gets a chance to supply an id.
        if (newNetworkId == -1) {
            Log.i(LOG_TAG, "Updating network configuration for \"" + ssid + "\"");
            newNetworkId = this.mWiFiManager.updateNetwork(conf);
        }

        if (newNetworkId == -1) {
            Log.i(LOG_TAG, "Exiting, we can't find a network id");
            return false;
        }
        // The second argument set to true disables the other configured networks, so the device
        // attaches to this one.
        this.mWiFiManager.enableNetwork(newNetworkId, true);

        if (!this.mWiFiManager.saveConfiguration()) {
            return false;
        }

        if (!this.mWiFiManager.reconnect()) {
            return false;
        }

        // Success needs both the status reset and a matching current SSID, quoted or not, since
        // WifiInfo can report either form.
        if (waitStatus(STATUS_CONNECTING, 75000)) {
            String currentSsid = getSSID();
            Log.i(LOG_TAG, "Connected to " + currentSsid);
            Log.i(LOG_TAG, "Expects SSID " + ssid);

            return (currentSsid != null && (currentSsid.equals(ssid) || currentSsid.equals("\"" + ssid + "\"")));
        } else {
            Log.i(LOG_TAG, "Not connected to any Wi-Fi network.");
        }

        return false;
    }

    /**
     * Replaces any previous listener, unregistering its receiver first, so at most one receiver
     * and one callback exist. start refreshes mDetails before registering, so the returned
     * snapshot is current.
     */
    private JSONObject listenToWiFiChanges(CallbackContext callbackContext) {
        if (this.mChangesCallback != null) {
            stopListeningToWiFiChanges();
        }
        this.mChangesCallback = callbackContext;

        this.mConnectionChange = new ConnectionChangeReceiver();
        this.mConnectionChange.start(cordova.getActivity());

        return mDetails.toJSON();
    }

    private boolean stopListeningToWiFiChanges() {
        // Nothing is listening before the first listenToWiFiChanges or after a stop.
        if (mChangesCallback == null) {
            return false;
        }
        // Unregisters the receiver created by listenToWiFiChanges; a non-null mChangesCallback
        // implies that receiver exists.
        this.mConnectionChange.stop(cordova.getActivity());
        mChangesCallback = null;
        return true;
    }

    /**
     * Returns the SSID exactly as WifiInfo reports it, possibly in quotes; null only when there is
     * no WifiInfo.
     */
    private String getSSID() {

        WifiInfo wifiInfo = this.mWiFiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        }

        return null;
    }

    /**
     * Removes the network suggestions made by this app.
     * @param ssid String of the ssid to forget.
     * @param callbackContext Plugin callback to return values from method.
     */
    private void suggestNetworkToForget(String ssid, final CallbackContext callbackContext) {

        List<WifiNetworkSuggestion> networkSuggestions = new ArrayList<WifiNetworkSuggestion>();
        // The removeNetworkSuggestions status decides the callback: success, or an error with the
        // status logged.
        int status = mWiFiManager.removeNetworkSuggestions(networkSuggestions);
        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            callbackContext.success();
        } else {
            Log.d(TAG, "Failed to forget network, status: " + status);
            callbackContext.error("Failed to forget network");
        }
    }

    /**
     * Disconnects first if the current SSID equals ssid as given, waiting up to 5 s for the
     * receiver to report the disconnect. With location permission the configuration is removed at
     * once; without it, permission is requested and ssid and callback are parked for
     * onRequestPermissionResult.
     */
    private boolean forgetNetwork(String ssid, final CallbackContext callbackContext) {

        String currentSsid = getSSID();

        final boolean hasPermission = cordova.hasPermission(ACCESS_FINE_LOCATION);

        if (currentSsid != null && currentSsid.equals(ssid)) {
            mStatus = STATUS_DISCONNECTING;
            if(!this.mWiFiManager.disconnect()) {
                return false;
            }
            waitStatus(STATUS_DISCONNECTING, 5000);
        }

        // Check for necessary permission
        if (hasPermission) {
            List<WifiConfiguration> list = null;
            try {
                list = this.mWiFiManager.getConfiguredNetworks();
            } catch (SecurityException e) {
                Log.d(TAG, e.getMessage());
            }
            // A null list, from a SecurityException or a permission lost between checks, or no
            // matching configuration gives false, and execute then reports the error.
            if (list == null || !finalizeForgetNetwork(list, ssid)) {
                return false;
            }
            callbackContext.success();
        }
        // If permission hasn't been accepted to this point, request permission
        else {
            Log.d(TAG, "PERMISSION_DENIED on ACCESS_FINE_LOCATION, requesting");
            this.mPermissionCallback = callbackContext;
            this.mSsid = ssid;
            cordova.requestPermission(this, REQUEST_ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION);
        }
        // With the permission, the callback is answered here; without it, once the permission is answered.
        return true;
    }

    /**
     * @param requestCode Request code of the permission request.
     * @param permissions String array containing permission requests.
     * @param grantResults integer array of permission grants. Indices line up with the permissions String array.
     * @throws JSONException throws JSONException.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // With no pending forgetNetwork, the result belongs to no request of this plugin and is
        // ignored. Permission is rechecked rather than read from grantResults.
        if (mPermissionCallback == null) {
            Log.d(TAG, "null callback checking permissions");
            return;
        }

        // On grant the parked ssid is forgotten and the parked callback answered; on denial that
        // callback gets an error with an empty message.
        if (cordova.hasPermission(ACCESS_FINE_LOCATION)) {
            mNetworks = this.mWiFiManager.getConfiguredNetworks();
            if (finalizeForgetNetwork(mNetworks, mSsid)) {
                mPermissionCallback.success();
            } else {
                mPermissionCallback.error("Fail to forget network");
            }
        }
        else {
            mPermissionCallback.error("");
        }
        // Clears the parked state so a later permission result cannot answer a finished request.
        cleanupSharedVars();
    }

    private void cleanupSharedVars() {
        mPermissionCallback = null;
        mSsid = null;
        mNetworks = null;
    }

    /**
     * Removes the first configuration whose SSID equals ssid wrapped in quotes, then saves.
     * Returns false if nothing matches or either WifiManager call fails.
     */
    private boolean finalizeForgetNetwork(List<WifiConfiguration> networks, String ssid) {
        for (WifiConfiguration wifiConfig : networks) {
            if (wifiConfig.SSID.equals("\"" + ssid + "\"")) {

                if(!this.mWiFiManager.removeNetwork(wifiConfig.networkId)) {
                    return false;
                }

                if (!this.mWiFiManager.saveConfiguration()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private String getGatewayIPAddress() {

        DhcpInfo dhcp = this.mWiFiManager.getDhcpInfo();

        // DhcpInfo holds the gateway as an int with the first octet in the low byte, so bytes are
        // taken lowest first. Example: 0x0101A8C0 gives C0 A8 01 01, formatted as 192.168.1.1. A
        // zero gateway or a failed conversion returns null, which execute reports as an error.
        if (dhcp != null && dhcp.gateway != 0) {

            byte[] bytes = new byte[4];
            bytes[0] = (byte)(dhcp.gateway & 0x000000FF);
            bytes[1] = (byte)(dhcp.gateway >> 8 & 0x000000FF);
            bytes[2] = (byte)(dhcp.gateway >> 16 & 0x000000FF);
            bytes[3] = (byte)(dhcp.gateway >> 24 & 0x000000FF);

            try {
                InetAddress address = InetAddress.getByAddress(bytes);
                return address.getHostAddress();
            } catch (Exception e) {
                // Do nothing
            }
        }

        return null;
    }

    private String getServerIPAddress(String serverHost) {

        String serverIP = "0.0.0.0";
        try {
            InetAddress[] addresses = InetAddress.getAllByName(serverHost);
            if(addresses != null && addresses.length > 0) {
                serverIP = addresses[0].getHostAddress();
            }
        } catch (Exception e) {
            // Default to 0.0.0.0
        }

        return serverIP;
    }

    private String getDeviceIPAddress() {

        WifiInfo wifiInfo = this.mWiFiManager.getConnectionInfo();

        // Formats the current Wi-Fi address; without a lease the address is 0 and the result is
        // 0.0.0.0.
        return ipAddressToString(wifiInfo.getIpAddress());
    }

    private String ipAddressToString(int integerIPAddress) {

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            integerIPAddress = Integer.reverseBytes(integerIPAddress);
        }

        byte[] bytes = BigInteger.valueOf(integerIPAddress).toByteArray();
        String ip = "0.0.0.0";
        try {
            ip = InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e(LOG_TAG,"WIFIIP: Unable to get host address.");
        }

        return ip;
    }

    /**
     * Receiver that handles network change intents. Currently the plugin only dispatches a callback
     * when the network has changed or disappeared.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        public void start(Activity a) {
            // Refreshes mDetails before registering, so the first broadcast is compared against
            // current state. Registration is on the activity, so stop must be given the same
            // activity.
            mDetails.update();

            IntentFilter f = new IntentFilter();
            f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            a.registerReceiver(this, f);
        }

        public void stop(Activity a) {
            a.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds a fresh snapshot whose connected flag comes from the system's active network,
            // which may be cellular rather than Wi-Fi. Only a snapshot that differs from mDetails
            // per isEqual is sent, with the networkType label added.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                WiFiDetails d = new WiFiDetails();
                NetworkCapabilityInfo networkCapabilityInfo = getNetworkCapabilityInfo(conMan.getActiveNetwork());
                boolean isConnected = networkCapabilityInfo.getIsConnected();
                String type = networkCapabilityInfo.getType();
                d.update(isConnected);

                Log.i(LOG_TAG, "Connected: " + isConnected + " Type: " + type);

                if (!mDetails.isEqual(d)) {
                    Log.i(LOG_TAG, "Connectivity change");
                    mDetails = d;
                    JSONObject r = mDetails.toJSON();
                    if (r != null) {
                        try {
                            r.put("networkType", type);
                        } catch (JSONException e) {
                            // do nothing
                        }
                        PluginResult p = new PluginResult(PluginResult.Status.OK, r);
                        p.setKeepCallback(true);
                        if (mChangesCallback != null) {
                            mChangesCallback.sendPluginResult(p);
                        } else {
                            Log.i(LOG_TAG, "Error: we lost the callback id, do not sent a plugin result");
                        }
                    }
                }
                // Whether or not anything was sent, advances the wait state: enabling ends once
                // Wi-Fi is on, disconnecting once the snapshot is not connected, connecting once
                // it is. Example: connectToWiFi sets STATUS_CONNECTING, and a broadcast with a
                // connected active network resets it to NO_STATUS, so its waitStatus returns true.
                switch (mStatus) {
                    case NO_STATUS:
                        break;

                    case STATUS_ENABLING:
                        if (d.enabled) {
                            mStatus = NO_STATUS;
                        }
                        break;

                    case STATUS_DISCONNECTING:
                        if (!d.connected) {
                            mStatus = NO_STATUS;
                        }
                        break;

                    case STATUS_CONNECTING:
                        if (d.connected) {
                            mStatus = NO_STATUS;
                        }
                        break;
                }
            }
        }
    }
}
