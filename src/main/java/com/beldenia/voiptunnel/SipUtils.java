/*
 * Rewrites SIP messages so they can be relayed through a proxy, using the JAIN SIP API with its
 * NIST implementation and the JAIN SDP API. parseMessage turns raw text into a Request or
 * Response. Most other methods change a parsed message in place and return that same object, so
 * calls can be chained. The header helpers point Route, Record-Route, Via, Contact, To and From at
 * a given host and port, while the SDP helpers read or replace the first media stream's address
 * and port. Helpers that catch an exception log it and return the message as it stands, so a
 * failure leaves it partly changed instead of throwing.
 */
package com.beldenia.voiptunnel;

import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.core.Host;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import org.apache.log4j.Logger;

public class SipUtils {
	static Logger log = Logger.getLogger(SipUtils.class);
    /**
     * Sample INVITE whose SDP body offers one audio stream; its c= and m= lines are what
     * getMediaAddress and replaceMediaAddress read and rewrite.
     */
    static String request = 
    		"INVITE sip:0015550100@172.16.140.1 SIP/2.0\n"+
			"Via: SIP/2.0/UDP 172.16.140.1:56447;rport;branch=z9hG4bKPj8t0-YIrbYsE4PtnYgjohJvOpGcE61Kbi\n"+
			"Max-Forwards: 70\n"+
			"From: \"localhost\" <sip:user1$Demo@172.16.140.1>;tag=dq9JVmjC7QxIiiIFJ9E7rC0ZeCFmc3v8\n"+
			"To: <sip:0015550100@172.16.140.1>\n"+
			"Contact: \"localhost\" <sip:user1$Demo@172.16.140.1:56447;ob>\n"+
			"Call-ID: UwRA0Du5knknRaNa3URlrxvFgH2jh1o7\n"+
			"CSeq: 12685 INVITE\n"+
			"Allow: PRACK, INVITE, ACK, BYE, CANCEL, UPDATE, INFO, SUBSCRIBE, NOTIFY, REFER, MESSAGE, OPTIONS\n"+
			"Supported: replaces, 100rel, timer, norefersub\n"+
			"Session-Expires: 1800\n"+
			"Min-SE: 90\n"+
			"User-Agent: Telephone 1.1.2\n"+
			"Content-Type: application/sdp\n"+
			"Content-Length:   462\n"+
			"\n"+
			"v=0\n"+
			"o=- 3594400867 3594400867 IN IP4 192.168.1.68\n"+
			"s=pjmedia\n"+
			"b=AS:84\n"+
			"t=0 0\n"+
			"a=X-nat:0\n"+
			"m=audio 40000 RTP/AVP 103 102 104 109 3 0 8 9 101\n"+
			"c=IN IP4 192.168.1.68\n"+
			"b=TIAS:64000\n"+
			"a=rtcp:40001 IN IP4 192.168.1.68\n"+
			"a=sendrecv\n"+
			"a=rtpmap:103 speex/16000\n"+
			"a=rtpmap:102 speex/8000\n"+
			"a=rtpmap:104 speex/32000\n"+
			"a=rtpmap:109 iLBC/8000\n"+
			"a=fmtp:109 mode=30\n"+
			"a=rtpmap:3 GSM/8000\n"+
			"a=rtpmap:0 PCMU/8000\n"+
			"a=rtpmap:8 PCMA/8000\n"+
			"a=rtpmap:9 G722/8000\n"+
			"a=rtpmap:101 telephone-event/8000\n"+
			"a=fmtp:101 0-15\n";
    /**
     * Sample 503 response; its first line is a status line rather than a method name, so
     * parseMessage sends it to createResponse.
     */
    static String responseServiceNotAvailable =
    		"SIP/2.0 503 Service Unavailable\n"+
    		"Via: SIP/2.0/UDP 172.16.34.1:5070;rport=5070;branch=z9hG4bKPjV.FcbVG6paI7k9oIKkah16ay1qyAA1zf,SIP/2.0/UDP 172.16.140.1:65021;rport;branch=z9hG4bKPjV.FcbVG6paI7k9oIKkah16ay1qyAA1zf\n"+
			"Max-Forwards: 70\n"+
			"From: \"localhost\" <sip:user1$Demo@172.16.140.1>;tag=HNoUryh7HmEIux45DtCecEA-Pdi3WKp.\n"+
			"To: <sip:0015550100@172.16.140.1>;tag=m3KcF99246erN\n"+
			"Call-ID: RLHXN2uvjtYpj7kEOZSztZmYowypcBX2\n"+
			"CSeq: 29767 INVITE\n"+
			"User-Agent: FreeSWITCH-mod_sofia/1.2.3\n"+
			"Accept: application/sdp\n"+
			"Allow: INVITE,ACK,BYE,CANCEL,OPTIONS,MESSAGE,INFO,UPDATE,REGISTER,REFER,NOTIFY,PUBLISH,SUBSCRIBE\n"+
			"Supported: timer,precondition,path,replaces\n"+
			"Allow-Events: talk,hold,conference,presence,dialog,line-seize,call-info,sla,include-session-description,presence.winfo,message-summary,refer\n"+
			"Reason: Q.850;cause=8;text=\"UNKNOWN\"\n"+
			"Remote-Party-ID: \"0015550100\" <sip:0015550100@172.16.140.1>;party=calling;privacy=off;screen=no\n"+
			"Content-Length: 0\n";
	
