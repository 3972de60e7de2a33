/*
 * Static entry point for network calls: it builds Apache HttpClient GET, POST and DELETE requests,
 * appends the account token string and parameters, and queues them on JsonTaskPool, whose tasks
 * run on the single shared client from getThreadSafeClient. Calls to UrlConstants.host pass
 * checkResult true, so success means "result" is "ok", while Instagram calls pass false and are
 * judged by the meta code. Image requests take a separate path: memory cache here, then
 * FileCachePool. The pool reports finished requests back through onSuccess and onError, where a
 * 401 starts a relogin.
 */
package com.sydaro.connect;

import android.graphics.Bitmap;
import android.util.Log;

import com.sydaro.app.MobbApp;
import com.sydaro.cache.DefaultImageStorage;
import com.sydaro.cache.ImageMemoryCache;
import com.dorvotia.instagram.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Request {

    static final String ENCODING = "UTF-8";
    static DefaultHttpClient httpclient = null;
    /**
     * Read by FileCacheTask; when false, images missing from both caches are not downloaded.
     */
    private static boolean loadImages = true;

    public static void postInstallResource(String campaign, HashMap<String, Object> params, RequestCallback callback) {
        // Tracker counts are judged by the same "result" rule as backend calls.
        HttpPost postRequest = createPostRequest("http://c.tracker.example/icounter/" + campaign, params);
        JsonTaskPool.getInstance().addTask(postRequest, callback, true);
    }

    /**
     * Fetch image from url. If it is in the cache then also checked cache.
     *
     * @param resourcePath Image url
     * @param callback     callback for response
     */
    public static void getBinaryResource(String resourcePath, RequestCallback callback) {
        getBinaryResource(resourcePath, callback, null);
    }

    /**
     * @param resourcePath  Image url
     * @param callback      Callback for response
     * @param updateListener Listener passed on to the image loading task
     */
    public static void getBinaryResource(String resourcePath, RequestCallback callback, SimpleListener updateListener) {
        try {
            // A null path is reported at once with an empty MobbError and nothing is queued.
            if (resourcePath == null) {
                callback.onError(new MobbError());
                return;
            }

            Bitmap bitmap = ImageMemoryCache.getInstance().getBitmapFromMemCache(resourcePath);

            if (bitmap != null) {
                Response response = new Response(bitmap, resourcePath, false);
                callback.onSuccess(response);
            } else {
                // On a memory-cache miss the callback is called twice: first with the loading
                // placeholder, marked by the true flag, and later with the cached or downloaded
                // image or an error.
                Response response = new Response(DefaultImageStorage.getDefaultImage(DefaultImageStorage.LOADING_THUMB), resourcePath, true);
                callback.onSuccess(response);
                FileCachePool.addTask(resourcePath, callback, updateListener);
            }
        } catch (Exception e) {
            // Exceptions, including ones thrown by the callback, are logged here and not passed to
            // the caller.
            Log.e(MobbApp.getAppName()+"/Request", e.toString());
        }
    }

    /**
     * Get Mobb resource with defined path and params
     *
     * @param resourcePath resource address
     * @param params       Get parameters
     * @param callback     response callback
     */
    public static void getResource(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {
        // Defaults to checkResult true, the rule for the backend's "result" field.
        getResource(resourcePath, params, true, callback);
    }

    public static void getResource(String resourcePath, HashMap<String, Object> params, boolean checkResult, RequestCallback callback) {
        // The host is prefixed first; the token string and parameters are then appended by
        // createGetRequest.
        HttpGet httpget = createGetRequest(UrlConstants.host + resourcePath, params);
        JsonTaskPool.getInstance().addTask(httpget, callback, checkResult);
    }

    /**
     * Get Instagram resource with defined path and params
     *
     * @param resourcePath resource address
     * @param params       Get parameters
     * @param callback     response callback
     */
    public static void getInstResource(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {

        // False because the access_token query below already opens the query string with ?, so
        // every parameter is joined with &; for example {count: 5} gives
        // ...?access_token=T&count=5.
        String paramString = getParameterString(params, false);

        String url = UrlConstants.instagramHost + resourcePath + "?access_token=" + MobbApp.getAccount().getInstagramAccessToken() + paramString;

        HttpGet httpget = new HttpGet(url);
        JsonTaskPool.getInstance().addTask(httpget, callback, false);
    }

    /**
     * Post Mobb resource with defined path and params
     *
     * @param resourcePath resource address
     * @param params       post parameters
     * @param callback     response callback
     */
    public static void postResource(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {
        HttpPost postRequest = createPostRequest(UrlConstants.host + resourcePath, params);
        JsonTaskPool.getInstance().addTask(postRequest, callback, true);
    }

    /**
     * Post Mobb resource with defined path and params, secure connection will be used
     *
     * @param resourcePath resource address
     * @param params       post parameters
     * @param callback     response callback
     */
    public static void postResourceSecured(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {
        HttpPost postRequest = createPostRequest(UrlConstants.host.replace("http", "https") + resourcePath, params);
        JsonTaskPool.getInstance().addTask(postRequest, callback, true);
    }

    /**
     * Post Instagram resource with defined path and params
     *
     * @param resourcePath resource address
     * @param params       post parameters
     * @param callback     response callback
     */
    public static void postInstResource(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {
        String url = UrlConstants.instagramHost + resourcePath;
        // The token is put into the caller's own map, so that map holds access_token after this
        // returns.
        params.put("access_token", MobbApp.getAccount().getInstagramAccessToken());
        HttpPost postRequest = createPostRequest(url, params);
        JsonTaskPool.getInstance().addTask(postRequest, callback, false);
    }

    /**
     * Delete Mobb resource with defined path and params
     *
     * @param resourcePath resource address
     * @param params       delete parameters
     * @param callback     response callback
     */
    public static void deleteResource(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {
        HttpDelete deleteRequest = createDeleteRequest(UrlConstants.host + resourcePath, params);
        JsonTaskPool.getInstance().addTask(deleteRequest, callback, true);
    }

    /**
     * Delete Instagram resource with defined path and params
     *
     * @param resourcePath resource address
     * @param params       delete parameters
     * @param callback     response callback
     */
    public static void deleteInstResource(String resourcePath, HashMap<String, Object> params, RequestCallback callback) {
        String paramString = getParameterString(params, false);

        String url = UrlConstants.instagramHost + resourcePath + "?access_token=" + MobbApp.getAccount().getInstagramAccessToken() + paramString;

        // Parameters are already in the URL, so none are passed here and createDeleteRequest only
        // adds the token string when it is enabled.
        HttpDelete deleteRequest = createDeleteRequest(url, null);
        JsonTaskPool.getInstance().addTask(deleteRequest, callback, false);
    }

    /**
     * Codes string UTF-8 mode
     * @param data string for encoding
     * @return encoded string
     */
    protected static String UTF8ForString(String data) {
        // Returns a string decoded from the data's UTF-8 bytes; on UnsupportedEncodingException
        // the input itself is returned.
        String result = data;
        try {
            byte[] bytes = data.getBytes(ENCODING);
            result = new String(bytes, ENCODING);
        } catch (UnsupportedEncodingException e) {
            Log.e("UTF-8 encoding", e.getMessage());
        }
        return result;
    }

    /**
     * Create POST request with defined path and params
     */
    protected static HttpPost createPostRequest(String path, HashMap<String, Object> requestParameters) {
        // The token string goes on the URL, while the parameters go into the form body.
        if (MobbApp.isUseTokenString()) {
            path += MobbApp.getAccount().getTokenString();
        }

        HttpPost postRequest = new HttpPost(path);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        if (requestParameters != null) {
            for (String key : requestParameters.keySet()) {
                // Each value becomes text through String.valueOf, so a null value is sent as the
                // string "null".
                nameValuePairs.add(new BasicNameValuePair(key, UTF8ForString(String.valueOf(requestParameters.get(key)))));
            }
        }

        UrlEncodedFormEntity entity = null;
        try {
            // The body is form-encoded as UTF-8; if that fails the request is returned without a
            // body.
            entity = new UrlEncodedFormEntity(nameValuePairs, ENCODING);
            postRequest.setEntity(entity);

        } catch (UnsupportedEncodingException e) {
            Log.e("createPostRequest", e.getMessage());
        }

        return postRequest;
    }

    /**
     * Create GET request with defined path and params
     */
    protected static HttpGet createGetRequest(String path, HashMap<String, Object> requestParameters) {

        if (MobbApp.isUseTokenString()) {

            path += MobbApp.getAccount().getTokenString();

        }

        if (requestParameters != null) {

            // With the token string appended, parameters start with & instead of ?: {a:1} gives
            // path&a=1 with a token and path?a=1 without.
            path += getParameterString(requestParameters, !MobbApp.isUseTokenString());

        }

        HttpGet getRequest = new HttpGet(path);

        return getRequest;

    }
    /**
     * Create Delete request with defined path and params
     */
    protected static HttpDelete createDeleteRequest(String path, HashMap<String, Object> requestParameters) {

        if (MobbApp.isUseTokenString()) {

            path += MobbApp.getAccount().getTokenString();

        }

        if (requestParameters != null) {

            // Same parameter rule as createGetRequest.
            path += getParameterString(requestParameters, !MobbApp.isUseTokenString());

        }

        HttpDelete deleteRequest = new HttpDelete(path);

        return deleteRequest;

    }

    /**
     * Builds a URL-encoded query fragment in HashMap iteration order, which need not match
     * insertion order. Only the first pair gets ?, and only when needsQm is true; every other pair
     * gets &. For example {a:1, b:"x y"} with needsQm gives ?a=1&b=x+y, or the same pairs with b
     * first, and without needsQm &a=1&b=x+y. An empty map gives an empty string.
     */
    private static String getParameterString(HashMap<String, Object> requestParameters, boolean needsQm) {
        String paramString = "";
        try {
            int i = 0;
            for (String key : requestParameters.keySet()) {

                if (i == 0 && needsQm) {

                    paramString += "?" + URLEncoder.encode(key, ENCODING) + "=" + URLEncoder.encode(String.valueOf(requestParameters.get(key)), ENCODING);

                } else {

                    paramString += "&" + URLEncoder.encode(key, ENCODING) + "=" + URLEncoder.encode(String.valueOf(requestParameters.get(key)), ENCODING);

                }

                i++;


            }

        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return paramString;
    }

    /**
     * Clear httpclient object. This deletes all cookies of previous sessions.
     */
    public static void clearCookie() {
        // Dropping the client discards its cookie store; the next getThreadSafeClient call builds
        // a fresh one.
        httpclient = null;
    }

    /**
     * Return httpclient object
     */
    public static DefaultHttpClient getThreadSafeClient() {

        // Built lazily on first use, then shared by JSONRequestTask runs on all pool threads until
        // clearCookie drops it.
        if (httpclient == null) {

            SSLContext sslContext = null;

            try {
                sslContext = createSslContext();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }

            MobSSLSocketFactory sf = new MobSSLSocketFactory(sslContext, new BrowserCompatHostnameVerifier());
            httpclient = createHttpClient(sf);
        }
        return httpclient;
    }

    public static boolean isLoadImages() {
        return loadImages;
    }

    public static void setLoadImages(boolean loadImages) {
        Request.loadImages = loadImages;
    }

    public static void onSuccess(Response response) {

    }

    private static final String TRUSTSTORE_PASSWORD = "secret";


    /**
     * Called by JsonTaskPool for failed JSON requests before the caller's callback; a 401 code
     * starts a relogin.
     */
    public static void onError(MobbError error) {
        if (error.getErrorCode() == 401) {
            //relogin on unauthorized response
            MobbApp.relogin();
        }
    }

    private static DefaultHttpClient createHttpClient(SocketFactory SSLFactory) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(params, org.apache.http.protocol.HTTP.ISO_8859_1);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Plain http uses port 80, and https uses port 443 with the given factory, or the
        // library's default SSL factory when none is passed.
        SocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        if (SSLFactory != null) {
            socketFactory = SSLFactory;
        }

        schemeRegistry.register(new Scheme("https", socketFactory, 443));
        // The thread-safe connection manager lets pool threads use this one client at the same
        // time.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(cm, params);
    }

    private static SSLContext createSslContext() throws GeneralSecurityException {
        // Loading failures arrive as RuntimeException, which is not a GeneralSecurityException and
        // so escapes getThreadSafeClient.
        KeyStore keystore = loadTrustStore();

        MobTrustManager trustManager = new MobTrustManager(keystore);

        TrustManager[] trustManagers = {trustManager};

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and the default random
        // source is used.
        sslContext.init(null, trustManagers, null);

        return sslContext;
    }

    private static KeyStore loadTrustStore() {

        try {

            // The trust store is a BKS key store read from a raw resource and unlocked with
            // TRUSTSTORE_PASSWORD; the stream is closed even when loading fails.
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            InputStream in = MobbApp.getContext().getResources().openRawResource(R.raw.mytruststore);

            try {
                localTrustStore.load(in, TRUSTSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }

            return localTrustStore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
