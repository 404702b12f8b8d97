package com.dravonor.jnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.connect.cloud.Bridge;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The Http plugin that Cordova created, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Path to a "CODE BODY" string such as "404 not here"; a test fills it before its requests,
     * and paths not in it get the default echo reply.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Written on the server's thread and read on the test thread after the plugin's answer
     * arrives, so volatile makes the writes visible there.
     */
    private volatile HttpExchange lastExchange;
    private volatile String lastBody;
    private HttpServer server;
    /**
     * routerServer and otherServer stay null unless a certificate test builds them.
     */
    private HttpsServer routerServer;
    private HttpsServer otherServer;
    @Rule
    public final Bridge app = new Bridge();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; local() and url() read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stopServers() throws Exception {
        // The answers are not awaited; only the setting on the plugin matters here.
        app.exec("Http", "enableSSLPinning", false);
        app.exec("Http", "acceptAllCerts", false);
        // A delay of 0 stops each server at once; entries left null were never created and are
        // skipped.
        for (HttpServer s : new HttpServer[] {server, routerServer, otherServer}) {
            if (s != null) {
                s.stop(0);
            }
        }
    }

    /** Answers "CODE BODY" set for the path; a path starting with /slow waits first. */
    private void answer(HttpExchange exchange) throws IOException {
        // The whole body is read before replying; ISO-8859-1 maps each byte to one char, so
        // multipart bytes survive unchanged for the contains checks.
        try (InputStream in = exchange.getRequestBody()) {
            lastBody = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // Both fields are set before the response is written, so once the plugin has its answer
        // they describe this request.
        lastExchange = exchange;
        String path = exchange.getRequestURI().getPath();
        // /slow sleeps 1500 ms, longer than the 300 ms timeout that requestErrorPaths passes, so
        // the plugin gives up first.
        if (path.startsWith("/slow")) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
        }
        // The default reply echoes the method as JSON, e.g. a PUT gets "200 {"method":"PUT"}",
        // which requestSendsEachMethodToTheLocalHost reads back.
        String answer = answers.getOrDefault(path, "200 {\"method\":\"" + exchange.getRequestMethod() + "\"}");
        // Chars 0 to 2 are the status and char 3 the space, so the body starts at index 4: "404
        // not here" gives 404 and "not here".
        byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Router", "yes");
        // The request asks for "Connection: close", and this server closes: it says so, as HTTP/1.1 wants.
        exchange.getResponseHeaders().add("Connection", "close");
        // The content length is the exact UTF-8 byte count of the body, set before the body is
        // written, so the client reads precisely these bytes.
        exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds a TLS server that presents the key and certificate from the named keystore under
     * /certs; whether the plugin trusts it is decided on the plugin's side.
     */
    private HttpsServer httpsServer(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/certs/" + keystore)) {
            store.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "testpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JSSE defaults; only the key managers
        // matter for a server that presents a certificate.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::answer);
        https.start();
        return https;
    }

    private String local() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static String url(HttpServer s, String path) {
        return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    /**
     * Sends one request action with a fixed X-Session header and waits up to 10 s for the first
     * answer; data is left out when null, so a GET carries no data key.
     */
    private PluginResult request(String url, String type, String contentType, Object data, int timeout)
            throws Exception {
        JSONObject properties = new JSONObject().put("url", url).put("type", type).put("contentType", contentType)
                .put("headers", new JSONObject().put("X-Session", "abc")).put("timeout", timeout);
        if (data != null) {
            properties.put("data", data);
        }
        return app.exec("Http", "request", properties).await();
    }

    /**
     * Reads one part of a multipart answer as text: a string part gives its raw string, any other
     * part its JSON-encoded message.
     */
    private static String part(PluginResult result, int i) {
        PluginResult part = result.getMultipartMessage(i);
        return part.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? part.getStrMessage() : part.getMessage();
    }

    /** The error answer of respondWithError: [details, what, "NoHeaders", url]. */
    private static void assertError(PluginResult result, int status, String what) throws Exception {
        // getStatus gives an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Part 0 is a JSON object of details whose status field holds the code, e.g. 403 for a
        // failed handshake.
        assertEquals(status, new JSONObject(part(result, 0)).getInt("status"));
        assertEquals(what, part(result, 1));
        assertEquals("NoHeaders", part(result, 2));
    }

    @Test
    public void requestSendsEachMethodToTheLocalHost() throws Exception {
        // Plain HTTP and a host:port communication type make the relative /JNAP/ resolve to this
        // server.
        app.exec("Http", "setIsHttpsScheme", false);
        app.exec("Http", "setCommunicationType", local());
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE"}) {
            PluginResult result = request("/JNAP/", method, "application/json", "{\"a\":1}", 0);
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertEquals(method, new JSONObject(part(result, 0)).getString("method"));
            assertEquals("success", part(result, 1));
            // Part 2 holds the response headers as JSON; lower-casing accepts either case of the
            // header name.
            assertTrue(part(result, 2).toLowerCase().contains("\"x-router\":\"yes\""));
            assertEquals("http://" + local() + "/JNAP/", part(result, 3));
            assertEquals(method, lastExchange.getRequestMethod());
            // The methods starting with P are POST and PUT, the only ones expected to send the
            // body; GET and DELETE arrive with an empty one.
            assertEquals(method.startsWith("P") ? "{\"a\":1}" : "", lastBody);
        }
        assertEquals("abc", lastExchange.getRequestHeaders().getFirst("X-Session"));
        assertTrue(lastExchange.getRequestHeaders().getFirst("User-Agent").endsWith(" Router Connect/3.6.1"));
    }

    @Test
    public void requestAnswersArraysTextAndErrorCodes() throws Exception {
        // A JSON array body passes through as part 0, and a 404 answers ERROR with the raw text
        // and "error" rather than the assertError shape.
        answers.put("/list", "200 [1,2]");
        answers.put("/missing", "404 not here");
        PluginResult list = request(url(server, "/list"), "GET", "application/json", null, 0);
        assertEquals(2, new JSONArray(part(list, 0)).length());

        PluginResult missing = request(url(server, "/missing"), "GET", "text/plain", null, 0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("not here", part(missing, 0));
        assertEquals("error", part(missing, 1));
    }

    @Test
    public void requestErrorPaths() throws Exception {
        // An HTML body under a JSON content type fails to parse and is reported as 500
        // parsererror; the maintenance text under 503 maps to cloudMaintenance; /slow with 300 ms
        // becomes 500 timeout.
        answers.put("/page", "200 <html></html>");
        answers.put("/down", "503 DravonorSmartWiFi is TEMPORARILY_UNAVAILABLE: unavailable");
        assertError(request(url(server, "/page"), "GET", "application/json", null, 0), 500, "parsererror");
        assertError(request(url(server, "/down"), "GET", "application/json", null, 0), 503, "cloudMaintenance");
        assertError(request(url(server, "/slow"), "GET", "application/json", null, 300), 500, "timeout");
    }

    @Test
    public void requestSendsAttachmentsAsParts() throws Exception {
        // Attachments are "file:NAME//BASE64" strings; the plugin writes the decoded bytes to
        // http_attachments in the cache and sends each as a form part named NAME with the filename
        // NAME.txt.
        String hello = Base64.getEncoder().encodeToString("hello router".getBytes(StandardCharsets.UTF_8));
        PluginResult result = request(url(server, "/upload"), "POST", "multipart/form-data",
                new JSONArray().put("file:report//" + hello), 0);
        assertEquals("success", part(result, 1));
        assertTrue(lastExchange.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(lastBody.contains("name=\"report\"; filename=\"report.txt\""));
        assertTrue(lastBody.contains("\r\n\r\nhello router\r\n"));
        File cache = app.activity.getApplicationContext().getCacheDir();
        assertTrue(new File(cache, "http_attachments/report").exists());

        // A name holding ../ must be refused, and no file may appear outside http_attachments.
        PluginResult refused = request(url(server, "/upload"), "POST", "multipart/form-data",
                new JSONArray().put("file:../escaped//" + hello), 0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertFalse(new File(cache, "escaped").exists());
    }

    @Test
    public void requestForAnImageAnswersOk() throws Exception {
        // For an image content type the status text is "OK" rather than "success", and part 3 is
        // the full URL.
        answers.put("/logo", "200 PNG");
        PluginResult result = request(url(server, "/logo"), "GET", "image/png", null, 0);
        assertEquals("PNG", part(result, 0));
        assertEquals("OK", part(result, 1));
        assertEquals(url(server, "/logo"), part(result, 3));
    }

    @Test
    public void environmentSchemeAndHostShapeTheUrl() throws Exception {
        Http http = app.plugin("Http");
        JSONObject properties = new JSONObject().put("url", "/JNAP/").put("type", "POST").put("contentType", "application/json");
        // buildJNAPRequest is called directly to inspect the URL without sending; remote mode puts
        // the environment before DOMAIN and adds /cloud, while a host:port mode is used as is,
        // with https until setIsHttpsScheme(false).
        app.exec("Http", "setEnvironment", "cloud2");
        assertEquals("cloud2", app.exec("Http", "getEnvironment").await().getStrMessage());
        app.exec("Http", "setCommunicationType", "remote");
        // DOMAIN is read from the plugin so the expected URL follows whatever value it holds.
        String domain = ReflectionHelpers.getField(http, "DOMAIN");
        assertEquals("https://cloud2." + domain + "/cloud/JNAP/",
                http.buildJNAPRequest(properties, null).getUrlString());
        app.exec("Http", "setCommunicationType", "127.0.0.1:8080");
        assertEquals("https://127.0.0.1:8080/JNAP/", http.buildJNAPRequest(properties, null).getUrlString());
        app.exec("Http", "setIsHttpsScheme", false);
        assertEquals("http://127.0.0.1:8080/JNAP/", http.buildJNAPRequest(properties, null).getUrlString());
    }

    @Test
    public void acceptAllCertsTrustsASelfSignedServer() throws Exception {
        // The other.p12 server fails the handshake, reported as 403 SSLHandshakeException, until
        // acceptAllCerts is on.
        otherServer = httpsServer("other.p12");
        assertError(request(url(otherServer, "/JNAP/"), "GET", "application/json", null, 0), 403, "SSLHandshakeException");
        app.exec("Http", "acceptAllCerts", true);
        assertEquals("success", part(request(url(otherServer, "/JNAP/"), "GET", "application/json", null, 0), 1));
    }

    @Test
    public void sslPinningTrustsOnlyTheCertificatesInAssets() throws Exception {
        routerServer = httpsServer("router.p12");
        otherServer = httpsServer("other.p12");
        // With pinning on, only a server whose certificate the app holds in its assets connects:
        // router.p12 passes and other.p12 is refused.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Http", "enableSSLPinning", true).await().getStatus());
        assertEquals("success", part(request(url(routerServer, "/JNAP/"), "GET", "application/json", null, 0), 1));
        assertError(request(url(otherServer, "/JNAP/"), "GET", "application/json", null, 0), 403, "SSLHandshakeException");
    }
}
