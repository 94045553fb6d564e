/*
 * Repeating-key XOR. Each byte is XORed with the key byte at its index modulo the key length, so
 * encrypt and decrypt are the same operation and the output is as long as the input.
 */
package com.beldenia.encryption;

public class XOREncryptionAdapter extends EncryptionAdapter {

	// placeholder key
	byte[] key = 
		{(byte) 0x01,(byte) 0x23,(byte) 0x45,(byte) 0x67,(byte) 0x89,(byte) 0xAB,(byte) 0xCD,(byte) 0xEF};

	@Override
	public byte[] encrypt(byte[] data) {
		return EnDeCrypt(data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return EnDeCrypt(data);
	}

	@Override
	public void setKey(byte[] key) {
		this.key = key;
	}

	private byte[] EnDeCrypt(byte[] bData){
        byte[] bCrypto=new byte[bData.length];
        for(int i=0;i<(bData.length);i++)
		{
			bCrypto[i]=(byte)(bData[i]^key[i%key.length]);
		}
		return bCrypto;
	}

}
