/*
 * Stand-in for the http-request library (com.github.kevinsawicki.http.HttpRequest): the version that
 * Maven Central serves lacks pinToCerts() and addCert(InputStream), which com.dravonor.jnap calls.
 * A small HTTP client over java.net.HttpURLConnection, written for those callers, with only the
 * members they use. The request is sent when its response is first asked for.
 */
package com.github.kevinsawicki.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequest {

    /** Opens the connection of each request. */
    public interface ConnectionFactory {
        HttpURLConnection create(URL url) throws IOException;

        HttpURLConnection create(URL url, Proxy proxy) throws IOException;

        ConnectionFactory DEFAULT = new ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) url.openConnection();
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        };
    }

    /** Unchecked wrapper of the IOException that a request met. */
    public static class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause);
        }

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    private static final String BOUNDARY = "00content0boundary00";
    private static ConnectionFactory connectionFactory = ConnectionFactory.DEFAULT;
    private static final List<Certificate> PINNED_CERTS = new ArrayList<Certificate>();

    private final URL url;
    private final String method;
    private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    private int connectTimeout;
    private int readTimeout;
    private SSLSocketFactory socketFactory;
    private HostnameVerifier hostnameVerifier;
    private byte[] body;
    private ByteArrayOutputStream multipart;
    private HttpURLConnection connection;

    public static void setConnectionFactory(ConnectionFactory factory) {
        connectionFactory = factory != null ? factory : ConnectionFactory.DEFAULT;
    }

    /** Adds a certificate that pinToCerts trusts. */
    public static void addCert(InputStream certificate) throws GeneralSecurityException, IOException {
        try {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
            synchronized (PINNED_CERTS) {
                PINNED_CERTS.add(cert);
            }
        } finally {
            certificate.close();
        }
    }

    public static HttpRequest get(CharSequence url) {
        return new HttpRequest(url, "GET");
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, "POST");
    }

    public static HttpRequest put(CharSequence url) {
        return new HttpRequest(url, "PUT");
    }

    public static HttpRequest delete(CharSequence url) {
        return new HttpRequest(url, "DELETE");
    }

    public HttpRequest(CharSequence url, String method) {
        try {
            this.url = new URL(url.toString());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        this.method = method;
    }

    public HttpRequest trustAllCerts() {
        socketFactory = sslSocketFactory(new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }});
        return this;
    }

    public HttpRequest trustAllHosts() {
        hostnameVerifier = (hostname, session) -> true;
        return this;
    }

    /** From now on only the certificates given to addCert are trusted. */
    public HttpRequest pinToCerts() {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            synchronized (PINNED_CERTS) {
                for (int i = 0; i < PINNED_CERTS.size(); i++) {
                    store.setCertificateEntry("pinned" + i, PINNED_CERTS.get(i));
                }
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            socketFactory = sslSocketFactory(trust.getTrustManagers());
        } catch (GeneralSecurityException | IOException e) {
            throw new HttpRequestException(new IOException(e));
        }
        return this;
    }

    private static SSLSocketFactory sslSocketFactory(TrustManager[] trustManagers) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new HttpRequestException(new IOException(e));
        }
    }

    public HttpRequest connectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpRequest readTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    public HttpRequest header(String name, String value) {
        // Headers are only stored here and applied when the request is sent, unlike the library,
        // whose header() sets them on the connection at once.
        requestHeaders.put(name, value);
        return this;
    }

    public HttpRequest headers(Map<String, String> headers) {
        requestHeaders.putAll(headers);
        return this;
    }

    public HttpRequest acceptCharset(String charset) {
        return header("Accept-Charset", charset);
    }

    public HttpRequest send(String content) {
        // Each call replaces the body, and a multipart body built by part() is sent instead of it;
        // the library writes each send() to the open output stream, so several calls append.
        body = content.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /** Adds the file as a part of a multipart/form-data body. */
    public HttpRequest part(String name, String filename, String contentType, File part) {
        try {
            if (multipart == null) {
                multipart = new ByteArrayOutputStream();
                header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            }
            String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
                    + "\"; filename=\"" + filename + "\"\r\nContent-Type: " + contentType + "\r\n\r\n";
            multipart.write(head.getBytes(StandardCharsets.UTF_8));
            multipart.write(Files.readAllBytes(part.toPath()));
            multipart.write("\r\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    public URL url() {
        return url;
    }

    /** Sends the request once and keeps its connection for the response. */
    private HttpURLConnection response() {
        if (connection != null) {
            return connection;
        }
        try {
            HttpURLConnection c = connectionFactory.create(url);
            if (c == null) {
                throw new IOException("No connection to " + url);
            }
            c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            if (c instanceof HttpsURLConnection) {
                if (socketFactory != null) {
                    ((HttpsURLConnection) c).setSSLSocketFactory(socketFactory);
                }
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) c).setHostnameVerifier(hostnameVerifier);
                }
            }
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] content = body;
            if (multipart != null) {
                multipart.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                content = multipart.toByteArray();
            }
            if (content != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(content.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(content);
                }
            }
            c.getResponseCode();
            connection = c;
            return c;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public int code() {
        try {
            return response().getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public boolean noContent() {
        return code() == HttpURLConnection.HTTP_NO_CONTENT;
    }

    public Map<String, List<String>> headers() {
        return response().getHeaderFields();
    }

    /** The response body, the error body for a 4xx or 5xx code. */
    public String body(String charset) {
        try {
            HttpURLConnection c = response();
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) {
                // A missing error stream gives an empty string in this stub, while the library
                // falls back to the input stream in that case.
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                stream.transferTo(out);
            }
            // A null charset throws NullPointerException here and an empty one an
            // HttpRequestException, while the library uses UTF-8 for both.
            return out.toString(charset);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }
}
