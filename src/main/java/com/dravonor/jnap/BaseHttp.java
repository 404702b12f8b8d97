/*
 * Holds the settings of one HTTP request for subclasses that run it through the kevinsawicki
 * HttpRequest library, and reports failures back to a Cordova callback. The two constructors take
 * either a string body or a JSONArray of attachments, and both write the content type into the
 * caller's headers map. Two static flags, shared by every instance, decide whether setupSecurity
 * trusts all certificates or pins to the certificates added to HttpRequest. Setting either flag to
 * true clears the other. createDebugObj gathers request details, which respondWithError sends with
 * the status and response text as a multipart error result.
 */
package com.dravonor.jnap;

import android.content.Context;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHttp {
    protected static final String TAG = "BaseHttp";
    protected static final String CHARSET = "UTF-8";

    // Variables
    private String urlString;
    private String method;
    private String contentType;
    private String params;
    private JSONArray attachments = new JSONArray();
    private Map<String, String> headers;
    /**
     * Default used when the constructor receives a timeout of 0.
     */
    private int timeout = 15000;
    private CallbackContext callbackContext;
    /**
     * Static, so one setting covers every request in the process; AtomicBoolean makes a value set
     * on the plugin thread visible to requests running on pool threads.
     */
    private static AtomicBoolean sslPinning = new AtomicBoolean(false);
    private static AtomicBoolean acceptAllCerts = new AtomicBoolean(false);
    private Context context;

    /**
     * Turning pinning on also switches accept-all off, so these setters never leave both flags
     * true; turning pinning off leaves accept-all as it was.
     */
    public static void enableSSLPinning(boolean shouldPin){
        sslPinning.set(shouldPin);
        if(shouldPin){
            acceptAllCerts.set(false);
        }
    }

    /**
     * Mirrors enableSSLPinning: accepting all certificates switches pinning off.
     */
    public static void acceptAllCerts(boolean acceptAll){
        acceptAllCerts.set(acceptAll);
        if(acceptAll){
            sslPinning.set(false);
        }
    }

    // Http Request Object to interface with kevinsawicki/http-request
    public BaseHttp(String urlString, String method, String contentType, String params,
                    Map<String, String> headers, int timeout, CallbackContext callbackContext, Context context) {
        this.urlString = urlString;
        this.method = method;
        this.contentType = contentType;
        this.params = params;
        this.headers = headers;
        if (contentType != null) {
            // The caller's map is changed in place, so it must be non-null and mutable. For
            // example, "application/json" sets both headers to that value, while
            // "application/x-www-form-urlencoded" keeps it as Content-Type but asks for
            // "application/json" in Accept.
            this.headers.put("Content-Type", contentType);
            this.headers.put("Accept", contentType);
            if (contentType.equals("application/x-www-form-urlencoded")) {
                this.headers.put("Accept", "application/json");
            }
        }
        // Only 0 selects the default of 15000; any other value, negative included, is stored as
        // given.
        if (timeout != 0) {
            this.timeout = timeout;
        }
        this.callbackContext = callbackContext;
        this.context = context;
    }

    // This constructor takes a JSONArray of attachments instead of string params
    public BaseHttp(String urlString, String method, String contentType, JSONArray params,
                    Map<String, String> headers, int timeout, CallbackContext callbackContext, Context context) {
        this.urlString = urlString;
        this.method = method;
        this.contentType = contentType;
        // The string params field stays null here, so getParams returns null for attachment
        // requests.
        this.attachments = params;
        this.headers = headers;
        if (contentType != null) {
            this.headers.put("Content-Type", contentType);
            this.headers.put("Accept", contentType);
            if (contentType.equals("application/x-www-form-urlencoded")) {
                this.headers.put("Accept", "application/json");
            }
        }
        if (timeout != 0) {
            this.timeout = timeout;
        }
        this.callbackContext = callbackContext;
        this.context = context;
    }

    // Getters
    protected String getUrlString() {
        return urlString;
    }

    protected String getMethod() {
        return method;
    }

    protected String getContentType() {
        return contentType;
    }

    protected String getParams() {
        return params;
    }

    protected JSONArray getAttachments() {
        return attachments;
    }

    protected Map<String, String> getHeaders() {
        return headers;
    }

    protected int getTimeout() {
        return timeout;
    }

    protected CallbackContext getCallbackContext() {
        return callbackContext;
    }

    protected Context getContext() {
        return context;
    }

    // HttpRequest has some convenience methods to address some common HTTP related tasks
    protected HttpRequest setupSecurity(HttpRequest req){
        // Both flags are read at the moment of the call, so a change made after a request was set
        // up does not affect that request.
        if (acceptAllCerts.get()) {
            req.trustAllCerts()
                    .trustAllHosts();
        }

        if (sslPinning.get()) {
            req.pinToCerts();
        }

        return req;
    }

    protected JSONObject createDebugObj(String responseString){
        JSONObject debugObject = new JSONObject();
        try {
            if (responseString != null) {
                // The response text goes through Utils.sanitizeForJSOutput before it is added; a
                // null response leaves the responseText entry out.
                debugObject.put("responseText", Utils.sanitizeForJSOutput(responseString));
            }
            debugObject.put("requestURL", getUrlString());
            debugObject.put("requestHeaders", getHeaders());
            debugObject.put("data", getParams());
            debugObject.put("networkInfo", Utils.getNetworkInfo(context));
        } catch (JSONException e) {
            // On a JSONException the entries added so far are kept and the partly filled object is
            // still returned.
            Log.i(TAG, "Error generating Debug Object");
        }
        return debugObject;
    }

    /**
     * The error reaches JavaScript as one multipart result whose parts come in a fixed order: the
     * status object, the raw response, the literal "NoHeaders", and the request data.
     */
    protected void respondWithError(int statusCode, String statusText, String errorString,
                                    String respString, String requestData, JSONObject debugObject) {
        try {
            JSONObject namedObject = new JSONObject();
            namedObject.put("status", statusCode);
            namedObject.put("error", statusText);
            namedObject.put("extras", debugObject);
            namedObject.put("errorDetail", errorString);

            List<PluginResult> pResult = new ArrayList<PluginResult>();
            pResult.add(new PluginResult(PluginResult.Status.ERROR, namedObject));
            pResult.add(new PluginResult(PluginResult.Status.ERROR, respString));
            pResult.add(new PluginResult(PluginResult.Status.ERROR, "NoHeaders"));
            pResult.add(new PluginResult(PluginResult.Status.ERROR, requestData));

            PluginResult dataResult = new PluginResult(PluginResult.Status.ERROR, pResult);
            callbackContext.sendPluginResult(dataResult);
        } catch (JSONException e) {
            // If building the status object fails, the callback gets only the status text.
            callbackContext.error(statusText);
        }
    }
}