    /**
     * Returns the parsed message, or null when parsing throws or when the text starts with NOTIFY.
     */
    static Message parseMessage(String sipMessage) {
    	Message result = null;
    	SipFactory sipFactory = SipFactory.getInstance();
    	// Selects the NIST implementation, which the cast to MessageFactoryImpl below depends on.
    	sipFactory.setPathName("gov.nist");
    	try {
    		MessageFactoryImpl messageFactory = (MessageFactoryImpl) sipFactory.createMessageFactory();
    		messageFactory.setStrict(false);
    		// Text that starts with a known request method is parsed as a request, and anything
    		// else as a response; for example "SIP/2.0 503 Service Unavailable" matches none of
    		// these prefixes and goes to createResponse.
    		if (!sipMessage.startsWith("INVITE") &&
    				!sipMessage.startsWith("CANCEL") &&
    				!sipMessage.startsWith("ACK") &&
    				!sipMessage.startsWith("REGISTER") &&
    				!sipMessage.startsWith("SUBSCRIBE") &&
    				!sipMessage.startsWith("BYE") &&
    				!sipMessage.startsWith("MESSAGE") &&
    				!sipMessage.startsWith("INFO") &&
    				!sipMessage.startsWith("NOTIFY") &&
    				!sipMessage.startsWith("OPTIONS") &&
    				!sipMessage.startsWith("PRACK") &&
    				!sipMessage.startsWith("PUBLISH") &&
    				!sipMessage.startsWith("REFER") &&
    				!sipMessage.startsWith("UPDATE")) {
    			result =
            		messageFactory.createResponse(sipMessage);
    		} else {
    			// NOTIFY text is recognised as a request but not parsed, so result stays null for
    			// it.
    			if (!sipMessage.startsWith("NOTIFY")) {//specific treatment for notify
    			result =
    					messageFactory.createRequest(sipMessage);
    			}
    		}
    	} catch (Exception e) {
    		// Parse errors are only printed, and the method then returns null.
    		e.printStackTrace();
    	}
    	return result;
	}

