/*
 * Common contract for symmetric ciphers over whole byte arrays: set a key, then encrypt or
 * decrypt.
 */
package com.beldenia.encryption;

public abstract class EncryptionAdapter {
	public abstract byte[] encrypt(byte[] data) throws Exception;
	public abstract byte[] decrypt(byte[] data) throws Exception;
	public abstract void setKey(byte[] key) throws Exception;
}
