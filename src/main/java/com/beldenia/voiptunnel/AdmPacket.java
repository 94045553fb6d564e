/*
 * Decodes tunnel frames. Each frame starts with a 2-byte AdmPacketHeader whose 2-bit type selects
 * SIP, RTP or MINI_RTP framing and whose 14-bit value holds a length or a connection id. A reader
 * calls neededBytes on its buffered bytes to learn the full frame length, then calls fromBytes
 * once that many bytes are present to get the typed subclass. Each subclass's toBytes writes the
 * layout read here.
 */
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

    /**
     * Returns null for an UPDATE frame, and also when reading throws, after logging the exception.
     */
    static AdmPacket fromBytes(byte[] data) {
        AdmPacket result = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            byte b1 = dis.readByte();
            byte b2 = dis.readByte();
            AdmPacketHeader ph = AdmPacketHeader.fromBytes(b1, b2);
            int type = ph.type;
            if(type == SIP) {
                int size = ph.value;
                byte[] b = new byte[size];
                dis.read(b);
                result = new AdmSipPacket(b);
            } else if(type == RTP) {
                // RTP layout: the header value is the session id length, followed by the 2-byte
                // RTP length, the 2-byte cId, the UTF-8 session id, then the serialized RTP
                // packet.
                int sessionIdSize = ph.value;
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
                // Joins two bytes big-endian into an unsigned 0..65535 length; for example, 0x01
                // and 0x40 give 320.
                char dataSize = (char) ((d2[0]<<8) | (d2[1]&0xFF));

                dis.read(d2);
                int  sequenceNumber = (char) ((d2[0]<<8) | (d2[1]&0xFF));

                byte[] payload = new byte[dataSize];
                dis.read(payload);
                // For MINI_RTP the header value is the connection id, not a length.
                result = new AdmMiniRtpPacket((char)ph.value, payload, sequenceNumber);
            }
        }  catch (Exception e) {
            Log.e("voiptunnel", e.getMessage());
        }
        return result;
    }

    /**
     * Returns the total frame length including the header, or 0 while too few bytes are buffered
     * to know it. That covers 2 bytes or fewer, and an RTP or MINI_RTP frame whose length field
     * hasn't arrived yet.
     */
    static int neededBytes(byte[] data) {
        int i = 0;
        if(data.length > HEADER_SIZE) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                byte b1 = dis.readByte();
                byte b2 = dis.readByte();
                AdmPacketHeader ph = AdmPacketHeader.fromBytes(b1, b2);
                int type = ph.type;
                if(type == SIP) {
                    int size = ph.value;
                    // For example, a SIP header value of 300 needs 302 bytes.
                    i = size + HEADER_SIZE;
                } else if(type == RTP) {

                    int sessionIdSize = ph.value;
                    if(dis.available() >= 2) {
                        int rtpSize = dis.readShort();
                        // Example: a 10-byte session id and a 172-byte RTP packet need 10 + 172 +
                        // 2 + 2 + 2 = 188 bytes.
                        i = sessionIdSize + rtpSize + HEADER_SIZE + 2 + 2; // header + rtp size + cId
                    }
                } else if(type == MINI_RTP) {
                    byte[] d2 = new byte[2];
                    if(dis.available() >= 2) {
                        dis.read(d2);
                        char dataSize = (char) ((d2[0]<<8) | (d2[1]&0xFF));
                        i = dataSize + HEADER_SIZE + 2 + 2; // header + data size + sequence number
                    }
                } else if(type == UPDATE) {
                    int size = ph.value;
                    i = size + HEADER_SIZE;
                }
            } catch(Exception e)  {
            }
        }

        return i;
    }


}