    /**
     * Reads the media endpoint from the SDP body: the connection address, taken at session level
     * or else from the first media description, paired with that media's port. For the sample
     * INVITE this gives the c= address with port 40000. Returns null when Content-Length is zero
     * or the body cannot be parsed.
     */
    public static SimpleNetAddress getMediaAddress(Message message) {
    	SimpleNetAddress result = null;
    	if (message.getContentLength().
					getContentLength() == 0) {
			result = null;
		} else {
	    	byte[] contentBytes = message.
				getRawContent();
			String content = new String(contentBytes);
			try {
				SdpFactory sdpFactory = SdpFactory.getInstance();
	
				SessionDescription sessionDescription =
					sdpFactory.createSessionDescription(content);
				// Only the first m= line is used; any further media streams are ignored.
				MediaDescription mediaDescription =
					(MediaDescription)
						sessionDescription
							.getMediaDescriptions(false).get(0);
				Connection connection =
					sessionDescription.getConnection();
				// A session-level c= line takes precedence, and the media-level one is used only
				// when the session has none.
				if (connection == null) {
					connection = mediaDescription.getConnection();
				}
				Media media = mediaDescription.getMedia();
				result =  new SimpleNetAddress(
							connection.getAddress(), media.getMediaPort());
			} catch (Exception e) {
				log.fatal(e.getMessage(), e);
			}
		}
		return result;
    }
    /**
     * Rewrites the SDP body so media flows to host and port. The origin address, the chosen
     * connection address, the first media's port and its rtcp attribute all change, and then the
     * body is stored back with the message's existing Content-Type. A message with zero
     * Content-Length is returned unchanged.
     */
    public static Message replaceMediaAddress(Message message, String host, int port) {
    	if (message.getContentLength().
				getContentLength() == 0) {

		} else {
	    	byte[] contentBytes = message.
				getRawContent();
			String content = new String(contentBytes);
			try {
				SdpFactory sdpFactory = SdpFactory.getInstance();
	
				SessionDescription sessionDescription =
					sdpFactory.createSessionDescription(content);
				Origin origin = sessionDescription.getOrigin();
				origin.setAddress(host);
				MediaDescription mediaDescription =
					(MediaDescription)
						sessionDescription
							.getMediaDescriptions(false).get(0);
				Connection connection =
					sessionDescription.getConnection();
				if (connection == null) {
					connection = mediaDescription.getConnection();
				}
				connection.setAddress(host);
				// The connection is written back at session level even when it came from the media
				// description, so afterwards the session-level c= line carries host.
				sessionDescription.setConnection(connection);
				Media media = mediaDescription.getMedia();
				media.setMediaPort(port);
				// RTCP is announced on the next port up: for port 40000 the rtcp value becomes
				// "40001 IN IP4 " followed by host.
				mediaDescription.setAttribute("rtcp", 
											  String.format("%d IN IP4 %s", port+1, host));
				message.setContent(sessionDescription.toString(), (ContentTypeHeader) message.getHeader("Content-Type"));
			} catch (Exception e) {
				log.fatal(e.getMessage(), e);
			}
		}
		return message;
    }
    /**
     * Replaces any Route headers with a single loose-routing Route to address:port, whereas
     * addRoute puts one on top and keeps the rest.
     */
    public static Message setRoute(Message message, String address, int port) {
    	SipFactory sipFactory = SipFactory.getInstance();
    	sipFactory.setPathName("gov.nist");
    	try {
    		AddressFactory addressFactory =
    			sipFactory.createAddressFactory();
    		HeaderFactory headerFactory =
    			sipFactory.createHeaderFactory();
    		SipUri sipUri = new SipUri();
    		sipUri.setHost(address);
    		sipUri.setPort(port);
    		// The lr parameter marks the URI as a loose router, so the next hop keeps the
    		// Request-URI and routes by this header.
    		sipUri.setLrParam();
    		Address sipAddress =
    			addressFactory.createAddress(sipUri);
    		RouteHeader route =
    			headerFactory.createRouteHeader(sipAddress);
    		message.setHeader(route);
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    /**
     * Points the existing Request-URI at address:port in place and keeps its user part and
     * parameters; a URI that is not a SipUri makes the cast fail, and that failure is only logged.
     */
    public static Request setRequestURI(Request request, String address, int port) {
    	try {
    		SipUri sipUri = (SipUri) request.getRequestURI();
    		sipUri.setHost(new Host(address, port));
    		sipUri.setPort(port);
    		request.setRequestURI(sipUri);
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return request;
    }
    /**
     * Changes only the host and port of the To URI, so the user part survives; a message without a
     * To header is left as it is.
     */
    public static Message setToAddress(Message message, String address, int port) {
    	try {
    		ToHeader toHeader = (ToHeader) message.getHeader(ToHeader.NAME);
    		
			if (toHeader != null) {
				Address toAddress = toHeader.getAddress();
				SipUri sipUri = (SipUri) toAddress.getURI();
				sipUri.setHost(new Host(address,port));
				sipUri.setPort(port);
				// The URI was changed through the header's own object, and setHeader stores that
				// header back in the message.
				message.setHeader(toHeader);
			}
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    /**
     * Same rewrite as setToAddress, applied to the From URI; the tag and display name are left as
     * they are.
     */
    public static Message setFromAddress(Message message, String address, int port) {
    	try {
    		FromHeader fromHeader = (FromHeader) message.getHeader(FromHeader.NAME);
			if (fromHeader != null) {
				Address fromAddress = fromHeader.getAddress();
				SipUri sipUri = (SipUri) fromAddress.getURI();
				sipUri.setHost(new Host(address,port));
				sipUri.setPort(port);
				message.setHeader(fromHeader);
			}
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    /**
     * Puts a loose-routing Record-Route for address:port above any Record-Route headers already
     * present.
     */
    public static Message addRecordRoute(Message message, String address, int port) {
    	SipFactory sipFactory = SipFactory.getInstance();
    	sipFactory.setPathName("gov.nist");
    	try {
    		AddressFactory addressFactory =
    			sipFactory.createAddressFactory();
    		HeaderFactory headerFactory =
    			sipFactory.createHeaderFactory();
    		SipUri sipUri = new SipUri();
    		sipUri.setHost(address);
    		sipUri.setPort(port);
    		sipUri.setLrParam();
    		Address sipAddress =
    			addressFactory.createAddress(sipUri);
    		RecordRouteHeader recordRoute =
    			headerFactory.createRecordRouteHeader(sipAddress);
    		message.addFirst(recordRoute);
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    /**
     * Like setRoute, but adds the Route on top of any existing ones instead of replacing them.
     */
    public static Message addRoute(Message message, String address, int port) {
    	SipFactory sipFactory = SipFactory.getInstance();
    	sipFactory.setPathName("gov.nist");
    	try {
    		AddressFactory addressFactory =
    			sipFactory.createAddressFactory();
    		HeaderFactory headerFactory =
    			sipFactory.createHeaderFactory();
    		SipUri sipUri = new SipUri();
    		sipUri.setHost(address);
    		sipUri.setPort(port);
    		sipUri.setLrParam();
    		Address sipAddress =
    			addressFactory.createAddress(sipUri);
    		RouteHeader route = headerFactory.createRouteHeader(sipAddress);
    		message.addFirst(route);
    		
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    /**
     * Puts a UDP Via for address:port on top of the existing Via headers; no branch value is
     * supplied.
     */
    public static Message addVia(Message message, String address, int port) {
    	SipFactory sipFactory = SipFactory.getInstance();
    	sipFactory.setPathName("gov.nist");
    	try {
    		HeaderFactory headerFactory =
    			sipFactory.createHeaderFactory();
    		ViaHeader viaHeader = headerFactory.createViaHeader(address, port, "udp", null);
    		message.addFirst(viaHeader);
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    
    /**
     * Prepares a request for forwarding to the proxy. Record-Route and Via put the listen address
     * on the path of later requests and responses, and Contact moves to the listen address. The
     * Request-URI, To and From hosts are then set to the proxy. The steps run in this order and
     * stop at the first exception, which is logged, so earlier changes stay in place.
     */
    public static Request updateRequestHeaderForProxy(Request request, String sipListenAddress, int sipListenPort, String sipProxyAddress, int sipProxyPort) {
    	SipFactory sipFactory = SipFactory.getInstance();
    	sipFactory.setPathName("gov.nist");
    	try {
    		AddressFactory addressFactory =
    			sipFactory.createAddressFactory();
    		HeaderFactory headerFactory =
    			sipFactory.createHeaderFactory();
    		SipUri sipUri = new SipUri();
    		sipUri.setHost(sipListenAddress);
    		sipUri.setPort(sipListenPort);
    		sipUri.setLrParam();
    		Address sipAddress =
    			addressFactory.createAddress(sipUri);
    		RecordRouteHeader recordRoute =
    			headerFactory.createRecordRouteHeader(sipAddress);
    		request.addFirst(recordRoute);
    		//add via
    		ViaHeader viaHeader = headerFactory.createViaHeader(sipListenAddress, sipListenPort, "udp", null);
    		// Added after the Record-Route, and both use addFirst, so each ends up as the topmost
    		// header of its own kind.
    		request.addFirst(viaHeader);
    		//update contact
    		ContactHeader cHeader = (ContactHeader) request
                    .getHeader(ContactHeader.NAME);
            // Only the host and port change; the user part and parameters, such as ob in the
            // sample Contact, stay.
            if (cHeader != null) {
                final Address contactAddress = cHeader.getAddress();
                final SipUri contactUri = (SipUri) contactAddress.getURI();
                contactUri.setHost(sipListenAddress);
                contactUri.setPort(sipListenPort);
                contactAddress.setURI(contactUri);
                cHeader.setAddress(contactAddress);
                request.setHeader(cHeader);
            }
           
            
            // The Request-URI, To and From all get the proxy's host and port and keep their user
            // parts.
            SipUri requestUri = (SipUri) request.getRequestURI();
            requestUri.setHost(new Host(sipProxyAddress, sipProxyPort));
            requestUri.setPort(sipProxyPort);
            
            request.setRequestURI(requestUri);
            //set To
            ToHeader toHeader = (ToHeader) request .getHeader(ToHeader.NAME);
    		
			if (toHeader != null) {
				
				SipUri toUri = (SipUri) toHeader.getAddress().getURI();
				toUri.setHost(new Host(sipProxyAddress,sipProxyPort));
				toUri.setPort(sipProxyPort);
				request.setHeader(toHeader);
			}
			FromHeader fromHeader = (FromHeader) request  .getHeader(FromHeader.NAME);
	    	if (fromHeader != null) {
	    		SipUri fromUri = (SipUri) fromHeader.getAddress().getURI();
	    		fromUri.setHost(new Host(sipProxyAddress,sipProxyPort));
	    		fromUri.setPort(sipProxyPort);
				request.setHeader(fromHeader);
			}
    		
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return request;
    }
    /**
     * Same Contact rewrite as in updateRequestHeaderForProxy, usable on any message.
     */
    public static Message setContactHeader(Message message, String address, int port) {
    	try {
    		ContactHeader cHeader = (ContactHeader) message.getHeader(ContactHeader.NAME);
            if (cHeader != null) {
                final Address contactAddress = cHeader.getAddress();
                final SipUri contactUri = (SipUri) contactAddress.getURI();
                contactUri.setHost(address);
                contactUri.setPort(port);
                contactAddress.setURI(contactUri);
                cHeader.setAddress(contactAddress);
                message.setHeader(cHeader);
            }        
    	} catch (Exception e) {
    		log.fatal(e.getMessage(), e);
    	}
    	return message;
    }
    /**
     * Parses the sample 503 response and prints its status code; prints nothing if the parse
     * yields null or a request.
     */
    public static void testServiceNotAvailableResponse() {
    	Message message = parseMessage(responseServiceNotAvailable);
    	if (message instanceof Response) {
    		Response response = (Response) message;
    		System.out.println(response.getStatusCode());
    	}
    }
	public static void main(String[] args) {
		testServiceNotAvailableResponse();
	}
	/**
	 * Returns the user part of the To URI, or null when there is no To header. No exception is
	 * caught here, so a non-SIP URI makes the cast throw to the caller.
	 */
	public static String getToUser(Message message) {
		String result = null;
		ToHeader toHeader = (ToHeader) message.getHeader(ToHeader.NAME);
		if (toHeader != null) {
			SipUri uri = (SipUri) toHeader.getAddress().getURI();
			if (uri != null) {
				result = uri.getUser();
			}
		}
		return result;
	}
}
