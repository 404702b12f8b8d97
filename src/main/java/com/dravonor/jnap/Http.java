/*
 * Cordova plugin that receives request and settings actions from JavaScript, turns relative URLs
 * into full ones against the chosen host, and runs each request on Cordova's thread pool.
 * initialize must run before execute, because it creates the HttpConnectionFactory that every
 * built Request uses. environment, communicateWith and communicationScheme are instance fields
 * that buildFullUrl reads when a request is built, so changing them affects only later requests.
 * The SSL flags are static in BaseHttp; enableSSLPinning loads the .cer assets into HttpRequest
 * before it turns pinning on.
 */
package com.dravonor.jnap;

import android.content.Context;
import android.content.res.AssetManager;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that performs JNAP HTTP requests on behalf of JavaScript.
 */
public class Http extends CordovaPlugin {
    public static final String TAG = "Http";

    private final String URL = "url";
    private final String TYPE = "type";
    private final String TIMEOUT = "timeout";
    private final String CONTENT_TYPE = "contentType";
    private final String HEADERS = "headers";
    private final String DATA = "data";
    private Context context;
    /**
     * Subdomain placed before DOMAIN when building remote URLs.
     */
    private String environment = "cloud1";
    private final String DOMAIN = "linksyssmartwifi.com";
    private String communicationScheme = "https";
    /**
     * Any value other than "remote" is used directly as the host of local URLs.
     */
    private String communicateWith = "0.0.0.0";
    private HttpConnectionFactory httpConnectionFactory;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        context = cordova.getActivity().getApplicationContext();
        // Create the connection factory bound to the application context
        httpConnectionFactory = new HttpConnectionFactory();
        httpConnectionFactory.initialize(context);
    }

    @Override
    public void onDestroy() {
        if (httpConnectionFactory != null) {
            httpConnectionFactory.unregisterCallbacks();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if (action.equals("request")) {
            // Only the first argument is read; if it is missing or not an object, the
            // JSONException propagates out of execute.
            JSONObject properties = args.getJSONObject(0);
            Request req = buildJNAPRequest(properties, callbackContext);
            // The request runs asynchronously and answers through the callbackContext it was built
            // with, so no result is sent here.
            cordova.getThreadPool().execute(req);
        } else if (action.equals("setEnvironment")) {
            setEnvironment(args.getString(0));
            // Takes effect only for requests built after this call.
            callbackContext.success();
        } else if (action.equals("getEnvironment")) {
            callbackContext.success(environment);
        } else if (action.equals("setCommunicationType")) {
            setCommunicationType(args.getString(0));
            callbackContext.success();
        } else if (action.equals("enableSSLPinning")) {
            try {
                enableSSLPinning(args.getBoolean(0));
                callbackContext.success();
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("There was an error setting up ssl pinning");
            }
        } else if (action.equals("acceptAllCerts")) {
            // No try block here, so a missing or non-boolean argument throws JSONException out of
            // execute.
            BaseHttp.acceptAllCerts(args.getBoolean(0));
            callbackContext.success();
        } else if (action.equals("setIsHttpsScheme")) {
            // The scheme applies only to local URLs; remote URLs are always built with https.
            if (args.getBoolean(0)) {
                communicationScheme = "https";
            } else {
                communicationScheme = "http";
            }
            callbackContext.success();
        } else {
            return false;
        }

        return true;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setCommunicationType(String localOrRemote) {
        this.communicateWith = localOrRemote;
    }

    private String buildFullUrl(String partialUrl) {
        if (partialUrl.toLowerCase().startsWith("http")) {
            return partialUrl;
        }

        if (communicateWith.equals("remote")) {
            if (partialUrl.equals("/JNAP/")) {
                partialUrl = "/cloud/JNAP/";
            }
            return "https://" + environment + "." + DOMAIN + partialUrl;
        } else {
            return communicationScheme + "://" + communicateWith + partialUrl;
        }
    }

    /*
    Builds a Request from the properties sent by JavaScript:
        url - target url, full or relative to the current host
        type - POST, GET
        contentType - content type, "application/json"
        data - string body, or a JSONArray of attachments
        timeout - 0 uses the default timeout
        headers - object of header names and values
    Returns null if a required property is missing.
    */
    public Request buildJNAPRequest(JSONObject properties, CallbackContext callbackContext) {
        try {
            // url, type and contentType are required; if any is missing, getString throws and the
            // catch below returns null.
            final String URL_STRING = buildFullUrl(properties.getString(URL));
            final String TYPE_STRING = properties.getString(TYPE);
            final String CONTENT_TYPE_STRING = properties.getString(CONTENT_TYPE);

            // A JSONArray in data is sent as attachments
            Request request = null;

            // headers is optional; when it is absent the map is empty, and the Request constructor
            // adds the content-type headers to it.
            HashMap<String, String> stringMap = getMapFromJSONObject(properties.optJSONObject(HEADERS));
            // opt returns the raw value, so only an actual JSONArray selects the attachments
            // constructor; an absent data value becomes an empty string body.
            if (properties.opt(DATA) instanceof JSONArray) {
                request = new Request(URL_STRING, TYPE_STRING, CONTENT_TYPE_STRING,
                        properties.getJSONArray(DATA),
                        stringMap, properties.optInt(TIMEOUT, 0),
                        callbackContext, cordova.getActivity().getApplicationContext(), webView);
            } else {
                request = new Request(URL_STRING, TYPE_STRING,
                        CONTENT_TYPE_STRING,
                        properties.optString(DATA, ""),
                        stringMap, properties.optInt(TIMEOUT, 0),
                        callbackContext, cordova.getActivity().getApplicationContext(), webView);
            }

            // Every request shares this one factory, so requests to IP hosts go through its Wi-Fi
            // routing.
            request.setConnectionFactory(httpConnectionFactory);

            return request;
        } catch (JSONException e) {
            // The stack trace is printed and null is returned; the callback is not called on this
            // path.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Certificates are collected from two asset locations: the assets root and www/certificates.
     */
    private void enableSSLPinning(boolean shouldPin) throws GeneralSecurityException, IOException {
        if(shouldPin){
            AssetManager assetManager = cordova.getActivity().getAssets();

            //Find the # of cert files
            String[] files = assetManager.list("");
            String[] certDirFiles = assetManager.list("www/certificates");
            ArrayList<String> certFiles = new ArrayList<>();
            //Iterate through all files in root of assets dir, add all .cer files to dynamic array
            for(int i = 0; i < files.length; i ++){
                // The extension is taken from the last dot and compared with case, so "a.b.cer" is
                // added, while "x.CER" and names without a dot are skipped.
                int dotIndex = files[i].lastIndexOf('.');
                if(dotIndex != -1){
                    if (files[i].substring(dotIndex).equals(".cer")) {
                        certFiles.add(files[i]);
                    }
                }
            }

            for (int i = 0; i < certDirFiles.length; i++) {
                int dotIndex = certDirFiles[i].lastIndexOf('.');
                if (dotIndex != -1) {
                    if (certDirFiles[i].substring(dotIndex).equals(".cer")) {
                        // AssetManager.list returns bare names, so the directory prefix is added
                        // to make a path that open accepts.
                        certFiles.add("www/certificates/" + certDirFiles[i]);
                    }
                }
            }
            for (int i = 0; i < certFiles.size(); i ++) {
                // Every certificate is added to HttpRequest before the pinning flag is set, so a
                // request that sees the flag already has the certificates.
                InputStream is = cordova.getActivity().getAssets().open(certFiles.get(i));
                HttpRequest.addCert(new BufferedInputStream(is));
            }

            BaseHttp.enableSSLPinning(true);
        } else {
            // Turning pinning off only clears the flag; certificates added earlier stay registered
            // with HttpRequest.
            BaseHttp.enableSSLPinning(false);
        }
    }

    /**
     * Each value is read with getString; a null object yields an empty map.
     */
    private HashMap<String, String> getMapFromJSONObject(JSONObject jsonObj) throws JSONException {
        HashMap<String, String> newMap = new HashMap<>();
        if (jsonObj != null) {
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                newMap.put(key, jsonObj.getString(key));
            }
        }

        return newMap;
    }
}
