package com.beldenia.voiptunnel;

public class AdmPacketHeader {
	int i1;
	int i2;
	
	public AdmPacketHeader() {
		i1 = 0;
		i2 = 0;
	}
	
	public AdmPacketHeader(int i1, int i2) {
		super();
		this.i1 = i1;
		this.i2 = i2;
	}
	
	// Top 2 bits hold i1, the remaining 14 bits hold i2
	public static AdmPacketHeader fromBytes(byte b1, byte b2) {
		AdmPacketHeader result = new AdmPacketHeader(); 
		
		result.i1 = (b1&0xFF)>>6;
		result.i2 = ((b1&0x3F) << 8) | (b2&0xFF);
		return result;
	}
	
	public byte[] toBytes() {
		byte[] result = new byte[2];
        result[0] = (byte) ((i1&0xFF)<<6 | ((i2&0x3F00)>>8));
		result[1] = (byte) (i2&0xFF);
		return result;
	}
	
	@Override
	public String toString() {
		return "AdmPacketHeader [i1=" + i1 + ", i2=" + i2 + "]";
	}
	
	public static void main(String[] args) {
		AdmPacketHeader ph = fromBytes((byte)0xF3, (byte)0xC1);
		System.out.println(ph.i1 + ":" + ph.i2);
		byte[] b = ph.toBytes();
		System.out.println(Integer.toHexString(b[0]));
		System.out.println(Integer.toHexString(b[1]));
	}
}
