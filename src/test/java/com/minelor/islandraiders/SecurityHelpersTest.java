/*
 * Checks NetUtils's AES, MD5, URL and Base64 helpers against fixed values after the game has
 * started. The AES test compares one cipher block, round-trips data, and checks that bad key or iv
 * sizes give null. It also checks that an empty key falls back to the engine.key system property.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.minelor.spartanwar.utils.network.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The AES, MD5, URL and Base64 helpers the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class SecurityHelpersTest {

	/**
	 * Turns hex text into bytes, two digits per byte, so "0a0b" gives {10, 11}. An odd trailing
	 * digit is ignored.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void aesEncryptsAsTheStandardSaysAndRoundTrips() {
		GameTestSupport.startGame();
		// FIPS-197 AES-128 example: the first cipher block, in ECB and in CBC with a zero iv
		byte[] key = hex("000102030405060708090a0b0c0d0e0f");
		byte[] plain = hex("00112233445566778899aabbccddeeff");
		byte[] block = hex("69c4e0d86a7b0430d8cdb78070b4c55a");
		byte[] ecb = NetUtils.aesEncrypt(plain, key, null);
		byte[] cbc = NetUtils.aesEncrypt(plain, key, new byte[16]);
		// 32 bytes of output for 16 bytes of input means a whole padding block follows, so only
		// the first 16 bytes match the expected block.
		assertEquals(32, ecb.length);
		assertArrayEquals(block, Arrays.copyOf(ecb, 16));
		// With a zero iv, the first CBC block equals the ECB block. The padding blocks differ,
		// which the next assert checks.
		assertArrayEquals(block, Arrays.copyOf(cbc, 16));
		assertFalse(Arrays.equals(ecb, cbc));
		assertArrayEquals(plain, NetUtils.aesDecrypt(ecb, key, null));
		byte[] iv = "fedcba9876543210".getBytes();
		assertArrayEquals(plain, NetUtils.aesDecrypt(NetUtils.aesEncrypt(plain, key, iv), key, iv));

		// A 15-byte key, a 20-byte key and an 8-byte iv each make the helper return null rather
		// than throw.
		assertNull(NetUtils.aesEncrypt(plain, new byte[15], null));
		assertNull(NetUtils.aesDecrypt(cbc, new byte[20], new byte[16]));
		assertNull(NetUtils.aesEncrypt(plain, key, new byte[8]));

		String keyText = "0123456789abcdef";
		String message = "id=7&name=a b+c/d";
		String sent = NetUtils.aesDefaultEncrypt(message, keyText);
		// aesDefaultEncrypt returns URL-encoded Base64, so its output is URL-decoded before
		// aesDecryptFromBase64 reads it.
		assertEquals(message, NetUtils.aesDecryptFromBase64(NetUtils.urlDecode(sent).getBytes(), keyText));
		System.setProperty("engine.key", keyText);
		// With an empty key the engine.key property supplies the key. The same key and message
		// then give the same output, so this encryption is deterministic.
		assertEquals(sent, NetUtils.aesDefaultEncrypt(message, ""));
	}

	@Test
	public void md5UrlAndBase64GiveTheKnownValues() {
		GameTestSupport.startGame();
		// md5Encode returns uppercase hex. urlEncode writes a space as + and escapes &, =, / and
		// +.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", NetUtils.md5Encode("abc"));
		assertEquals("a+b%26c%3Dd%2Fe%2Bf", NetUtils.urlEncode("a b&c=d/e+f"));
		assertEquals("a b&c=d/e+f", NetUtils.urlDecode("a+b%26c%3Dd%2Fe%2Bf"));
		assertEquals("aGVsbG8=", NetUtils.encodeBase64("hello"));
	}
}
