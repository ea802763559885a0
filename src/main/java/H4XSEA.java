/*
 * Turns a byte stream of SOAP request XML into HTTP POSTs over a plain or TLS socket and forwards
 * each reply byte to the owning DataSink. meta reads options that pick the SOAP variant and call
 * connect, which splits the address into host, port and path and opens the socket; a later -put
 * option closes it. data collects bytes until a closing tag ending in Request> completes a
 * request, then wraps it in an envelope, sends it and reads the answer through receive. Session
 * and guarantee ids found in a reply are kept in fields and inserted at the start of later request
 * elements.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class H4XSEA implements DataSink {
	/**
	 * Switched on by a -test option in meta and never switched off; it gates the console tracing.
	 */
	private boolean debug = false;
	private DataSink channel;
	/**
	 * Scratch values reused by connect and data; each is set before it is read, so nothing passes
	 * between calls through them.
	 */
	private String working, temp;
	private int markA, markB, markC;
	/**
	 * 's' for TLS, 'h' for plain sockets; connect sets it from the address prefix, and an address
	 * with neither prefix keeps the previous value.
	 */
	private int scheme = 's';
	private String host;
	private int port = 0;
	private String path;
	private Socket plainSocket = null;
	private javax.net.ssl.SSLContext context;
	private javax.net.ssl.SSLSocketFactory factory;
	private javax.net.ssl.SSLSocket sslSocket = null;
	private javax.net.ssl.SSLSession session;
	private java.security.cert.X509Certificate cert;
	private OutputStream outputStream = null;
	private InputStream inStream = null;
	/**
	 * D2037 or D2038, set by meta before each connect; D2037 puts an xmlns:mob attribute on the
	 * request element, while D2038 declares a set of prefixes on the envelope instead.
	 */
	private String soapVersion = "D2037";
	/**
	 * Whole session element copied from the first reply that carries one; it is only written while
	 * empty, so once set it stays for the object's life and goes into every later request element.
	 */
	private String sessionXml = "";
	private int bufferSize = 4096;
	private StringBuffer xmlBuffer = new StringBuffer(bufferSize);
	// 0 before the first tag, 2 inside the opening tag of a request, 4 past it
	private int parseState = 0;
	/**
	 * garantieID element built from a reply; it is inserted into the next request only and then
	 * cleared.
	 */
	private String guaranteeElement = "";

	H4XSEA(DataSink channel) {
		// keep the channel that receives the data stream
		this.channel = channel;
	}

	/**
	 * Header and body go out as one UTF-8 buffer; Content-Length counts the body's UTF-8 bytes,
	 * not its chars, so a 10-char body holding one two-byte character declares 11.
	 */
	private final void send(OutputStream stream, String text) throws IOException {
		// send soap start string with body
		// throws: IOException
		if (stream == null) { throw new IOException("no connection to " + host + ":" + port); }
		if (debug) System.out.println(" ");
		if (debug) System.out.println(" ");
		if (debug) System.out.println("cnh: " + host);
		if (debug) System.out.println("cnp: " + port);
		if (debug) System.out.println("cnf: " + path);
		if (debug) System.out.println("cix: " + sessionXml);
		if (debug) System.out.println("GSMG " + guaranteeElement);
		if (debug) System.out.println("cox: " + text);
		if (debug) System.out.flush();
		stream.write((
			"POST " + path + " HTTP/1.1" + "\r\n"
			+ "Content-Type: text/xml; charset=UTF-8" + "\r\n"
			+ "SOAPAction: \"\"" + "\r\n"
			+ "User-Agent: PGOBRIXX/32.0 (2010MAR18PE)" + "\r\n"
			+ "Host: " + host + ":" + port + "\r\n"
			+ "Content-Length: " + text.getBytes("UTF-8").length + "\r\n"
			+ "\r\n"
			+ text + ""
		).getBytes("UTF-8"));
		// empty line needed to signal end of header
		stream.flush();
	}

	/**
	 * Each byte goes to channel.data before it is appended, so the channel sees the whole reply,
	 * headers included. Reading stops at end of stream or once the text so far holds the SOAP
	 * envelope end tag or, ignoring case, an HTML end tag; any bytes after that stay unread in the
	 * stream.
	 */
	private final String receive(InputStream stream) throws IOException {
		// read the reply until the soap envelope or html page ends
		// throws: IOException
		String text = "";
		StringBuffer buffer = new StringBuffer(4096);
		int b;
		while ((b = stream.read()) != -1) {
			channel.data(b);
			if (b == -1) {
				text = buffer.toString();
				break;
			}
			buffer.append((char) b);
			text = buffer.toString();
			if ((text.indexOf("</soapenv:Envelope>") != -1)
			|| (text.toLowerCase().indexOf("</html>") != -1)
			) break;
		}
		return text;
	}

	/**
	 * CR and LF are dropped, and nothing before the first '<' is kept. The first opening tag is
	 * completed with the mob namespace (D2037 only), the session element and any guarantee
	 * element. When the buffer ends in one whole closing tag whose name ends in Request, the
	 * buffer is sent as a SOAP body and the reply is scanned for ids.
	 */
	public final void data(int b) throws IOException {
		// parse web soap input stream
		// throws: IOException
		switch (b) {
		case 13:
		case 10:	break;
		// Only the very first '<' changes the state; later ones are just stored.
		case '<':	if (parseState == 0) { parseState = 2; }
					xmlBuffer.append((char) b);
					break;
		case '>':	if (parseState == 2) {
						parseState = 4;
						// Closing the request's opening tag, so the injected session and guarantee
						// elements become its first children.
						xmlBuffer.append(((soapVersion.endsWith("2037")) ? (" xmlns:mob=\"https://" + host + path + "\"") : ("")) + ">" + sessionXml + guaranteeElement );
						guaranteeElement = "";
					}
					else if (parseState >= 2) { xmlBuffer.append((char) b); }
					markA = (working = xmlBuffer.toString()).lastIndexOf("</");
					// The tail from the last </ must reduce to exactly </ and > once every other
					// character is removed, so it is a single closing tag: a tail
					// </mob:getRequest> reduces to </> and triggers the send, while
					// </a/getRequest> reduces to <//> and does not.
					if ((markA >= 0) && (working.endsWith("Request>")) && (working.substring(markA).replaceAll("[^</>]", "").equals("</>"))) {
						send(outputStream, (""
							+ "<?xml version='1.0' encoding='UTF-8'?>" + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"https://" + host + path + "\"" + ((soapVersion.endsWith("2038")) ? (
								" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
								+ " xmlns:bin=\"https://" + host + path + "\""
								+ " xmlns:bes=\"https://" + host + path + "/Bestellung\""
								+ " xmlns:rec=\"https://" + host + path + "/Rechnung\""
								+ " xmlns:hdl=\"https://" + host + path + "/Haendler\""
								+ " xmlns:b=\"https://" + host + path + "/Bestellung\""
								+ " xmlns:bs=\"https://" + host + path + "/Bestellung\""
								+ " xmlns:haen=\"https://" + host + path + "/Haendler\""
								+ " xmlns:r=\"https://" + host + path + "/Rechnung\""
								+ " xmlns:pr=\"https://" + host + path + "/Ausstattung\""
								+ " xmlns:seat=\"https://" + host + path + "/Common\""
							) : ("")) + ">"
							+ "<soapenv:Header/>" + "<soapenv:Body>" + xmlBuffer.toString() + "</soapenv:Body>" + "</soapenv:Envelope>" + ""
						));
						xmlBuffer = new StringBuffer(bufferSize);
						xmlBuffer.setLength(0);
						// State 2 makes the next '>' again close an opening tag and receive the
						// injected elements; unlike state 0, characters before the next '<' are
						// kept.
						parseState = 2;
						// The reply has already gone to the channel byte by byte; this copy is
						// only scanned for ids.
						working = receive(inStream);
						if (debug) { System.out.println(" "); }
						if (debug) { System.out.println("wk1: " + working); }
						if (debug) { System.out.flush(); }
						// Three session tag spellings are tried in turn, each needing an XML
						// declaration before the tag and its end tag after it; the first match
						// wins because later tries need sessionXml to be empty. max picks
						// whichever start form was found, and the added 12 is the length of
						// </sessionID>, so the whole element is copied.
						markC = working.indexOf("<?xml ");
						markA = java.lang.Math.max(working.indexOf("<sessionID>"), working.indexOf("<sessionID "));
						markB = working.indexOf("</sessionID>");
						if ((sessionXml.length() == 0) && (markC >= 0) && (markA > markC) && (markB > markA)) { sessionXml = working.substring(markA + 0, markB + 12); }
						markC = working.indexOf("<?xml ");
						markA = java.lang.Math.max(working.indexOf("<mob:sessionID>"), working.indexOf("<mob:sessionID "));
						markB = working.indexOf("</mob:sessionID>");
						// 16 is the length of </mob:sessionID>.
						if ((sessionXml.length() == 0) && (markC >= 0) && (markA > markC) && (markB > markA)) { sessionXml = working.substring(markA + 0, markB + 16); }
						markC = working.indexOf("<?xml ");
						markA = java.lang.Math.max(working.indexOf("<sessionId>"), working.indexOf("<sessionId "));
						markB = working.indexOf("</sessionId>");
						if ((sessionXml.length() == 0) && (markC >= 0) && (markA > markC) && (markB > markA)) { sessionXml = working.substring(markA + 0, markB + 12); }
						// session id under the namespace prefix of the first body element
						markC = working.indexOf("<?xml ");
						markA = markB = 0;
						if (markC >= 0) { markC = working.indexOf("<soapenv:Body>", markC + 1); }
						if (markC >= 0) {
							markC = working.indexOf("<", markC + 1);
							markA = working.indexOf(":", markC + 1);
							markB = working.indexOf(">", markC + 1);
							// temp becomes the prefix of the body's first element with its colon,
							// for example <ns1:, or just < when that tag has no colon before its
							// >.
							temp = ((markA > markC) && (markA < markB)) ? (working.substring(markC + 0, markA + 1)) : ("<");
							markA = java.lang.Math.max(working.indexOf(temp + "sessionId>"), working.indexOf(temp + "sessionId "));
							markB = working.indexOf("</" + temp.substring(1) + "sessionId>");
						}
						// The element is renamed to the bin prefix: for
						// <ns1:sessionId>42</ns1:sessionId>, skipping temp's 5 chars leaves
						// sessionId>42, giving <bin:sessionId>42</bin:sessionId>.
						if ((sessionXml.length() == 0) && (markC >= 0) && (markA > markC) && (markB > markA)) { sessionXml = "<bin:" + working.substring(markA + temp.length(), markB + 0) + "</bin:sessionId>"; }
						markC = working.indexOf("<?xml ");
						markA = markB = 0;
						// The guarantee id is the first id element after the first </fahrzeug>,
						// taking whichever of <id> or <id with attributes comes first.
						if (markC >= 0) { markC = working.indexOf("</fahrzeug>", markC + 1); }
						if (markC >= 0) {
							markA = working.indexOf("<id>", markC + 1);
							markB = working.indexOf("<id ", markC + 1);
							if ((markB >= 0) && ((markA < 0) || (markB < markA))) { markA = markB; }
						}
						if (markA >= 0) { markB = working.indexOf("</id>", markA + 1); }
						// Only the text after the start tag's > is kept, so <id a="x">77 gives
						// <garantieID>77</garantieID>; it is set only while empty, so a value not
						// yet sent is not replaced.
						if ((guaranteeElement.length() == 0) && (markC >= 0) && (markC >= 0) && (markA > markC) && (markB > markA)) {
							temp = working.substring(markA + 0, markB); 
							guaranteeElement = "<garantieID>" + temp.substring(temp.indexOf(">") + 1) + "</garantieID>";
							if (debug) { System.out.println(" "); }
							if (debug) { System.out.println("GSMG=" + guaranteeElement); }
						}
					}
					break;
		// Each byte becomes one char from 0 to 255; in state 0 it is dropped.
		default:	if (parseState >= 2) { xmlBuffer.append((char) (b & 0xff)); }
					break;
		} // switch
	}

	/**
	 * An address such as h:8443/a/b gives host h, port 8443 and path /a/b, and one without a slash
	 * gets path /. Failures are printed, not thrown, and leave the stream fields as they were, so
	 * with no earlier connection the next send throws its no-connection error.
	 */
	private final String connect(String address) throws IOException {
		// accept socket stream from address
		// throws: IOException
		if (debug) { System.out.println("* seat: " + address); }
		working = address;
		if (working.toLowerCase().startsWith("http://")) { scheme = 'h'; working = working.substring(7); }
		if (working.toLowerCase().startsWith("https://")) { scheme = 's'; working = working.substring(8); }
		if ((markA = working.indexOf("/")) >= 0) { host = working.substring(0, markA); working = working.substring(markA + 1); }
		else { host = working; working = ""; }
		path = "/" + working;
		working = host;
		// Without a colon, working still holds the host name, so parsing it as a port fails.
		if ((markA = working.indexOf(":")) >= 0) { host = working.substring(0, markA); working = working.substring(markA + 1); }
		else { host = working; }
		port = 0; // a missing or bad port falls back to the scheme default
		try { port = Integer.parseInt(working); }
		catch (Exception e) { }
		if ((port <= 0) || (port >= 65536)) { port = (scheme == 's') ? (443) : (80); }
		// The channel hears of the address before any attempt, so it is told even when connecting
		// fails.
		channel.meta(new String[] { "-mbr/" + address });
		try {
			if (scheme == 's') {
				context = javax.net.ssl.SSLContext.getInstance("SSL");
				// default trust managers verify the server certificate chain
				context.init(null, null, null);
				factory = context.getSocketFactory();
				sslSocket = (javax.net.ssl.SSLSocket) factory.createSocket(host, port);
				// check that the certificate matches the host name
				javax.net.ssl.SSLParameters parameters = sslSocket.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(parameters);
				if (this.debug) {
					sslSocket.addHandshakeCompletedListener(
						new javax.net.ssl.HandshakeCompletedListener() {
							public void handshakeCompleted(javax.net.ssl.HandshakeCompletedEvent event) {
								 System.out.println("Handshake finished.");
								 System.out.println("* CipherSuite: " + event.getCipherSuite());
								 System.out.println("* SessionId: " + event.getSession());
								 System.out.println("* PeerHost: " + event.getSession().getPeerHost());
								 System.out.println("* Protocol: " + event.getSession().getProtocol());
								 System.out.println("* ValueNames: " + event.getSession().getValueNames().length);
							}
						}
					);
				}
				String[] enabled = sslSocket.getEnabledCipherSuites();
				sslSocket.setEnabledCipherSuites(enabled);
				for(int i = 0; i < enabled.length; i++) {
				}
				// getSession starts the handshake if needed; when that fails the session has no
				// peer certificates and the lookup below throws.
				session = sslSocket.getSession();
				try {
					cert = (java.security.cert.X509Certificate)session.getPeerCertificates()[0];
					if (this.debug) System.out.println(session.getPeerHost() + " gave cert belonging to:");
					if (this.debug) System.out.println(" [" + cert.getSubjectDN().getName() + "]");
					if (this.debug) System.out.println("The certificate bears the signature of:");
					if (this.debug) System.out.println(" [" + cert.getIssuerDN().getName() + "]");
				}
				catch (javax.net.ssl.SSLPeerUnverifiedException e) {
					if (this.debug) System.err.println(e);
					if (this.debug) System.err.println(session.getPeerHost() + " w/out valid cert");
					// Rethrown so the outer catch prints it and no streams are set.
					throw e;
				}
				inStream = sslSocket.getInputStream();
				outputStream = sslSocket.getOutputStream();
			} else {
				plainSocket = new Socket(host, port);
				inStream = plainSocket.getInputStream();
				outputStream = plainSocket.getOutputStream();
			}
			// Buffered because receive reads one byte per call.
			inStream = new BufferedInputStream(inStream);
			// A new connection starts a new request, but the session and guarantee elements are
			// kept.
			parseState = 0;
			xmlBuffer = new StringBuffer(bufferSize);
		}
		catch (IOException e) { System.err.println(e); }
		catch (Exception e) { System.err.println(e); }
		return "";
	}

	/**
	 * Options are handled in order, and -test turns on tracing for itself and everything after. A
	 * -get: or -get/ prefix is stripped so the rest is read as another option, so -get:-d2038/h/p
	 * connects with D2038. -mga/ and -d2037/ both select D2037. IOExceptions reaching here are
	 * printed only with tracing on.
	 */
	public final String meta(String[] markN) {
		// accept open, close and set options
		String option = "";
		for (int i = 0; i < markN.length; ++i) {
			option = markN[i];
			if (option.toLowerCase().equals("-test")) { debug = true; }
			if (debug) { System.out.println("* seat: " + option); }
			if (option.toLowerCase().startsWith("-get:") || option.toLowerCase().startsWith("-get/")) { option = option.substring(5); }
			try {
				if (option.toLowerCase().startsWith("-mga/")) {
					soapVersion = "D2037";
					connect(option.substring(5));
				} else if (option.toLowerCase().startsWith("-d2037/")) {
					soapVersion = "D2037";
					connect(option.substring(7));
				} else if (option.toLowerCase().startsWith("-d2038/")) {
					soapVersion = "D2038";
					connect(option.substring(7));
				} else if (option.toLowerCase().startsWith("-put")) {
					// The channel is told first, with the text after the first five characters, so
					// -put/r.xml passes r.xml and a bare -put passes an empty name; then each open
					// stream and socket is closed.
					channel.meta(new String[] { (debug) ? ("-test") : (""), "-put/" + option.substring(Math.min(5, option.length())) });
					if (outputStream != null) { outputStream.close(); }
					if (inStream != null) { inStream.close(); }
					if (plainSocket != null) { plainSocket.close(); }
					if (sslSocket != null) { sslSocket.close(); }
				} // put
			} // try
			catch (IOException e) { if (debug) System.err.println(e); }
		} // found marks
		return "";
	} // meta

} // class
/* #eof */
