/*
 * Runs one HTTP request for the game's script layer and hands the result back to native code. The
 * caller configures mode, method, headers, body, format, local path, timeout and callback flags,
 * then calls start(). start() connects, uploads and reads on a worker thread. The normal modes
 * buffer the whole response and deliver it as JSON, text or binary; download mode streams it into
 * a file. A daemon Timer enforces the timeout, and the timer and the finishing code take the same
 * instance lock so only one of them reports. Every result is queued onto the GL view's thread, and
 * one static cookie manager is shared by all connections between init and purge.
 */
package com.minelor.spartanwar.utils.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

/**
 * Instances are single-use: the constructor creates the connection object and start() consumes it.
 * Header, method and body setters must run before start(), because HttpURLConnection refuses
 * request changes once it has connected.
 */
public class ExtHttpConnection {

    private static final String TAG = "ExtHttpConnection";

    private static final boolean DEBUG_NET_INFO = true;

    private static final boolean DEBUG_INIT_INFO = true;

    private static final boolean DEBUG_CONNECTION_DATA = true;

    private static final boolean DEBUG_CONNECTION_STATE = true;

    private static final boolean DEBUG_JNI = false;

    /**
     * Zero makes startTimeoutTimer schedule nothing, so download-mode requests have no timeout.
     */
    private static final int DOWNLOAD_TIMEOUT = 0;

    /**
     * 公用的cookie manager，在所有的conncet之间协同保持一致性.
     */
    private static MyCookieManager cookieManager;

    /**
     * Created in the constructor and used by every later call; openConnection itself does not
     * contact the server, which first happens in the worker thread's connect().
     */
    private HttpURLConnection mConnection;

    private String connectionName = "";

    /**
     * Volatile because the caller's thread, the worker thread and the timer thread all read or
     * write these flags.
     */
    private volatile boolean isCanceled = false;
    private volatile boolean isFinished = false;

    private RequestMode requestMode             = RequestMode.EXT_HTTP_MODE_NORMAL;
    private RequestFormat requestFormat         = RequestFormat.EXT_HTTP_UNKNOWN;

    /**
     * Set by the worker once the response arrives; the queued callbacks read it when they run, so
     * an error raised before any response reports 0.
     */
    private int statusCode = 0;

    private boolean hasAuthCallBack         = false;
    /**
     * Gates the per-chunk progress callbacks during reading.
     */
    private boolean hasProgressCallBack     = false;
    /**
     * Gates every final callback (result, download or error); with it false a request runs
     * silently except for progress.
     */
    private boolean hasCommonCallBack       = false;

    /**
     * Target file for download mode; it must be set before start(), since the worker builds a File
     * from it.
     */
    private String localPath;

    /**
     * An empty body means the worker skips the upload step even when output is enabled.
     */
    private String body = "";

    /**
     * Zero or negative leaves the request without a timer.
     */
    private int timeoutMillisecs = 0;

    private Timer timeoutTimer = null;

    private TimerTask timeoutTask = null;

    /**
     * Written only by the timer task under the instance lock; it stops both read loops and makes
     * cancelTimeOut return false.
     */
    private volatile boolean isTimeout=false;



    /**
     * Must run before any connection is constructed, because the constructor passes the connection
     * to the shared cookieManager.
     */
    public static void init(){
        cookieManager = new MyCookieManager();
        initJNI();
    }

    private static String formatUrl(String destURL) {
        if (destURL.startsWith("http://") || destURL.startsWith("https://")
            || destURL.startsWith("market://")) {
            return destURL;
        } else  { //default use http
            return String.format("http://%s", destURL);
        }
    }

    /**
     * Failures are logged and passed to jniLuaLError instead of being thrown, so a bad URL leaves
     * mConnection null.
     */
    public ExtHttpConnection(String url, String name) {
        String tmpUrl = formatUrl(url);
        try {
            mConnection = (HttpURLConnection)
                (new URL(tmpUrl)).openConnection();
            mConnection.setUseCaches(false);
            //首先检查是否已经有保存下来的cookies, 有的话直接设
            cookieManager.setCookies(mConnection);
            connectionName = name;

            if (DEBUG_INIT_INFO) {
                String info = String.format("Init Connection with URL: %s, Name: %s", tmpUrl, name);
                DebugUtil.LogInfo(TAG, info);
            }

        } catch (MalformedURLException e) {
            DebugUtil.LogException(TAG, e);
            jniLuaLError(e.getMessage());

        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            jniLuaLError(e.getMessage());
        }
    }

