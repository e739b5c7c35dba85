// Stands in for the DataDroid request library (customised fork): one HTTP call over
// HttpURLConnection. A status outside 2xx or an I/O failure is a ConnectionException.
package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetworkConnection {

    public enum Method {
        GET, POST
    }

    public static final class ConnectionResult {
        public String body;
        /** Header names match in any case, e.g. "Set-Cookie". */
        public Map<String, List<String>> headerMap;
    }

    private final String mUrl;
    private Method mMethod = Method.GET;
    private HashMap<String, String> mHeaders;
    private String mPostBody;
    private HttpEntity mPostEntity;

    public NetworkConnection(Context context, String url) {
        mUrl = url;
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public void setHeaderList(HashMap<String, String> headers) {
        mHeaders = headers;
    }

    /** A form-urlencoded body. */
    public void setPostObject(String body, Method method) {
        mPostBody = body;
        mMethod = method;
    }

    /** An HttpEntity, POSTed with its own content type. */
    public void setPostObject(Object entity) {
        mPostEntity = (HttpEntity) entity;
        mMethod = Method.POST;
    }

    public ConnectionResult execute() throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod.name());
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (mPostEntity != null || mPostBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mPostEntity == null
                        ? "application/x-www-form-urlencoded" : mPostEntity.getContentType().getValue());
                OutputStream out = connection.getOutputStream();
                if (mPostEntity != null) {
                    mPostEntity.writeTo(out);
                } else {
                    out.write(mPostBody.getBytes("UTF-8"));
                }
                out.close();
            }
            int status = connection.getResponseCode();
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status / 100 != 2) {
                throw new ConnectionException("HTTP " + status, status);
            }
            ConnectionResult result = new ConnectionResult();
            result.body = body;
            result.headerMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null name.
                if (header.getKey() != null) result.headerMap.put(header.getKey(), header.getValue());
            }
            return result;
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
