/*
 * Static helpers for the HTTP layer: escaping text to fit inside a JavaScript string literal,
 * describing the process-bound and active networks as JSON, and a blocking reachability probe that
 * Request runs when a host name can't be resolved.
 */
package com.dravonor.jnap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static String sanitizeForJSOutput(String str) {

        // Backslashes are doubled first so the backslashes that later replacements add are not
        // doubled again; for example a"b becomes a\"b.
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("/", "\\/")
                .replace("\n", "\\n")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                .replace("'", "\\'");
    }

    /**
     * Keys are added only for networks that are found, so an empty object means there is neither a
     * bound nor an active network.
     */
    static JSONObject getNetworkInfo(Context context) throws JSONException {
        JSONObject netInfo = new JSONObject();
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Try getting the bound network (which is different than active network)
        Network boundNetwork = conManager.getBoundNetworkForProcess();
        // A process-bound network exists only after the process has been bound to a specific
        // network, and it may differ from the system default.
        if (boundNetwork != null) {
            NetworkInfo boundNetworkInfo = conManager.getNetworkInfo(boundNetwork);

            if (boundNetworkInfo != null) {
                netInfo.put("boundNetwork", boundNetworkInfo.getTypeName());
                netInfo.put("state", boundNetworkInfo.getDetailedState());
            } else {
                netInfo.put("boundNetwork", "No info available");
                netInfo.put("state", "No info available");
            }
        }

        // Try getting the active system network
        NetworkInfo activeSystemNetwork = conManager.getActiveNetworkInfo();
        if (activeSystemNetwork != null) {
            netInfo.put("activeSystemNetwork", activeSystemNetwork.getTypeName());
        }

        return netInfo;
    }

    /**
     * Only an exact 200 gives true; any exception, including a timeout after the 15-second connect
     * or read limit, leaves the result false.
     */
    static Boolean pingTest() {
        Boolean pingTest = false;
        HttpRequest request;

        try {

            request = HttpRequest.get("http://vendor.example");
            request.connectTimeout(15000);
            request.readTimeout(15000);
            int code = request.code();

            if (code == 200) {
                pingTest = true;
            }

        } catch (Exception e) {}

        return pingTest;
    }
}