    /**
     * Call this before setTimeOut, which picks its value from the current mode.
     */
    public void setRequestMode(int m) {
        this.requestMode = RequestMode.valueOf(m);
        if (DEBUG_NET_INFO){
            DebugUtil.LogInfo(TAG, "Connection Set Mode: " + requestMode.name());
        }
    }

    /**
     * The argument is in seconds and is truncated to whole milliseconds: 2.5 becomes 2500, and
     * 0.0004 becomes 0, which disables the timer. Download mode ignores the argument and uses
     * DOWNLOAD_TIMEOUT.
     */
    public void setTimeOut(double timeout){
        switch (requestMode){
            case EXT_HTTP_MODE_NORMAL:
            case EXT_HTTP_MODE_NOT_ENCRYPT:
                timeoutMillisecs = (int)(timeout * 1000);
                break;
            case EXT_HTTP_MODE_DOWNLOAD:
                timeoutMillisecs = DOWNLOAD_TIMEOUT;
                break;
        }
        if (DEBUG_NET_INFO){
            DebugUtil.LogInfo(TAG, "Connection Set timeout: " + timeout);
        }
    }


    public void setHeaderValue(String field, String value) {
        if (DEBUG_NET_INFO) {
            String info = String.format("Connection Set Header: %s, Value: %s", field, value);
            DebugUtil.LogInfo(TAG, info);
        }
        mConnection.setRequestProperty(field, value);
    }

    /**
     * The method is uppercased, so "post" is stored as "POST" and setRequestBody's check matches
     * it. An unsupported method raises ProtocolException, which is logged and passed to
     * jniLuaLError.
     */
    public void setRequestMethod(String method) {

        try {
            mConnection.setRequestMethod(method.toUpperCase());
            if (DEBUG_NET_INFO) {
                DebugUtil.LogInfo(TAG, "Connection set method: " + method.toUpperCase());
            }

        } catch (ProtocolException e) {
            DebugUtil.LogException(TAG, e);
            jniLuaLError(e.getMessage());
        }
    }

    /**
     * Codes are mapped by RequestFormat.valueOf, and an unrecognized code gives EXT_HTTP_UNKNOWN,
     * which lets the response's Content-Type decide the format later.
     */
    public void setRequsetFormat(int format) {
        this.requestFormat = RequestFormat.valueOf(format);
        if (DEBUG_NET_INFO) {
            DebugUtil.LogInfo(TAG, "Connection Set Format: " + requestFormat.name());
        }
    }

    public void setLocalPath(String path) {
        this.localPath = path;
        if (DEBUG_NET_INFO) {
            DebugUtil.LogInfo(TAG, "Connection Set LocalPath: " + localPath);
        }
    }



    /**
     * Has an effect only after setRequestMethod has chosen POST; for any other method the body is
     * dropped without notice.
     */
    public void setRequestBody(String body) {
        String method = mConnection.getRequestMethod();
        if (method.equals("POST")) {
            mConnection.setDoOutput(true);
            // The fixed length is the body's byte count and must be declared before connect(); the
            // worker then writes exactly this body.
            mConnection.setFixedLengthStreamingMode(body.getBytes().length);
            this.body = body;


            if (DEBUG_NET_INFO) {
                String info = String.format("Connection set body: %s, length: %d",
                        body, body.getBytes().length);
                DebugUtil.LogInfo(TAG, info);
            }
        }
    }

