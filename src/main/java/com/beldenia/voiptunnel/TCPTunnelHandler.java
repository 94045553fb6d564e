/*
 * Carries tunnel packets over one TCP connection to the server tunnel address. start launches a
 * reader thread whose loop reconnects as needed, reads each length-prefixed packet and passes it
 * to channelRead0. writeAndFlush sends on the same socket and opens it first if necessary. connect
 * is synchronized so the reader and writers share one socket, and the loop runs until stop sets
 * the status to Stopped.
 */
package com.beldenia.voiptunnel;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

public class TCPTunnelHandler extends TunnelHandler implements Runnable {
	static Logger log = Logger.getLogger(ClientTunnel.class);
	Socket socket;
	InputStream inputStream;
	OutputStream outputStream;
	public TCPTunnelHandler(RtpPacketSink rtpPacketSink,
			RtpSessionManager rtpSessionManager, ClientTunnel.UdpSipProxy udpSipProxy,
			String localTunnelAddress, int localTunnelPort,
			String serverTunnelAddress, int serverTunnelPort) {
		super(rtpPacketSink, rtpSessionManager, udpSipProxy, localTunnelAddress,
				localTunnelPort, serverTunnelAddress, serverTunnelPort);
	}

	@Override
	public boolean start() {
		// Status is set before the thread starts so that the loop's first check sees Started; the
		// method always returns true.
		status = ClientTunnel.Status.Started;
		Thread thread = new Thread(this);
		thread.start();
		return true;
	}
	private synchronized boolean connect() {
		boolean result = true;
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			// the reader or a writer has just connected: one connection is shared
			return result;
		}
		try {
			SocketAddress remoteAddress = new InetSocketAddress(serverTunnelAddress, serverTunnelPort);
	        socket = new Socket();
	        socket.connect(remoteAddress);
	        socket.setKeepAlive(true);
	        inputStream = socket.getInputStream();
	        outputStream = socket.getOutputStream();
		} catch (Exception e) {
			socket = null;
			log.fatal(e.getMessage());
			result = false;
		}
			
		
		return result;
		
	}
	@Override
	public void run() {
		while (status == ClientTunnel.Status.Started) {
		    if ((socket == null || !socket.isConnected() || socket.isClosed())) {
				
				if(!connect()) {
		        	try {
		        		Thread.sleep(1000);
		    		} catch (InterruptedException e) {
		    			log.fatal(e.getMessage());
		    		}
					continue;
		        }

		    }
		    try {
		    	
				// the decrypted 4-byte header tells the full packet length
				byte [] header = readPayload(4);
				

				if (header[0] == 0 && header[1] == 0) {
					socket.close();
				}

				int neededBytes = AdmPacket.neededBytes(Utils.EnDeCrypt(header, Utils.KEY));
				// A zero length means there is no packet to assemble, so the loop pauses 10 ms and
				// reads the next header.
				if (neededBytes == 0) {
					Thread.sleep(10);
					continue;
				}
				// A length shorter than the header cannot be valid, so the connection is dropped
				// and the next pass reconnects.
				if (neededBytes < header.length) {
					log.fatal("Invalid packet length " + neededBytes);
					socket.close();
					continue;
				}
				// For a length of 100, 96 more bytes are read, and the 100-byte packet handed on
				// starts with the header.
				byte[] payload = readPayload(neededBytes - header.length);
				byte[] packet = new byte[header.length + payload.length];
				System.arraycopy(header, 0, packet, 0, header.length);
				System.arraycopy(payload, 0, packet, header.length, payload.length);
				channelRead0(packet);
				
			} catch (Exception e) {
				log.fatal(e.getMessage(), e);
				if (e instanceof IOException) {
					try {
						// the read failed: closed, so the loop connects again
						socket.close();
					} catch (Exception closeError) {
						log.fatal(closeError.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Blocks until exactly length bytes have arrived, reading at most 8192 bytes per call; a
	 * length of zero returns an empty array. End of stream before then throws EOFException, which
	 * run handles by closing the socket.
	 */
	private byte[] readPayload(int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException("Connection closed while reading packet");
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public void stop() {
		// Closing the socket breaks a reader blocked in read, which then sees Stopped and leaves
		// the loop.
		status = ClientTunnel.Status.Stopped;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.fatal(e.getMessage());
			}
		}
		
	}

	@Override
	public void writeAndFlush(byte[] data) {
		// Connects on demand; if that fails, the write below fails too and is only logged, so the
		// data is dropped.
		if (socket == null || !socket.isConnected() || socket.isClosed()) {
			connect();
		}
		try {
			if (!socket.isClosed()) {
				outputStream.write(data);
			}
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
	}
	
	@Override
	public void sendKeepAlive() {
	}

}
