/*
 * Packs a frame type and a 14-bit value into two bytes. The type takes the top 2 bits of the first
 * byte, the value's high 6 bits sit below it, and the value's low 8 bits fill the second byte.
 */
package com.beldenia.voiptunnel;

public class AdmPacketHeader {
	int type;
	int value;
	
	public AdmPacketHeader() {
		type = 0;
		value = 0;
	}
	
	public AdmPacketHeader(int type, int value) {
		super();
		this.type = type;
		this.value = value;
	}
	
	// Top 2 bits hold the type, the remaining 14 bits hold the value
	public static AdmPacketHeader fromBytes(byte b1, byte b2) {
		AdmPacketHeader result = new AdmPacketHeader(); 
		
		result.type = (b1&0xFF)>>6;
		result.value = ((b1&0x3F) << 8) | (b2&0xFF);
		return result;
	}
	
	public byte[] toBytes() {
		byte[] result = new byte[2];
        // Value bits above bit 13 are masked off, so only values 0..16383 round-trip.
        result[0] = (byte) ((type&0xFF)<<6 | ((value&0x3F00)>>8));
		result[1] = (byte) (value&0xFF);
		return result;
	}
	
	@Override
	public String toString() {
		return "AdmPacketHeader [type=" + type + ", value=" + value + "]";
	}
	
	/**
	 * Round-trip check: 0xF3, 0xC1 decodes to type 3 and value 0x33C1 (13249), which encodes back
	 * to the same two bytes.
	 */
	public static void main(String[] args) {
		AdmPacketHeader ph = fromBytes((byte)0xF3, (byte)0xC1);
		System.out.println(ph.type + ":" + ph.value);
		byte[] b = ph.toBytes();
		System.out.println(Integer.toHexString(b[0]));
		System.out.println(Integer.toHexString(b[1]));
	}
}
