/*
 * Static pass-through helpers for AES, URL encoding, MD5 and Base64 that forward unchanged to
 * SecurityUtils, together with native init and release hooks. purge queues releaseJNI on the GL
 * view's thread and does nothing when no GameActivity instance exists.
 */
package com.minelor.spartanwar.utils.network;

import com.minelor.spartanwar.GameActivity;

public class NetUtils {

    private static final String TAG = "NetUtils";


    public static void init(){
        initJNI();
    }

    /**
     * ExtHttpConnection calls this to decode JSON bodies outside EXT_HTTP_MODE_NOT_ENCRYPT mode.
     */
    public static String aesDefaultDecrypt(byte encrypted[]) {
        return SecurityUtils.aesDefaultDecrypt(encrypted);
    }

    public static byte[] aesDecrypt(byte encrypted[], byte key[], byte iv[]) {
        return SecurityUtils.aesDecrypt(encrypted, key, iv);
    }

    /**
     * The string is converted to bytes with the platform default charset before it is forwarded.
     */
    public static String aesDecryptFromBase64(byte encrypted[], String from64Src) {
        return SecurityUtils.aesDecryptFromBase64(encrypted, from64Src.getBytes());
    }

    public static String aesDefaultEncrypt(String src, String from64Src) {
        return SecurityUtils.aesDefaultEncrypt(src, from64Src);
    }

    public static byte[] aesEncrypt(byte original[], byte key[], byte iv[]) {
        return SecurityUtils.aesEncrypt(original, key, iv);
    }

    public static String urlEncode(String oldstr) {
        return SecurityUtils.urlEncode(oldstr);
    }

    public static String urlDecode(String oldstr) {
        return SecurityUtils.urlDecode(oldstr);
    }

    public static String md5Encode(String psw) {
        return SecurityUtils.md5Encode(psw);
    }


    public static String encodeBase64(String str) {
        return SecurityUtils.encodeBase64(str);
    }



    public static void purge() {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    releaseJNI();
                }
            });
        }
    }

    private static native void initJNI();
    private static native void releaseJNI();

    public static native String fuck();
}
