/*
 * Performs one HTTP request on the thread that runs it and hands the outcome to the main thread.
 * openConnection follows 302 redirects by hand, writes a JSON body for POST and rejects codes of
 * 400 and up; run() then reads the body, strips transport gzip, decrypts when CT-Encrypt is set
 * and unpacks an inner gzip layer flagged by CT-Content-Encoding. One params map carries the
 * listener plus the data or the error text to ResultDispatcher through a Message.
 */
package com.calvanor.null_.utils;

import android.os.Message;
import android.text.TextUtils;

import com.calvanor.null_.config.Const;
import com.calvanor.null_.utils.crypto.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class HttpRunnable implements Runnable {
    private final int maxRedirects = 10;
    private String url = null;
    /**
     * Key callback holds the listener from construction; run() later adds data or error for
     * ResultDispatcher to read.
     */
    private HashMap<String, Object> params;
    private HttpMethod method = HttpMethod.GET;
    private String postBody;

    public HttpRunnable(String url, HttpRequester.Listener listener) {
        this.url = url;
        this.params = new HashMap();
        this.params.put("callback", listener);
    }

    public HttpRunnable(String url, HttpRequester.Listener listener, HttpMethod httpMethod, String postBody) {
        this(url, listener);
        this.method = httpMethod;
        this.postBody = postBody;
    }

    /**
     * message.what tells ResultDispatcher the outcome: 0 success, 1 HTTP status of 400 or more, 2
     * any other exception, 3 too many redirects.
     */
    public final void run() {
        Message message = new Message();
        HttpURLConnection connection = null;

        try {
            connection = this.openConnection(this.url, this.method);
            InputStream is = connection.getInputStream();
            // Transport gzip is removed first so that decryption works on the decoded response
            // bytes.
            if ("gzip".equals(connection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }

            byte[] data = readStream(is);
            is.close();
            // A non-empty CT-Encrypt value goes to the decryptor with the shared password; a null
            // result becomes an exception so it takes the what = 2 path.
            String pass = connection.getHeaderField("CT-Encrypt");
            if (!TextUtils.isEmpty(pass)) {
                data = Decryptor.decrypt(data, Const.commonPwd, pass);
                if (data == null) {
                    throw new NullPointerException("decryptByType result is null");
                }
            }

            // An inner gzip layer can sit inside the decrypted payload and is flagged by its own
            // header.
            if ("gzip".equals(connection.getHeaderField("CT-Content-Encoding"))) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                is = new GZIPInputStream(bais);
                data = readStream(is);
                is.close();
            }

            message.what = 0;
            this.params.put("data", data);
            message.obj = this.params;
        } catch (RequestErrorException e) {
            e.printStackTrace();
            message.what = 1;
            this.params.put("error", e.getMessage());
            message.obj = this.params;
        } catch (TooManyRedirectsException e) {
            e.printStackTrace();
            message.what = 3;
            message.obj = this.params;
            this.params.put("error", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            message.what = 2;
            this.params.put("error", e.getMessage());
            message.obj = this.params;
        } finally {
            // 将结果发送到主线程
            HttpRequester.mainHandler.post(new ResultDispatcher(message));
            // The post sits in finally so the listener hears back on success and on each caught
            // exception; the response bytes are already in memory, so disconnecting afterwards
            // loses nothing.
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Builds a fresh connection for each hop; a 302 loops to its Location header, and any other
     * code below 400 returns the still-open connection to run().
     */
    private HttpURLConnection openConnection(String urlInput, HttpMethod method) throws RequestErrorException, TooManyRedirectsException, IOException {
        int redirects = 0;

        while (true) {
            URL url = new URL(urlInput);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                YeLog.i("HttpRunnable", "handleConnection: https url connection");
                SSLSocketFactory sslSocketFactory = SslUtils.createSocketFactory();
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);

                HostnameVerifier hostnameVerifier = SslUtils.getHostnameVerifier();
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
                }
            }


            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept-Encoding", "gzip");
             connection.setRequestProperty("CT-Accept-Encoding", "gzip");
            connection.setRequestMethod(method.toString());
            connection.setDoInput(true);
            // Redirects are handled in the loop below, so each hop is counted and a POST body is
            // written again to the new URL.
            connection.setInstanceFollowRedirects(false);
            if (method == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-type", "application/json");
                OutputStream os = connection.getOutputStream();
                // The body is encoded with the platform default charset and copied in 2 KB chunks.
                ByteArrayInputStream bais = new ByteArrayInputStream(this.postBody.getBytes());
                int length = 0;
                byte[] buffer = new byte[2048];

                while((length = bais.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }

                bais.close();
                os.flush();
                os.close();
            }

            int responseCode = connection.getResponseCode();
            // Example: a 404 throws RequestErrorException, which run() turns into what = 1.
            if (responseCode >= 400) {
                throw new RequestErrorException("request error code : " + responseCode);
            }

            boolean isRedirect = responseCode == 302;
            if (isRedirect) {
                urlInput = connection.getHeaderField("Location");
                ++redirects;
                connection.disconnect();
            }

            // Example: after the tenth 302, redirects is 10 and TooManyRedirectsException is
            // thrown, which run() turns into what = 3.
            if (redirects >= maxRedirects) {
                throw new TooManyRedirectsException("Too many redirects: " + redirects);
            }

            if (!isRedirect) {
                return connection;
            }
        }
    }

    // 读取流
    private static byte[] readStream(InputStream is) throws IOException {
        // Reads to end of stream in 1 KB chunks; an empty body gives an empty array, and the
        // caller closes the stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = is.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, length);
            bos.flush();
        }
        return bos.toByteArray();
    }

    private final class RequestErrorException extends Exception {
        public RequestErrorException(String message) {
            super(message);
        }
    }

    private final class TooManyRedirectsException extends Exception {
        public TooManyRedirectsException(String message) {
            super(message);
        }
    }
}
