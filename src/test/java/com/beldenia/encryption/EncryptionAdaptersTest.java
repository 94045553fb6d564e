/*
 * Checks the two encryption adapters and the tunnel's `Utils.EnDeCrypt`. AES must hide the
 * plaintext and give it back only with the same key. XOR must apply its key cyclically from byte
 * 0, so that any prefix can be decoded on its own.
 */
package com.beldenia.encryption;

import static org.junit.Assert.*;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;

import com.beldenia.voiptunnel.Utils;

public class EncryptionAdaptersTest {

	@Test
	public void aesRoundTripsOnlyWithTheSameKey() throws Exception {
		byte[] plain = "INVITE sip:bob SIP/2.0".getBytes("UTF-8");
		AESEncryptionAdapter aes = new AESEncryptionAdapter();
		aes.setKey("secret".getBytes("UTF-8"));
		byte[] enc = aes.encrypt(plain);
		// The 22 plaintext bytes come out as 32, which is two 16-byte AES blocks.
		assertEquals(32, enc.length);
		assertFalse(new String(enc, "ISO-8859-1").contains("INVITE"));

		AESEncryptionAdapter same = new AESEncryptionAdapter();
		same.setKey("secret".getBytes("UTF-8"));
		assertArrayEquals(plain, same.decrypt(enc));

		// With another key, decryption either throws `GeneralSecurityException`, which the catch
		// accepts, or returns bytes unequal to the plaintext.
		AESEncryptionAdapter other = new AESEncryptionAdapter();
		other.setKey("other".getBytes("UTF-8"));
		try {
			assertFalse(Arrays.equals(plain, other.decrypt(enc)));
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void xorRunsByteByByteFromTheStart() {
		XOREncryptionAdapter xor = new XOREncryptionAdapter();
		xor.setKey(new byte[] { 1, 2 });
		// The key repeats from the first byte: 1^1 = 0, 2^2 = 0, then 3^1 = 2, because the third
		// byte wraps back to key byte 1.
		assertArrayEquals(new byte[] { 0, 0, 2 }, xor.encrypt(new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, xor.decrypt(new byte[] { 0, 0, 2 }));

		// the tunnel decodes a frame's 4-byte prefix on its own
		byte[] frame = "0123456789abc".getBytes();
		byte[] enc = Utils.EnDeCrypt(frame, Utils.KEY);
		assertFalse(Arrays.equals(frame, enc));
		// Decoding just the first 4 encoded bytes gives the first 4 plain bytes. This shows the
		// result at each position depends only on its offset from the start.
		assertArrayEquals(Arrays.copyOf(frame, 4), Utils.EnDeCrypt(Arrays.copyOf(enc, 4), Utils.KEY));
		assertArrayEquals(frame, Utils.EnDeCrypt(enc, Utils.KEY));
	}
}
