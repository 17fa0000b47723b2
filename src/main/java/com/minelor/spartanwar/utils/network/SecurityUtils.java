/*
 * Wraps javax.crypto AES and Android Base64 for string-level encryption and decryption, plus URL
 * encoding and an uppercase MD5 hex digest. The string helpers turn a key string into bytes and
 * pass a non-null 16-byte IV, so aesEncrypt and aesDecrypt take their CBC branch. They then
 * convert between bytes, Base64 and URL-encoded text. Output of aesDefaultEncrypt goes back
 * through urlDecode and then aesDecryptFromBase64 with the same key bytes. Failures are logged
 * through DebugUtil rather than thrown: the byte-level methods return null and the AES string
 * helpers return an empty string.
 */
package com.minelor.spartanwar.utils.network;

import android.util.Base64;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
    private static final String TAG = "SecurityUtils";

    /**
     * Decrypts raw (not Base64) ciphertext using the bytes of the NetUtils.fuck() string as key
     * and a fresh 16-byte IV. If aesDecrypt returns null, new String throws, and the catch leaves
     * the result empty.
     */
    public static String aesDefaultDecrypt(byte[] encrypted) {
        String dec = "";
        try {
            byte [] defaultKey = NetUtils.fuck().getBytes();
            byte[] iv = new byte[16];
            dec = new String(aesDecrypt(encrypted,defaultKey,iv),"UTF-8");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        //catch this situation:res is a just a string "null"
        if (dec.equals("null"))
        {
            dec = "";
        }

        return dec;
    }

    /**
     * Like aesDefaultDecrypt, but Base64-decodes first and uses the caller's key, which must be
     * 16, 24 or 32 bytes or aesDecrypt rejects it. Malformed Base64 throws inside the try and
     * yields an empty string.
     */
    public static String aesDecryptFromBase64(byte[] encrypted, byte[] key) {
		String dec = "";
        try {
            byte[] b = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] iv = new byte[16];
            dec = new String(aesDecrypt(b, key, iv),"UTF-8");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        //catch this situation:res is a just a string "null"
        if (dec.equals("null"))
        {
            dec = "";
        }

		return dec;
	}

    /**
	 * Decrypt bytes by aes
	 * 
	 * @param encrypted
	 * @param key 
	 *            length 16, 24 or 32
     *            if iv != null, iv length = 16
	 * @return null = fail or res = decrypted bytes
	 */
	public static byte[] aesDecrypt(byte[] encrypted, byte[] key, byte[] iv) {
		byte[] res = null;
		// The key length selects AES-128, -192 or -256. A null key or any other length is logged
		// and null is returned before any cipher work.
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
		{
			DebugUtil.LogErr(TAG, "key's bit length is not 128/192/256");
			return res;
		}
        if (iv != null && iv.length != 16)
        {
            DebugUtil.LogErr(TAG, "iv's bit length is not 16");
            return res;
        }

		try {
            SecretKeySpec skey = null;
            Cipher cipher = null;
            // A non-null IV selects CBC with that IV, and a null IV selects ECB, which takes none.
            // Encryption and decryption must make the same choice with the same IV to round-trip.
            if (iv != null)
            {
                skey = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
            }
            else
            {
                skey = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, skey);
            }

			// doFinal removes the padding; a wrong key or damaged input can fail here with an
			// exception, which is logged and leaves res null.
			res = cipher.doFinal(encrypted);

		} catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
		
		return res;
	}

	/**
	 * Encrypts src, Base64-encodes it without line breaks and URL-encodes that; a null or empty k
	 * falls back to NetUtils.fuck(). If k's byte length is not 16, 24 or 32, aesEncrypt returns
	 * null, Base64 encoding then throws, and the result is empty.
	 */
	public static String aesDefaultEncrypt(String src,String k)
	{
		String enc = "";
        if (k == null || k.length() == 0)
            k = NetUtils.fuck();

		try{
			byte [] defaultKey =  k.getBytes();
			byte[] iv = new byte[16];	 	

			enc =urlEncode(Base64.encodeToString(aesEncrypt(src.getBytes(),defaultKey, iv),Base64.NO_WRAP)) ;
		} catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        //catch this situation:res is a just a string "null"
        if (enc.equals("null"))
        {
            enc = "";
        }
		return enc;
	}
	
	/**
	 * Encrypt bytes by aes
	 * 
	 * @param key
	 *            length 16, 24 or 32
	 * @return null = fail or res = encrypted bytes
	 */
	public static byte[] aesEncrypt(byte[] original, byte[] key, byte[] iv) {
		byte[] res = null;
		// Same length checks as aesDecrypt but without logging, so a bad key or IV returns null
		// silently.
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
			return res;
        if (iv != null && iv.length != 16)
            return res;

		try {            
			SecretKeySpec skey = null;
            Cipher cipher = null;
            if (iv != null)
            {
                skey = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
            }
            else
            {
                skey = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skey);
            }
            
			res = cipher.doFinal(original);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return res;
	}

	
	/**
	 * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
	 * '+'. On failure the input comes back unchanged.
	 */
	public static String urlEncode(String value){	
		String ret =value;
		try {
			ret = URLEncoder.encode(value);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return ret ;
	}
	
	/**
	 * Reverses urlEncode, so '+' becomes a space again; on failure the input is returned
	 * unchanged.
	 */
	public static String urlDecode(String value){	
		String ret =value;
		try {
			ret = URLDecoder.decode(value);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		} 
		return ret;
	}
	
	public static String encodeBase64(String value){	
		return Base64.encodeToString(value.getBytes(),Base64.NO_WRAP);
	}

    /**
     * Returns the MD5 of str as 32 uppercase hex digits, or an empty string if no MD5 digest can
     * be obtained.
     */
    public static String md5Encode(String str){
        MessageDigest md5Digest;
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
            return "";
        }

        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        // Each char is narrowed to its low 8 bits, so only characters up to 0xFF keep their value;
        // for example 'A' (0x41) stays 0x41.
        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }

        byte[] md5Digests = md5Digest.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Digests.length; i++) {
            // Masking gives 0..255, and values below 16 get a leading zero so every byte yields
            // two digits; for example byte 0x0A becomes "0a", and later "0A".
            int val = md5Digests[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString().toUpperCase();
    }
}