    /**
     * Disconnecting makes the worker's pending connect or read fail into its catch block. The
     * isCanceled flag only tells callLuaErrorCallback to skip its failure log.
     */
    public void cancle() {
        mConnection.disconnect();
        if (DEBUG_INIT_INFO) {
            DebugUtil.LogWarn(TAG, String.format("Canceling connection: Method: %s, URL: %s",
                    mConnection.getRequestMethod(), mConnection.getURL().toExternalForm()));
        }
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setHasAuthCallBack(boolean b) {
        this.hasAuthCallBack = b;
    }

    public void setHasProgressCallBack(boolean b) {
        this.hasProgressCallBack = b;
    }

    public void setHasCommonCallBack(boolean b) {
        this.hasCommonCallBack = b;
    }


    public void start() {
        if (DEBUG_NET_INFO) {
            DebugUtil.LogDebug(TAG, "Start to connnect " + connectionName);
        }

        //Disable keep-alive on API level 14 and above
        if(Build.VERSION.SDK_INT > 13)
            mConnection.setRequestProperty("Connection", "close");

        // The worker is named after the connection. Every failure on it, including a
        // timeout-triggered disconnect, ends in the catch block below.
        new Thread(connectionName) {
            @Override
            public void run() {

                try {
                    mConnection.connect();

                    //send request data if exists
                    if (mConnection.getDoOutput() && body.length() > 0) {
                        if (DEBUG_NET_INFO) {
                            String info = String.format("Connection Need Upload Data String: %s", body);
                            DebugUtil.LogDebug(TAG, info);
                        }
                        // Output starts only after connect(), and closing the writer finishes the
                        // fixed-length body before the response is read.
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                                mConnection.getOutputStream(), "UTF-8"));
                        out.write(body);
                        out.close();
                    } //end if

                    // Reads -1 when the server sends no Content-Length; the progress callbacks
                    // then report 0 percent.
                    int bufferLength = mConnection.getContentLength();

                    // getResponseCode completes the exchange, so the cookie headers and content
                    // headers read below are already available.
                    statusCode = mConnection.getResponseCode();

                    //获取到cookie并且保存
                    if (mConnection.getHeaderField("Set-Cookie") != null) {
                        cookieManager.storeCookies(mConnection);
                    }

                    if (DEBUG_NET_INFO) {
                        DebugUtil.LogWarn(TAG, "Connection get Content-Lenght: " + bufferLength);
                        DebugUtil.LogInfo(TAG, "Connection get Content-Type: "
                                + mConnection.getContentType());
                        DebugUtil.LogInfo(TAG, "Connection get Respond-Code: "
                                + statusCode);
                    }

                    // HttpURLConnection throws from getInputStream for error statuses such as 404
                    // or 500, so the body is read from the error stream instead and still reaches
                    // the callbacks.
                    InputStream in;
                    try {
                        in = mConnection.getInputStream();

                    } catch (Exception e) {
                        DebugUtil.LogException(TAG, e);
                        in = mConnection.getErrorStream();
                    }

                    if (in == null) {
                        throw new RuntimeException("Connection Content Null");
                    }

                    //如果content被gzip处理过，那么默认使用gzip解压
                    String gzipCheckField = mConnection.getContentEncoding();

                    // The check is case-insensitive and a substring match, so "GZIP" or "x-gzip"
                    // also gets a GZIPInputStream wrapper.
                    if (gzipCheckField != null && gzipCheckField.toLowerCase().contains("gzip")) {
                        in = new GZIPInputStream(in);
                    } else {
                        DebugUtil.LogWarn(TAG, "Connection Content Not Gzipped");
                    }

                    InputStream bufferStream = new BufferedInputStream(in);
                    //根据配置使用模式
                    switch (requestMode) {
                        case EXT_HTTP_MODE_NORMAL:
                        case EXT_HTTP_MODE_NOT_ENCRYPT:
                            // The two normal modes differ only later, in dealWithContent, where
                            // the JSON body is either decrypted or not.
                            dealNormalModeConnection(bufferLength, bufferStream);
                            break;

                        case EXT_HTTP_MODE_DOWNLOAD:
                            dealDownloadModeConnection(bufferLength, bufferStream);
                            break;
                    } //end switch

                } catch (Exception e) {
                    // If the timer has already fired, it has sent the error callback itself, so
                    // this reports only when cancelTimeOut wins the lock.
                    if(cancelTimeOut()){
                        if (hasCommonCallBack) {
                            callLuaErrorCallback(e.getMessage());
                        }
                    }
                    DebugUtil.LogException(TAG, e);
                }
            }
        }.start();

