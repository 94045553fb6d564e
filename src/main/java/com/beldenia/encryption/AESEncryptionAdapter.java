/*
 * Implements EncryptionAdapter with the JCE "AES" cipher. setKey must run first: it turns a byte
 * array of any length into a 128-bit key. After that, encrypt and decrypt each build a fresh
 * Cipher from the stored key. Only the algorithm name is given, so the provider's default mode and
 * padding apply.
 */
package com.beldenia.encryption;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class AESEncryptionAdapter extends EncryptionAdapter {

	private static final String ALGO = "AES";
	static Logger log = Logger.getLogger(AESEncryptionAdapter.class);

	Key key;

	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGO);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGO);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	@Override
	public void setKey(byte[] key) throws Exception {
		// A null argument leaves the previously set key in place.
		if (key != null) {
			// AES key is the first 16 bytes of the SHA-1 digest of the given key
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] bs = sha.digest(key);
            // SHA-1 gives 20 bytes, so copying the first 16 always fits and yields an AES-128 key
            // for any input length.
            byte[] tKey = new byte[16];
            for(int i=0; i<tKey.length; i++) {
                tKey[i] = bs[i];
            }
			this.key = new SecretKeySpec(tKey, ALGO);
		}
	}
}
