/*
 * Fetches pages with HTTP GET through the Apache client and turns responses into text, bytes or
 * header values. getHtml creates a client with 10-second timeouts, sends the request built by
 * createRequest, reads the body with parseTextResponse, and shuts the client down afterwards.
 * Callers that manage their own client can call createClient, createRequest and the parse methods
 * directly. The parse methods return null unless the status is 200, and each one logs and rethrows
 * I/O errors.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout, so either a
     * connect or a wait for data gives up after 10 seconds.
     */
    private static final int HTTP_TIMEOUT = 10000;
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_AUTH = "WWW-Authenticate";

    public static DefaultHttpClient createClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
        return httpClient;
    }

    /**
     * HttpGet rejects a malformed URL with IllegalArgumentException; it is rethrown as
     * IOException, so callers see one checked exception type.
     */
    public static HttpUriRequest createRequest(String url, String userAgent) throws IOException {
        HttpUriRequest httpRequest = null;
        try {
            httpRequest = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            Log.e(HttpUtils.class.getName(), e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        // With null, no User-Agent header is set on the request.
        if (userAgent != null) {
            httpRequest.setHeader(HEADER_USER_AGENT, userAgent);
        }
        return httpRequest;
    }

    public static String getHtml(String url) throws IOException {
        return getHtml(url, null);
    }

    /**
     * Each call creates a new client and shuts down its connection manager in finally, so no
     * connection is reused between calls. A non-200 reply gives null, not an exception.
     */
    public static String getHtml(String url, String userAgent) throws IOException {
        HttpClient httpClient = createClient();
        HttpUriRequest httpRequest = createRequest(url, userAgent);

        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            return parseTextResponse(httpResponse);
        } catch (ClientProtocolException e) {
            Log.e(HttpUtils.class.getName(), e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            Log.e(HttpUtils.class.getName(), e.getMessage(), e);
            throw e;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    public static String parseTextResponse(HttpResponse httpResponse) throws IOException {
        String html = null;
        // Returns null for a null response or any status other than 200, for example 404 or 302,
        // without reading the body.
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // pick up html source code
            HttpEntity httpEntity = httpResponse.getEntity();
            try {
                html = EntityUtils.toString(httpEntity);
            } catch (ParseException e) {
                Log.e(HttpUtils.class.getName(), e.getMessage(), e);
                throw e;
            } catch (IOException e) {
                Log.e(HttpUtils.class.getName(), e.getMessage(), e);
                throw e;
            } finally {
                // consumeContent runs whether reading succeeded or failed. Its own IOException is
                // rethrown from finally, and in that case it replaces any exception from toString.
                try {
                    httpEntity.consumeContent();
                } catch (IOException e) {
                    Log.e(HttpUtils.class.getName(), e.getMessage(), e);
                    throw e;
                }
            }
        }
        return html;
    }

    public static byte[] parseByteResponse(HttpResponse httpResponse) throws IOException {
        byte[] html = null;
        // Same status rule as parseTextResponse, but the body is kept as raw bytes.
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // pick up the response body
            HttpEntity httpEntity = httpResponse.getEntity();
            try {
                html = EntityUtils.toByteArray(httpEntity);
            } catch (ParseException e) {
                Log.e(HttpUtils.class.getName(), e.getMessage(), e);
                throw e;
            } catch (IOException e) {
                Log.e(HttpUtils.class.getName(), e.getMessage(), e);
                throw e;
            } finally {
                try {
                    httpEntity.consumeContent();
                } catch (IOException e) {
                    Log.e(HttpUtils.class.getName(), e.getMessage(), e);
                    throw e;
                }
            }
        } else if (httpResponse != null) {
            // Releases the connection, so the same client can make the next request.
            EntityUtils.consume(httpResponse.getEntity());
        }
        return html;
    }

    public static String getContentType(HttpResponse httpResponse) {
        String contentType = null;
        // If the header appears more than once, the last one is used; returns null if the header
        // is absent.
        Header header = httpResponse.getLastHeader(HEADER_CONTENT_TYPE);
        if (header != null) {
            contentType = header.getValue();
        }
        return contentType;
    }

    /**
     * Takes the text between the first and last double quote; for example, 'Basic realm="Admin
     * Area"' gives "Admin Area", and a value with no quote gives null.
     */
    public static String getRealm(HttpResponse httpResponse) {
        String realm = null;
        Header header = httpResponse.getLastHeader(HEADER_AUTH);
        if (header != null) {
            String val = header.getValue();
            if (val != null && val.indexOf("\"") != -1) {
                realm = val.substring(val.indexOf("\"") + 1, val.lastIndexOf("\""));
            }
        }
        return realm;
    }

}
