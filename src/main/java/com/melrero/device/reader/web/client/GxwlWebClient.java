/*
 * Sends JSON-serialized objects by HTTP POST and downloads files, using two client stacks: the
 * shared default AsyncHttpClient, whose SSL middleware the constructor configures, and an Apache
 * HttpClient built fresh per call by createHttpClient. Async posts report through a callback; the
 * blocking wrappers pass a per-call array that the callback fills under its own lock and notifies,
 * while the caller waits on the same array. Jackson turns the data object into the request body in
 * every post method. Most failures are printed or swallowed and come back as false, "" or -1
 * rather than as exceptions.
 */
package com.melrero.device.reader.web.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.channelguard.HTTPSTrustManager;
import com.melrero.device.reader.utils.RegexUtils;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.StringBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GxwlWebClient {

    private static GxwlWebClient instance = null;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static GxwlWebClient getInstance() {
        if(instance==null){
            synchronized (GxwlWebClient.class){
                if(instance==null) {
                    instance = new GxwlWebClient();
                }
            }
        }
        return instance;
    }

    /**
     * Configures the process-wide default AsyncHttpClient, so it affects every later
     * getDefaultInstance() caller, not just this object; if any step throws, the exception is
     * swallowed and the middleware keeps whatever settings were already applied.
     */
    public GxwlWebClient() {

        try {
            AsyncHttpClient ahc = AsyncHttpClient.getDefaultInstance();
            // Stays null if the "TLS" lookup fails, and that null is then handed to setSSLContext
            // below.
            SSLContext sslContext = null;
            TrustManager[] xtmArray = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                xtmArray = new TrustManager[]{
                        new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                            public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                            public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                        }
                };
                try {
                    sslContext.init(null, xtmArray, null);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            ahc.getSSLSocketMiddleware().setSSLContext(sslContext);
            ahc.getSSLSocketMiddleware().setTrustManagers(xtmArray);
            ahc.getSSLSocketMiddleware().setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            });

        }catch (Exception e){

        }
    }

    /**
     * Returns true only if a 200 arrives within timeout ms. Checking the flag under the lock
     * before waiting covers a callback that finishes first, whose notify would otherwise be lost.
     * Example: timeout 5000 and the server answers 500, so the callback only prints the code,
     * nobody notifies, and the method returns false after about 5 s.
     */
    public boolean postJsonAsyncWait(String url, Object data, int timeout) {
        // each call waits on its own flag, set by its own request's 200 answer (even before the wait)
        final boolean[] postAsyncWait = {false};
        try {
            postJsonAsync(url, data, timeout, postAsyncWait);
            synchronized (postAsyncWait) {
                if (!postAsyncWait[0]) {
                    postAsyncWait.wait(timeout);
                }
            }
        }catch (Exception e){

        }

        return postAsyncWait[0];
    }

    /**
     * Fire-and-forget: the throwaway flag is set by the callback but never read.
     */
    public void postJsonAsync(String url, Object data, int timeout) {
        postJsonAsync(url, data, timeout, new boolean[1]);
    }

    /**
     * Returns silently without sending when data is null or RegexUtils.isUrl rejects the URL; a
     * serialization error is swallowed, so nothing is sent either.
     */
    private void postJsonAsync(String url, Object data, int timeout, final boolean[] postAsyncWait) {
        if(url==null || ""==url || data==null || !RegexUtils.isUrl(url)){
            return;
        }

        try {
            ObjectMapper mapperData = new ObjectMapper();
            String argsValue = mapperData.writeValueAsString(data);
            AsyncHttpPost post = new AsyncHttpPost(url);
            post.setTimeout(timeout);
            post.addHeader("Content-Type","application/json");
            StringBody body = new StringBody(argsValue);
            post.setBody(body);
            // The callback runs on the async client's thread and touches the shared flag only on a
            // 200, always inside the flag's monitor, so the waiting thread sees the write.
            AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                    if (e != null) {
                        e.printStackTrace();
                    }else if(200==source.code()){
                        synchronized (postAsyncWait) {
                            postAsyncWait[0] = true;
                            postAsyncWait.notify();
                        }
                        System.out.println("Server says: " + result);
                    }else{
                        System.out.println("http server error code[" + source.code() + "]");
                    }
                }
            });
        }catch (Exception e){
        }
    }

    /**
     * Blocks for up to timeout ms and returns the body of a 200 response, or "" on error, non-200,
     * bad input or timeout. Null marks "no answer yet" so that a 200 with an empty body still ends
     * the wait: the callback stores "", the check below sees a non-null value, and "" is returned
     * at once instead of after the full timeout.
     */
    public String postJsonSync(String url, Object data, int timeout) {
        String rt = "";
        // each call's own result, null until its request's 200 answer stores it
        final String[] postJsonRt = {null};
        if(url==null || ""==url || data==null || !RegexUtils.isUrl(url)){
            return rt;
        }

        try {
            ObjectMapper mapperData = new ObjectMapper();
            String argsValue = mapperData.writeValueAsString(data);
            AsyncHttpPost post = new AsyncHttpPost(url);
            post.setTimeout(timeout);
            post.addHeader("Content-Type","application/json");
            StringBody body = new StringBody(argsValue);
            post.setBody(body);
            AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                    if (e != null) {
                        e.printStackTrace();
                    }else if(200==source.code()){
                        synchronized (postJsonRt) {
                            // store the result before waking the waiting caller
                            postJsonRt[0] = result;
                            postJsonRt.notify();
                        }
                    }else{
                        System.out.println("http server error code[" + source.code() + "]");
                    }
                }
            });
            synchronized (postJsonRt) {
                if (postJsonRt[0] == null) {
                    postJsonRt.wait(timeout);
                }
                // Read under the lock so a result stored by the callback is seen; null becomes "".
                rt = postJsonRt[0] == null ? "" : postJsonRt[0];
            }
        }catch (Exception e){

        }

        return rt;
    }

    /**
     * Blocking Apache variant: true only when the status is 200 and the response carries an
     * entity, whose body is read in full and printed; a 200 without an entity, any other status,
     * or an IOException gives false.
     */
    public boolean postJsonSyncOld(String url, Object data, int timeout){
        HttpPost mHttpPost = new HttpPost(url);
        mHttpPost.addHeader("Connection","Keep-Alive");
        mHttpPost.addHeader("Content-Type","application/json");
        mHttpPost.addHeader("User-Agent","readerclient");

        try {
            HttpClient mHttpClient = createHttpClient(timeout);
            ObjectMapper mapperData = new ObjectMapper();
            String argsValue = mapperData.writeValueAsString(data);
            mHttpPost.setEntity(new StringEntity(argsValue, "UTF-8"));
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
            HttpEntity mHttpEntity = mHttpResponse.getEntity();
            int code = mHttpResponse.getStatusLine().getStatusCode();

            if (mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                String response = converStreamToString(mInputStream);
                mInputStream.close();
                if(code == 200) {
                    System.out.println("http server says: "+response);
                    return true;
                }else{
                    System.out.println("http server error code["+code+"]");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as postJsonSyncOld but returns the body text, with every line ending in "\n"
     * because of converStreamToString; an empty 200 body and a failure both come back as "".
     */
    public String postJsonSyncRtJson(String url, Object data, int timeout){
        HttpPost mHttpPost = new HttpPost(url);
        mHttpPost.addHeader("Connection","Keep-Alive");
        mHttpPost.addHeader("Content-Type","application/json");
        mHttpPost.addHeader("User-Agent","readerclient");

        try {
            HttpClient mHttpClient = createHttpClient(timeout);
            ObjectMapper mapperData = new ObjectMapper();
            String argsValue = mapperData.writeValueAsString(data);
            mHttpPost.setEntity(new StringEntity(argsValue, "UTF-8"));
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
            HttpEntity mHttpEntity = mHttpResponse.getEntity();
            int code = mHttpResponse.getStatusLine().getStatusCode();

            if (mHttpEntity != null) {
                InputStream mInputStream = mHttpEntity.getContent();
                String response = converStreamToString(mInputStream);
                mInputStream.close();
                if(code == 200) {
                    System.out.println("http server says: "+response);
                    return response;
                }else{
                    System.out.println("http server error code["+code+"]");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns 0 on success and -1 on a non-200 status or any exception, with a fixed 120000 ms
     * connect and read timeout.
     */
    public int download(String url, String filepath){
        int rt=0;
        try {
            HttpClient client = createHttpClient(120000);
            // execute the request
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = client.execute(httpget);
            if (response.getStatusLine().getStatusCode() != 200) {
                return -1;
            }
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            File file = new File(filepath);
            // Creates any missing parent directories; a bare file name has no parent, so
            // getParentFile() returns null and the resulting exception is caught and returned as
            // -1.
            file.getParentFile().mkdirs();
            FileOutputStream fileOut = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int ch = 0;
            // Writes only the ch bytes that each read filled, so a 300-byte final chunk does not
            // carry stale bytes left in the 1024-byte buffer.
            while ((ch = is.read(buffer)) != -1) {
                fileOut.write(buffer,0,ch);
            }
            is.close();
            fileOut.flush();
            fileOut.close();

        }catch (Exception e){
            e.printStackTrace();
            rt=-1;
        }

        return rt;
    }

    /**
     * Builds a new client on every call, using timeout for both the connection timeout and the
     * socket read timeout.
     */
    private HttpClient createHttpClient(int timeout) {
        HTTPSTrustManager.allowAllSSL();

        HttpParams mDefaultHttpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(mDefaultHttpParams, timeout);
        HttpConnectionParams.setSoTimeout(mDefaultHttpParams, timeout);

        HttpConnectionParams.setTcpNoDelay(mDefaultHttpParams, true);
        HttpProtocolParams.setVersion(mDefaultHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mDefaultHttpParams, "UTF-8");

        // Makes the client send "Expect: 100-continue" and wait for the server's go-ahead before
        // it sends the body.
        HttpProtocolParams.setUseExpectContinue(mDefaultHttpParams, true);

        HttpClient mHttpClient = new DefaultHttpClient(mDefaultHttpParams);
        return mHttpClient;
    }


    /**
     * Reads line by line and appends "\n" to each line, so "a\r\nb" comes back as "a\nb\n";
     * without a charset argument, InputStreamReader decodes with the platform default.
     */
    private String converStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        String response = sb.toString();
        return response;

    }

}
