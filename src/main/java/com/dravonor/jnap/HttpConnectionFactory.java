/*
 * Supplies HttpURLConnections to the HttpRequest library. A request whose host is a dotted IPv4
 * literal goes through a Wi-Fi network if one is found; any other request uses the default
 * network. initialize must be called before create, because both create overloads read the
 * ConnectivityManager it stores. Each overload searches the networks, tries the first Wi-Fi match,
 * falls back to URL.openConnection if that fails, and returns null only when both attempts throw.
 */
package com.dravonor.jnap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Connection factory that opens connections to IP-based hosts over the
 * Wi-Fi network when one is available, and over the default network otherwise.
 */

public class HttpConnectionFactory implements HttpRequest.ConnectionFactory {
    private final String LOG_TAG = "Http";
    private static final String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private ConnectivityManager mConnectivityManager;
    private Pattern mPattern = Pattern.compile(IPADDRESS_PATTERN);

    private boolean isIPBasedHost(String ip) {
        return mPattern.matcher(ip).matches();
    }

    public HttpConnectionFactory() {
    }

    public void initialize(Context context) {
        // Setting up connectivity manager
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public HttpURLConnection create(URL url) {
        if (isIPBasedHost(url.getHost())) {
            // Traverse all the network endpoints and find WIFI
            Network wifiNetwork = null;
            // The first network that qualifies is used, in the order getAllNetworks returns them.
            for (Network network : mConnectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                // This overload also requires the internet capability, while the proxy overload
                // accepts any network with Wi-Fi transport.
                if (networkCapabilities != null &&
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    wifiNetwork = network;
                    break;
                }
            }

            // Found the WIFI endpoint, open the connection on it
            if (wifiNetwork != null) {
                try {
                    return (HttpURLConnection) wifiNetwork.openConnection(url);
                } catch (IOException e) {
                    // A failure on the Wi-Fi network is only logged, and control falls through to
                    // the default network.
                    Log.i(LOG_TAG, e.toString());
                }
            }
        }
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.i(LOG_TAG, e.toString());
        }
        // Reached only when the default-network attempt also threw.
        return null;
    }

    public HttpURLConnection create(URL url, Proxy proxy) {
        if (isIPBasedHost(url.getHost())) {
            // Traverse all the network endpoints and find WIFI
            Network wifiNetwork = null;
            for (Network network : mConnectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(network);
                // Unlike create(URL), this overload does not check for the internet capability.
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifiNetwork = network;
                    break;
                }
            }

            // Found the WIFI endpoint, open the connection on it
            if (wifiNetwork != null) {
                try {
                    // The proxy is passed to the Wi-Fi network's connection as well as to the
                    // fallback.
                    return (HttpURLConnection) wifiNetwork.openConnection(url, proxy);
                } catch (IOException e) {
                    Log.i(LOG_TAG, e.toString());
                }
            }
        }
        try {
            return (HttpURLConnection) url.openConnection(proxy);
        } catch (IOException e) {
            Log.i(LOG_TAG, e.toString());
        }
        return null;
    }

    public void unregisterCallbacks() {
    }
}