        // The timer can start after the worker has already finished. In that case cancelTimeOut
        // has set isFinished and found no timer, and the late task sees isFinished and does
        // nothing.
        startTimeoutTimer();
    } //end start

    /**
     * Reads the whole response into memory in 1 KB chunks, then hands it to dealWithContent unless
     * the timeout has already fired.
     */
    private void dealNormalModeConnection(int bufferLength, InputStream bufferStream) throws IOException {

        //初始化读数据缓冲区
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = 0;

        // isTimeout is checked only after each read returns; a blocked read is ended by the
        // timer's disconnect, which throws to start()'s catch.
        while ((count = bufferStream.read(data)) != -1 && !isTimeout) {
            buffer.write(data, 0, count);
            if (hasProgressCallBack) {
                // Each progress call receives a full copy of everything read so far, not just the
                // latest chunk.
                callLuaProgressCallback(buffer.toByteArray(), bufferLength);
            }
        }

        if(cancelTimeOut()){
            if (hasCommonCallBack) {
                // Only an unset format falls back to the response header; a missing Content-Type
                // header is treated as "" and becomes text.
                if (requestFormat.equals(RequestFormat.EXT_HTTP_UNKNOWN)){
                    String contentType = mConnection.getHeaderField("Content-Type");
                    setRequestFormatFromContentType(contentType == null ? "" : contentType);
                }
                //NOTE:在这里如果isTimout，则TimerTask中应该已经调用了callback，故不需要再调callback
                dealWithContent(buffer.toByteArray());
            }
        }


        buffer.close();
        bufferStream.close();
    }

    /**
     * Streams the response into localPath in 10 KB chunks and sends only a byte count with each
     * progress call.
     */
    private void dealDownloadModeConnection(int bufferLength, InputStream bufferStream) throws IOException {
        File outPutFile = new File(localPath);
        File outPutDir = outPutFile.getParentFile();
        // Missing parent directories are created; FileOutputStream below then truncates any
        // existing file rather than appending to it.
        if (!outPutDir.exists()) {
            outPutDir.mkdirs();
        }
        if (!outPutFile.exists()) {
            outPutFile.createNewFile();
        }
        BufferedOutputStream outPutStream = new BufferedOutputStream(new FileOutputStream(outPutFile));

        byte[] data = new byte[1024 * 10];
        int count = 0;
        int bufferDataCount = 0;
        try {
            while ((count = bufferStream.read(data)) != -1 && !isTimeout) {
                bufferDataCount += count;
                outPutStream.write(data, 0, count);
                if (hasProgressCallBack) {
                    callLuaProgressCallback(bufferDataCount, bufferLength);
                }
            }
        } finally {
            // Both streams are closed even when a read or write throws, and the exception still
            // propagates to start()'s catch.
            outPutStream.close();
            bufferStream.close();
        }

        if (DEBUG_NET_INFO) {
            String info = String.format("Connection download file finished, file: %s", localPath);
            DebugUtil.LogInfo(TAG, info);
        }

        // The download callback is skipped after a timeout, because the timer has already reported
        // an error; a file cut short by the timeout may remain on disk.
        if(cancelTimeOut()){
            if (hasCommonCallBack) {
                callLuaDownloadCallback();
            }
        }

    }

    /**
     * Schedules a single run of the task after timeoutMillisecs, and does nothing when the value
     * is zero or negative.
     */
    private void startTimeoutTimer(){
        if(timeoutMillisecs > 0){
            if (DEBUG_NET_INFO) {
                String info = String.format("%s Start Connection Timout Timer, for milliseconds: %d",
                        connectionName, timeoutMillisecs);
                DebugUtil.LogInfo(TAG, info);
            }

            // As a daemon thread, the timer does not keep the process alive.
            timeoutTimer = new Timer(connectionName+"_timeroutTimer",true);
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    // Locks the same monitor as cancelTimeOut, so a finish and a timeout arriving
                    // together are handled one after the other and only the first reports.
                    synchronized (ExtHttpConnection.this) {
                        if(!isFinished){
                            isTimeout=true;
                            DebugUtil.LogErr(TAG,
                                    String.format("Connection Timout for milliseconds: %d, disconnect connection",
                                            timeoutMillisecs));
                            // Disconnecting wakes the worker from a blocked read; its catch then
                            // finds isTimeout set and sends no second error.
                            mConnection.disconnect();
                            if(hasCommonCallBack){
                                callLuaErrorCallback("Connection Timout");
                            }
                        }//end if
                    }
                }
            };
            timeoutTimer.schedule(timeoutTask, timeoutMillisecs);
        }
    }

    /**
     * Returns false, and cancels nothing, when the timeout has already fired; the timer's check
     * holds the same lock, so only one of the two reaches the engine.
     */
    private synchronized boolean cancelTimeOut(){
        // Once the timeout has fired, the worker must not deliver a result, even if its read
        // finished at the same moment.
        if (isTimeout) {
            return false;
        }
        // Set before the timer is cancelled, so a task that has already been dequeued still sees
        // that the request is done.
        isFinished = true;
        if (DEBUG_NET_INFO) {
            DebugUtil.LogInfo(TAG, "Cancel TimeOut Timer " + connectionName);
        }
        if(timeoutTask!=null){
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
        return true;
    }


    /**
     * The prefix tests are case-sensitive. "application/json; charset=utf-8" selects JSON,
     * "image/png" selects binary, and "text/html", "" or "APPLICATION/JSON" fall through to text.
     */
    private void setRequestFormatFromContentType(String format){

        if (    format.startsWith("application/xml") ||
                format.startsWith("text/xml")) {
            requestFormat = RequestFormat.EXT_HTTP_TEXT;

        } else if (
                format.startsWith("application/json") ||
                format.startsWith("text/json") ||
                format.startsWith("application/javascript") ||
                format.startsWith("text/javascript")) {

            requestFormat = RequestFormat.EXT_HTTP_JSON;


        } else if (
                format.startsWith("image/") ||
                format.startsWith("audio/") ||
                format.startsWith("application/octet-stream")) {
            requestFormat = RequestFormat.EXT_HTTP_BINARY;

        } else {
            requestFormat = RequestFormat.EXT_HTTP_TEXT;
        }
    }

    /**
     * An empty body returns without any callback, so the script layer hears nothing for an empty
     * 200 response.
     */
    private void dealWithContent(byte[] data) {
        //如果返回的总数量为0，则认为返回为空
        if (data.length == 0) {
            if (DEBUG_NET_INFO) {
                DebugUtil.LogInfo(TAG, "Connection Get Null Content");
            }
            return;
        }

        switch (requestFormat) {

            case EXT_HTTP_JSON: {
                String jsonString = "";
                try {
                    // Any mode other than EXT_HTTP_MODE_NOT_ENCRYPT treats a JSON body as
                    // encrypted and decrypts it with the default AES routine.
                    if(requestMode == RequestMode.EXT_HTTP_MODE_NOT_ENCRYPT){
                        jsonString = new String(data, "UTF-8");
                    }else{
                        jsonString = NetUtils.aesDefaultDecrypt(data);
                    }
                } catch (Exception e) {
                    DebugUtil.LogException(TAG, e);
                }
                if(DEBUG_CONNECTION_DATA){
                    DebugUtil.LogInfo(TAG, "Connection Get JSON: " + jsonString);
                }

                // A failed decode or decrypt leaves the string empty, and that case becomes an
                // error callback instead of a JSON callback.
                if (jsonString.length() == 0){
                    callLuaErrorCallback("Connection get null json, maybe AES Decryption Error");
                }else{
                    callLuaJsonCallback(jsonString);
                }
                break;
            }

            case EXT_HTTP_TEXT: {
                String textString = "";
                try {
                    textString = new String(data, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    if (DEBUG_NET_INFO) {
                        DebugUtil.LogWarn(TAG,
                                "UTF-8 encoding is not supported, will use ISO-Latin-1 or ASCII");
                    }
                    // Fallback to the platform default charset.
                    textString = new String(data);
                }

                if (DEBUG_NET_INFO) {
                    DebugUtil.LogInfo(TAG, "Connection Get Text: \n" + textString);
                }

                callLuaTextCallback(textString);
                break;
            }

            case EXT_HTTP_BINARY:
                callLuaBinaryCallback(data);
                break;

            default:
                // Reached by any other format value, such as EXT_HTTP_UNKNOWN.
                callLuaErrorCallback("Error format");
                break;
        } //end switch
    }



    private void callLuaAuthCallback() {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaAuthCallback();
                }
            });
        }
    }

    /**
     * Uses long arithmetic so a large count times 100 cannot overflow int, and the quotient is
     * truncated before conversion to float: 1500 of 2048 bytes gives 73.0.
     */
    private void callLuaProgressCallback(final byte[] bufferData, int bufferLength) {
        float progressPercent = 0.0f;
        if (bufferLength > 0) {
            progressPercent = bufferData.length * 100L / bufferLength;
        }
        if (DEBUG_NET_INFO) {
            String info = String.format("callLuaProgressCallback, progressPercent: %f", progressPercent);
            DebugUtil.LogInfo(TAG, info);
        }

        // Every callback is queued onto the GL view's thread and is silently dropped when no
        // GameActivity instance exists.
        if (GameActivity.gameActivity != null) {
            final float progressPercentFinal = progressPercent;
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaProgressCallback(progressPercentFinal, bufferData);
                }
            });

        }
    }

    /**
     * Used in download mode; it sends an empty array because the data is going to the file rather
     * than to the script.
     */
    private void callLuaProgressCallback(final int bufferedDataLength, int bufferLength) {
        float progressPercent = 0.0f;
        if (bufferLength > 0) {
            progressPercent = bufferedDataLength * 100L / bufferLength;
        }
        if (DEBUG_NET_INFO) {
            String info = String.format("callLuaProgressCallback, progressPercent: %f", progressPercent);
            DebugUtil.LogInfo(TAG, info);
        }

        if (GameActivity.gameActivity != null) {
            final float progressPercentFinal = progressPercent;
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaProgressCallback(progressPercentFinal, new byte[0]);
                }
            });

        }
    }

    /**
     * statusCode is read when the runnable runs on the GL thread, not when the callback is queued;
     * the worker has set it before any result callback.
     */
    private void callLuaJsonCallback(final String json) {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaJsonCallback(statusCode, json);
                }
            });
        }
    }

    private void callLuaTextCallback(final String text) {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaTextCallback(statusCode, text);
                }
            });
        }
    }

    private void callLuaBinaryCallback(final byte[] data) {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaBinaryCallback(statusCode, data);
                }
            });
        }
    }

    /**
     * localPath is read when the runnable runs, so changing it after start() changes the path that
     * is reported.
     */
    private void callLuaDownloadCallback() {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaDownloadCallback(statusCode, localPath);
                }
            });
        }
    }

    /**
     * A null message, for example from an exception without one, is reported as "server error".
     * The callback is sent whether or not the request was cancelled; only the log line depends on
     * isCanceled.
     */
    private void callLuaErrorCallback(String errorMsg) {
        if(errorMsg == null) {
            errorMsg = "server error";
        }

        if (!isCanceled) {
            DebugUtil.LogErr(TAG, "Connection failed without initiative cancellation, errorMsg: " + errorMsg);
        }

        if (GameActivity.gameActivity != null) {
            final String errorMsgFinal = errorMsg;
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    jniCallLuaErrorCallback(statusCode, errorMsgFinal);
                }
            });
        }
    }

    //open url in the market app or with a chooser
    public static void openURL(String url) {
        if (DEBUG_NET_INFO) {
            String info = "openURL: " + url;
            DebugUtil.LogDebug(TAG, info);
        }
        final String formatUrl = formatUrl(url);
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatUrl));
                    if (GameActivity.gameActivity != null) {
                        // If google play url
                        if (formatUrl.indexOf("market://") != -1) {
                            GameActivity.gameActivity.startActivity(browserIntent);
                        } else {
                            GameActivity.gameActivity.startActivity(Intent.createChooser(browserIntent, GameActivity.gameActivity.getString(R.string.open_url_tip)));
                        }
                    }
                } catch (Exception e) {
                    // Play app isn't there. fallback to web browser
                    if (formatUrl.indexOf("market://") != -1) {
                        // Handle fallback
                        int startParamsIndex = "market://details?".length();
                        String webUrl = "http://play.google.com/store/apps/details?" + formatUrl.substring(startParamsIndex);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                        if (GameActivity.gameActivity != null) {
                            GameActivity.gameActivity.startActivity(Intent.createChooser(browserIntent, GameActivity.gameActivity.getString(R.string.open_url_tip)));
                        }
                    } else {
                        DebugUtil.LogException(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * The native release waits on the GL queue, but cookieManager is cleared at once, so init must
     * run again before any new connection is constructed.
     */
    public static void purge(){
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    releaseJNI();
                }
            });
        }
        cookieManager = null;
    }

    /**
     * Native hooks for the static lifecycle: init() calls initJNI directly, and purge() queues
     * releaseJNI on the GL thread.
     */
    private static native void initJNI();
    private static native void releaseJNI();

    /**
     * The native receivers behind the callLua* helpers, each called only from a runnable queued on
     * the GL view's thread.
     */
    public native void jniCallLuaAuthCallback();
    public native void jniCallLuaProgressCallback(float percent, byte[] data);
    public native void jniCallLuaJsonCallback(int statusCode, String json);
    public native void jniCallLuaTextCallback(int statusCode, String text);
    public native void jniCallLuaBinaryCallback(int statusCode, byte[] data);
    public native void jniCallLuaDownloadCallback(int statusCode, String localPath);
    public native void jniCallLuaErrorCallback(int statusCode, String error);

    /**
     * Receives the construction and setRequestMethod failures raised on the caller's thread, not
     * through the GL queue.
     */
    public native void jniLuaLError(String error);
}
