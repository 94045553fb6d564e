package com.beldenia.voiptunnel;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AdmPacket {
    public final static int HEADER_SIZE = 2;
    public static byte UPDATE = 0x00;
    public static byte SIP = 0x01;
    public static byte RTP = 0x02;
    public static byte MINI_RTP = 0x03;
    byte type;

    static AdmPacket fromBytes(byte[] data) {
        AdmPacket result = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            byte b1 = dis.readByte();
            byte b2 = dis.readByte();
            AdmPacketHeader ph = AdmPacketHeader.fromBytes(b1, b2);
            int type = ph.i1;
            if(type == SIP) {
                int size = ph.i2;
                byte[] b = new byte[size];
                dis.read(b);
                AdmSipPacket sipPacket = new AdmSipPacket(b);
                result = sipPacket;
            } else if(type == RTP) {
                int sessionIdSize = ph.i2;
                int rtpSize = dis.readShort();
                int cId = dis.readShort();
                byte[] bb = new byte[sessionIdSize];
                dis.read(bb);
                String sessionId = new String(bb, "UTF-8");
                byte[] b = new byte[rtpSize];
                dis.read(b);
                RtpPacket packet = RtpPacket.fromStream(b);
                AdmRtpPacket admRtpPacket = new AdmRtpPacket();
                admRtpPacket.setSessionId(sessionId);
                admRtpPacket.cId = cId;
                admRtpPacket.rtpPacket = packet;
                result = admRtpPacket;
            } else if(type == MINI_RTP) {
                byte[] d2 = new byte[2];
                dis.read(d2);
                char dataSize = (char) ((d2[0]<<8) | (d2[1]&0xFF));

                dis.read(d2);
                int  sequenceNumber = (char) ((d2[0]<<8) | (d2[1]&0xFF));

                byte[] payload = new byte[dataSize];
                dis.read(payload);
                result = new AdmMiniRtpPacket((char)ph.i2, payload, sequenceNumber);
            }
        }  catch (Exception e) {
            Log.e("voiptunnel", e.getMessage());
        }
        return result;
    }

    static int neededBytes(byte[] data) {
        int i = 0;
        if(data.length > 2) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                byte b1 = dis.readByte();
                byte b2 = dis.readByte();
                AdmPacketHeader ph = AdmPacketHeader.fromBytes(b1, b2);
                int type = ph.i1;
                if(type == SIP) {
                    int size = ph.i2;
                    i = size + 2;
                } else if(type == RTP) {

                    int sessionIdSize = ph.i2;
                    if(dis.available() >= 2) {
                        int rtpSize = dis.readShort();
                        i = sessionIdSize + rtpSize + 2 + 2 + 2; // header + rtp size + cId
                    }
                } else if(type == MINI_RTP) {
                    byte[] d2 = new byte[2];
                    if(dis.available() >= 2) {
                        dis.read(d2);
                        char dataSize = (char) ((d2[0]<<8) | (d2[1]&0xFF));
                        i = dataSize + 2 + 2 + 2; // header + data size + sequence number
                    }
                } else if(type == UPDATE) {
                    int size = ph.i2;
                    i = size + 2;
                }
            } catch(Exception e)  {
            }
        }

        return i;
    }


}
