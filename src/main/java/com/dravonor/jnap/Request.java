/*
 * Runs one HTTP call off the UI thread and reports the outcome to a Cordova callback. run picks
 * the verb and applies the security setup and timeouts from BaseHttp. It builds a User-Agent from
 * the WebView default plus the cached app label and version. It then either uploads Base64
 * attachments as multipart parts written to the cache folder, or sends the params as the body for
 * POST and PUT. The reply goes to sendImageResponse or sendResponse, which send a list of data,
 * status text, headers and URL; failures are mapped to respondWithError with a status, a kind
 * string and a debug object.
 */
package com.dravonor.jnap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;

import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Request extends BaseHttp implements Runnable {
    protected static final String LOG_TAG = "HTTP REQUEST";
    /**
     * run installs this with the static HttpRequest.setConnectionFactory, so it applies to every
     * HttpRequest made afterwards, and the most recent run decides which factory is in effect.
     */
    private HttpRequest.ConnectionFactory connectionFactory = HttpRequest.ConnectionFactory.DEFAULT;
    /**
     * Shared by all instances and filled on the first run that finds either one null.
     */
    private static String appName;
    private static String appVersion;
    private CordovaWebView webView;
    /**
     * Appended to the cache directory's path string, so it needs the leading slash.
     */
    private static final String ATTACHMENT_FOLDER = "/http_attachments";

    private void doLog(String tag, String message, boolean disableLog) {

        if(!disableLog) Log.i(tag, message);

        // Send to JS console
        final String js = "javascript:console.log(\"" + tag + ": " +
                Utils.sanitizeForJSOutput(message) + "\")";

        webView.getView().post(new Runnable() {
            @Override
            public void run() {
                webView.sendJavascript(js);
            }
        });
    }

    /**
     * Used when the body is a params string, which is sent only for POST and PUT.
     */
    public Request(String urlString, String method, String contentType, String params, Map<String, String> headers,
                   int timeout, CallbackContext callbackContext, Context context, CordovaWebView webView) {
        super(urlString, method, contentType, params, headers, timeout, callbackContext, context);
        this.webView = webView;
    }

    /**
     * Used for multipart uploads, where each array entry is one encoded attachment.
     */
    public Request(String urlString, String method, String contentType, JSONArray attachments, Map<String, String> headers,
                   int timeout, CallbackContext callbackContext, Context context, CordovaWebView webView) {
        super(urlString, method, contentType, attachments, headers, timeout, callbackContext, context);
        this.webView = webView;
    }

    /**
     * Takes effect only if called before run, because run installs the factory as its first step.
     */
    public void setConnectionFactory(HttpRequest.ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void run() {
        HttpRequest.setConnectionFactory(connectionFactory);
        String responseBody = null;
        String url = getUrlString();

        try {
            String method = getMethod();
            String contentType = getContentType();
            Map<String, String> headers = getHeaders();
            boolean includeBody = false;
            HttpRequest request;

            // Only POST and PUT send a body; any method string other than post, put or delete,
            // compared without regard to case, is sent as GET.
            if (method.equalsIgnoreCase("post")) {
                request = HttpRequest.post(url);
                includeBody = true;
            } else if (method.equalsIgnoreCase("put")) {
                request = HttpRequest.put(url);
                includeBody = true;
            } else if (method.equalsIgnoreCase("delete")) {
                request = HttpRequest.delete(url);
            } else {
                request = HttpRequest.get(url);
            }

            this.setupSecurity(request);

            request.acceptCharset(CHARSET);
            request.connectTimeout(this.getTimeout());
            request.readTimeout(this.getTimeout());
            request.header("Connection", "close");

            // If the package lookup fails, appVersion stays null and the lookup is tried again on
            // the next run.
            if (appName == null || appVersion == null) {
                try {
                    appName = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
                    PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                    appVersion = pinfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("Vendor-http-request", "The package with the given name cannot be found on the system.");
                }
            }

            String deviceUA = WebSettings.getDefaultUserAgent(this.getContext());
            // Example: the default agent followed by " MyApp/1.2" when the label is MyApp and the
            // version name is 1.2.
            request.header("User-Agent", deviceUA + " " + appName + "/" + appVersion);
            // The caller's headers are set last, so a header with the same name replaces the
            // User-Agent, Connection or charset defaults above.
            request.headers(headers);

            // Each entry has the form prefix:name//data, so "x:report//<data>" becomes a part
            // named report with the file name report.txt. The params string is not sent in this
            // branch. A file that can't be written aborts the whole request through the
            // HttpRequestException handler below.
            if (contentType != null && contentType.contains("multipart")) {
                request.header("Accept", "application/json; charset=UTF-8");
                JSONArray attachments = getAttachments();
                for(int i = 0; i < attachments.length(); i++) {
                    String base64Upload = attachments.getString(i);
                    String fileName = base64Upload.substring((base64Upload.indexOf(":")+1), base64Upload.indexOf("//"));
                    File uploadFile = getFileForBase64Content(base64Upload, this.getContext());
                    if (uploadFile == null) {
                        throw new HttpRequestException(new IOException("Invalid attachment: " + fileName));
                    }
                    request.part(fileName, fileName + ".txt", "application/octet-stream", uploadFile);
                }
            } else if (includeBody) {
                request.send(this.getParams());
            }

            // Read back from the request so results and errors report the connection's URL rather
            // than the input string.
            url = request.url().toString();

            // The request's content type, not the reply's, selects the image path.
            if (contentType != null && contentType.contains("image")) {
                sendImageResponse(request, url);
            } else {
                responseBody = request.body(CHARSET);
                // The lookup uses the exact key "Accept", so the JSON check depends on how the
                // caller spells the header name.
                String headerAccept = headers.get("Accept");
                // noContent reflects a 204 status, so the JSON check below runs for every other
                // status, including 4xx and 5xx replies.
                Boolean noContent = request.noContent();

                // If no JSON content is returned from a 'Accept: application/json' request, then cannot be valid JSON response
                if (noContent == false) { // if noContent is false, then body should have contents
                    if (headerAccept != null && headerAccept.contains("application/json")) {
                        if (isJSONValid(responseBody) == false) {
                            // The body becomes the exception message and is still in responseBody,
                            // so the handler below can test it for maintenance markers.
                            throw new JSONException(responseBody);
                        }
                    }
                }

                sendResponse(request, url, responseBody);
            }

        } catch (JSONException e) {

            //look for Response code: 503
            //Response Body will contain all of the markers checked in isCloudMaintenanceError
            if (isCloudMaintenanceError(responseBody)) {
                Log.i(LOG_TAG, "Cloud Maintenance Error");
                respondWithError(503, "TEMPORARILY_UNAVAILABLE", e.toString(),
                        "cloudMaintenance", url, createDebugObj(responseBody));
            } else {
                respondWithError(500, "There was an error generating the JSON response",
                        e.toString(), "parsererror", url, createDebugObj(responseBody));
            }
        } catch (HttpRequestException e) {

            // The cause tells which network failure happened; each branch passes a different
            // status and kind string.
            if (e.getCause() instanceof UnknownHostException) {
                JSONObject httpDebug = createDebugObj(responseBody);

                try {
                    // pingTest blocks this thread for up to 15 seconds to connect and 15 more to
                    // read before the error is reported.
                    httpDebug.put("pingTest", Utils.pingTest());
                } catch (JSONException jsonException) {
                    Log.e("BaseHttp", jsonException.toString());
                }
                // Status 0 means the host name could not be resolved.
                respondWithError(0, "There was an error with the request", e.toString(),
                        "unknownHostException", url, httpDebug);
            } else if (e.getCause() instanceof SSLHandshakeException) {
                respondWithError(403, "There was an error with the request", e.toString(),
                        "SSLHandshakeException", url, createDebugObj(responseBody));
            } else if (e.getCause() instanceof SocketTimeoutException) {
                respondWithError(500, "There was an error with the request", e.toString(),
                        "timeout", url,  createDebugObj(responseBody));
            } else {
                // The exception message itself is used as the error kind.
                respondWithError(500, "There was an error with the request", e.toString(),
                        e.getMessage(), url, createDebugObj(responseBody));
            }
        }
    }

    /**
     * Flattens each header's value list into one string by stripping the brackets from
     * List.toString, so [a, b] becomes "a, b". The entry with a null key, which HttpURLConnection
     * uses for the status line, is stored under an empty key as the raw list.
     */
    private JSONObject getResponseHeaders(HttpRequest request) throws JSONException {
        Map<String,List<String>> map = request.headers();
        JSONObject responseHeaders = new JSONObject();
        Set<Map.Entry<String, List<String>>> entries = map.entrySet();

        for (Map.Entry<String, List<String>> entry : entries) {
            if (entry.getKey() == null) {
                 responseHeaders.put("", entry.getValue());
            } else {
                String list = entry.getValue().toString();
                list = list.replace("[", "");
                list = list.replace("]", "");
                responseHeaders.put(entry.getKey(), list);
            }
        }

        return responseHeaders;
    }

    /**
     * On a 2xx status the list holds body, "OK", headers and URL. For any other status the list is
     * empty but the result status is still OK.
     */
    private void sendImageResponse(HttpRequest request, String url) throws JSONException {
        int responseCode = request.code();
        String body = request.body(CHARSET);

        List<PluginResult> messages = new ArrayList<PluginResult>();

        Log.i("BaseHttp", body);

        if (responseCode >= 200 && responseCode < 300) {
            messages.add(new PluginResult(PluginResult.Status.OK, body));
            messages.add(new PluginResult(PluginResult.Status.OK, "OK" ));
            messages.add(new PluginResult(PluginResult.Status.OK, getResponseHeaders(request)));
            messages.add(new PluginResult(PluginResult.Status.OK, url));
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, messages);
        this.getCallbackContext().sendPluginResult(result);
    }


    /**
     * Accepts only a JSON object or array, so a bare value such as 42 or "text" counts as invalid.
     */
    private boolean isJSONValid(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends four messages in the same order as sendImageResponse: body, "success" or "error",
     * headers and URL. All of them carry OK for 2xx and ERROR otherwise.
     */
    private void sendResponse(HttpRequest request, String url, String responseBody) throws JSONException {
        int responseCode = request.code();
        JSONObject responseHeaders = null;

        PluginResult.Status cbResult;
        if (responseCode >= 200 && responseCode < 300) {
            cbResult = PluginResult.Status.OK;
        }
        else {
            cbResult = PluginResult.Status.ERROR;
        }

        List<PluginResult> messages = new ArrayList<PluginResult>();

        if (isJSONValid(responseBody)) {
            // The tokener only detects whether the body is an array or an object; the matching
            // constructor then parses it in full.
            Object json = new JSONTokener(responseBody).nextValue();
            if (json instanceof JSONArray) {
                JSONArray jsonResponse = new JSONArray(responseBody);
                messages.add(new PluginResult(cbResult, jsonResponse));
            } else {
                JSONObject jsonResponse = new JSONObject(responseBody);
                messages.add(new PluginResult(cbResult, jsonResponse));
            }

        } else {
            // send original plain text because there was nothing to make JSON object
            // out of (probably error message from WebServer)
            messages.add(new PluginResult(cbResult, responseBody));
        }

        messages.add(new PluginResult(cbResult, cbResult == PluginResult.Status.OK ? "success" : "error" ));

        try {
            responseHeaders = getResponseHeaders(request);
        } catch (JSONException e) {
            try {
                // org.json's parser accepts the single-quoted literal, so callers still get an
                // object marking the failure.
                responseHeaders = new JSONObject("{'responseHeaders':'parse failure'}");
            } catch (JSONException ex) {
            }
        }
        messages.add(new PluginResult(cbResult, responseHeaders));

        messages.add(new PluginResult(cbResult, url));

        PluginResult result = new PluginResult(cbResult, messages);
        this.getCallbackContext().sendPluginResult(result);
    }

    /**
     * Returns true only when every marker appears in the body, matched with case; null gives
     * false. For example, a body holding TEMPORARILY_UNAVAILABLE but not lowercase "unavailable"
     * or the first marker gives false.
     */
    private Boolean isCloudMaintenanceError(String responseBody) {
        String[] maintenance = {"DravonorSmartWiFi", "TEMPORARILY_UNAVAILABLE", "unavailable"};
        Boolean maintenanceError = false;


        if (responseBody != null) {
            maintenanceError = true;
            for (String str : maintenance) {
                if (responseBody.contains(str) == false) {
                    maintenanceError = false;
                }
            }
        }

        return maintenanceError;
    }

    /**
     * Writes the decoded attachment into the cache subfolder under the name taken from between ':'
     * and '//'. Returns null on bad Base64, a missing cache dir, a name that resolves outside
     * that folder, or a failed write.
     */
    private File getFileForBase64Content(String attachment, Context context) {

        // The name runs from the first ':' to the first '//', and the data is everything after
        // that '//'.
        String attachmentName = attachment.substring((attachment.indexOf(":") + 1), attachment.indexOf("//"));
        String base64Content = attachment.substring(attachment.indexOf("//") + 2);

        byte[] fileAsBytes;
        File cache = context.getCacheDir();

        try {
            // Base64.DEFAULT decoding throws IllegalArgumentException on bad input, which the
            // catch turns into null.
            fileAsBytes = Base64.decode(base64Content, Base64.DEFAULT);
        } catch(Exception e) {
            Log.e(LOG_TAG, "Invalid Base64 string");
            return null;
        }

        if (cache == null) {
            Log.e(LOG_TAG, "Missing external cache dir");
            return null;
        }

        String storage = cache.toString() + ATTACHMENT_FOLDER;

        File toReturn = new File(storage, attachmentName);

        File storageFolder = new File(storage);
        try {
            // The separator is appended so that a sibling folder whose name begins the same way
            // does not pass the prefix test. A name like "../a" resolves to the cache directory
            // itself and is rejected.
            String storagePath = storageFolder.getCanonicalPath() + File.separator;
            if (!toReturn.getCanonicalPath().startsWith(storagePath)) {
                Log.e(LOG_TAG, "Invalid attachment name");
                return null;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Invalid attachment name");
            return null;
        }
        // Created only after the name check passes. Its result is not checked; if the folder is
        // missing, the FileOutputStream constructor throws and null is returned.
        storageFolder.mkdir();

        FileOutputStream fos = null;
        try {
            // An existing file with the same name is overwritten, so two attachments with the same
            // name end up in one file.
            fos = new FileOutputStream(toReturn);
            fos.write(fileAsBytes);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                // Runs even after the explicit close above, and closing a FileOutputStream that is
                // already closed does nothing.
                safeClose(fos);
            }
        }

        return toReturn;
    }

    /**
     * Returns true only when close succeeded; a null stream or an IOException gives false, and
     * callers here ignore the result.
     */
    private static boolean safeClose(FileOutputStream closeable) {
        try {
            if (closeable != null) {
                closeable.close();
                return true;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error attempting to safely close resource: " + e.getMessage());
        }
        return false;
    }
}
