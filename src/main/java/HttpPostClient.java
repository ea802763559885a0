/*
 * Sends collected text as an HTTP/1.1 POST to a host named in a control argument, and passes the
 * raw bytes of the reply to the next sink. A "-tcp" or "-tcx" argument to meta parses the URL,
 * tells the next sink to begin a block and opens a plain or TLS socket. Then data gathers the body
 * from the first '<' on, and "-put" posts it, reads the reply, forwards a "-put/" argument and
 * closes the connection. The buffer, state and stream fields carry over between these calls, so a
 * request only works in that order.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

final class HttpPostClient implements DataSink {
	private boolean verbose = false;
	private DataSink next;
	private String workBuffer;
	private String scratch;
	private int index;
	private int index2;
	private int index3;
	
	/**
	 * The scheme is kept across requests: a URL with neither prefix reuses the previous request's
	 * scheme, which is 's' at first.
	 */
	private int scheme = 's'; // 's' assumes ssl; 'h' is http (no ssl)
	private String host;
	private int port = 0;
	private String path;
	private Socket socket = null;
	private SSLContext context;
	private SSLSocketFactory factory;
	private SSLSocket sslSocket = null;
	private SSLSession session;
	private X509Certificate cert;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private int bufferSize = 4096;
	private StringBuffer buffer;
	/**
	 * Collection state for data: 0 drops bytes until a '<', 2 appends every byte, and 4 is reached
	 * at the first '>' after that and still appends.
	 */
	private int state = 0;

	HttpPostClient(DataSink next) {
		this.next = next;
		this.buffer = new StringBuffer(this.bufferSize); // MAKE SURE that it is not uninitialized
		this.buffer.setLength(0);
	}
	
	/**
	 * Content-Length counts the UTF-8 bytes of s, and the whole request is encoded the same way,
	 * so the two agree. Body chars come from data's (char)(b & 0xff), so a byte of 0x80 or more
	 * becomes two bytes here: "<a/>" gives Content-Length: 4, but one 0xE9 byte in the body adds
	 * 2.
	 */
	private final void send(OutputStream dataOutputStream, String s) throws IOException {
		// With no stream there is nothing to write to; the IOException names the parsed host and
		// port and is caught in meta.
		if(dataOutputStream == null) {
			throw new IOException(new StringBuffer().append("no connection to ").append(host).append(":").append(port).toString());
		}
		if(verbose) {
			System.out.println(" ");
		}
		if(verbose) {
			System.out.println("tcx... ");
		}
		if(verbose) {
			System.out.println(new StringBuffer().append("cnh: ").append(host).toString());
		}
		if(verbose) {
			System.out.println(new StringBuffer().append("cnp: ").append(port).toString());
		}
		if(verbose) {
			System.out.println(new StringBuffer().append("cnf: ").append(path).toString());
		}
		if(verbose) {
			System.out.println(new StringBuffer().append("cox: ").append(s).toString());
		}
		
		if(verbose) {
			System.out.flush();	
		}
	
		
		// send headers and body
		dataOutputStream.write(new StringBuffer().append("POST ").append(path).append(" HTTP/1.1").
									append("\r\n").
									append("Content-Type: text/xml; charset=UTF-8").append("\r\n").
									append("SOAPAction: \"\"").append("\r\n").
									append("User-Agent: PGOBRIXX/32.0 (2010MAR18PE)").append("\r\n").
									append("Host: ").append(host).
									append(":").append(port).
									append("\r\n").
									append("Connection: close").append("\r\n"). // one request a connection: the server ends the reply with the stream
									append("Content-Length: ").append(s.getBytes("UTF-8").length).append("\r\n").
									append("\r\n").
									append(s).append("").toString().getBytes("UTF-8"));
			
		dataOutputStream.flush();
	}
	
	/**
	 * Reads the reply one byte at a time and hands each byte to the next sink before keeping it,
	 * so headers and body go downstream unchanged. Stops at end of stream, or as soon as the
	 * lower-cased text so far contains "</html>".
	 */
	private final String rcve(InputStream dataInputStream) throws IOException {
		int b = 0;
		String s = "";
		StringBuffer stringbuffer = new StringBuffer(4096);

		while ((b = dataInputStream.read()) != -1) {
			next.data(b);

			switch (b) {
			case -1:
				s = stringbuffer.toString();
				return s;
				
			default:
				stringbuffer.append((char) b);
				s = stringbuffer.toString();

				if (s.toLowerCase().indexOf("</html>") != -1) {
					return s;
				}
				break;
			}
		}
		return s;
	}
	
	// DataSink
	public final void data(int b) throws IOException {
		
		// CR and LF are dropped in every state, so a multi-line body is posted as one line; while
		// state is 0, bytes before the first '<' are dropped as well.
		switch(b) {

			default:
				if(state >= 2) { buffer.append((char) (b & 0xff)); } // interesting part
				break;

			// Only the first '<' changes state; later ones are just appended in state 2 or 4.
			case 60: // < (begin interesting section)
				if(state == 0) { state = 2; }
				buffer.append((char) b);
				break;

			// In state 0 a '>' is dropped like any other byte.
			case 62: // > (end interesting section)
				if(state == 2) { state = 4; buffer.append((char) b); }
				else if(state >= 2) { buffer.append((char) b); } // > body char
				break;

			case 10:
			case 13:
				break;
		}
	}

	/**
	 * Each argument is handled in turn. An IOException from one argument is caught and printed
	 * only when verbose, and the remaining arguments are still handled. The result is always "",
	 * not the next sink's result.
	 */
	public final String meta(String[] s) {
		String arg = "";
		
		for(int i = 0; i < s.length; i++) {
			arg = s[i];
			
			// This turns verbose on for this argument and for all later ones.
			if(arg.toLowerCase().equals("-test")) {
				verbose = true;
			}
			
			if(verbose) {
				System.out.println(new StringBuffer().append("* tcx: ").append(arg).toString());
			}
		
			// if there is a prefix on the operator, throw it away.
			if(arg.toLowerCase().startsWith("-get:") ||
					arg.toLowerCase().startsWith("-get/")) {
				
				// Both prefixes are five chars long, so "-get:-tcp:host/x" is handled as
				// "-tcp:host/x".
				arg = arg.substring(5);
			}
			
			try {
				if(arg.toLowerCase().startsWith("-tcp:") ||
						arg.toLowerCase().startsWith("-tcp/") ||
						arg.toLowerCase().startsWith("-tcx:") ||
						arg.toLowerCase().startsWith("-tcx/")) {
					
					// Each of the four prefixes is five chars long; the rest is the URL.
					beginRequest(new StringBuffer().append("").
							append(arg.substring(5)).toString());
				}
				
				else if(arg.toLowerCase().startsWith("-mbr/")) {
					// ignore
				}
				
				else if(arg.toLowerCase().startsWith("-sep")) {
					// end of segment
					endSegment();
				}

				else if(arg.toLowerCase().startsWith("-put")) {
					// The finally block runs even when posting fails, so the next sink always gets
					// its "-put/" argument and the connection is closed. The first element is
					// "-test" or "", which passes the verbose setting on. Math.min keeps substring
					// legal for a bare "-put".
					try {
						finishRequest();
					} finally {
						next.meta(new String[] { verbose ? "-test" : "",
								new StringBuffer().append("-put/").append(arg.substring(Math.min(5, arg.length()))).toString() });
						if(this.outputStream != null) {
							this.outputStream.close();
						}
						if(this.inputStream != null) {
							this.inputStream.close();
						}
						if(this.socket != null) {
							this.socket.close();
						}
						if(this.sslSocket != null) {
							this.sslSocket.close();
						}
					}
				}			
				
			} catch(IOException ex) {
				if(verbose) {
					System.err.println(ex);
				}
			}
		}
		
		return "";
	}
	
	private final String beginRequest(String s) throws IOException {

		if(verbose) {
			System.out.println(new StringBuffer().append("* tcx: ").append(s).toString());
		}
		
		this.workBuffer = s;
		
		if(this.workBuffer.toLowerCase().startsWith("http://")) {
			this.scheme = 'h';
			this.workBuffer = this.workBuffer.substring(7);
		}
		
		if(this.workBuffer.toLowerCase().startsWith("https://")) {
			this.scheme = 's';
			this.workBuffer = this.workBuffer.substring(8);
		}
		
		// Everything after the first '/' becomes the path, which always starts with '/'.
		this.index = this.workBuffer.indexOf("/");
		if(this.index >= 0) {
			this.host = this.workBuffer.substring(0, this.index);
			this.workBuffer = this.workBuffer.substring(this.index + 1);
		} else {
			this.host = this.workBuffer;
			this.workBuffer = "";
		}
		this.path = new StringBuffer().append("/").append(this.workBuffer).toString();
		
		this.workBuffer = this.host;
		this.index = this.workBuffer.indexOf(":");
		if(this.index >= 0) {
			this.host = this.workBuffer.substring(0, this.index);
			this.workBuffer = this.workBuffer.substring(this.index + 1);
		} else {
			this.host = this.workBuffer;
		}
		
		// With no ':' in the URL, workBuffer still holds the host text; a host name fails to
		// parse, so the default port is used.
		this.port = 0; // a missing or bad port falls back to the scheme default
		try {
			this.port = Integer.parseInt(this.workBuffer);
		} catch(Exception ex) { }
		
		// A zero, negative or too large number gives 443 for 's' and 80 for 'h'.
		if(this.port <= 0 || this.port >= 65536) {
			if(this.scheme == 's') {
				this.port = 443;
			} else {
				this.port = 80;
			}
		}
		
		// The next sink is told to begin a block before connecting, so it starts one even if the
		// connection then fails.
		next.meta(new String[] { new StringBuffer().append("-mbr/").append(s).toString() });

		try {
			if(this.scheme == 's') {
				// With null managers, init uses the platform's default key and trust managers, so
				// the server certificate is checked against the default trust store.
				this.context = SSLContext.getInstance("SSL");
				
				this.context.init(null, null, null);
		
				this.factory = this.context.getSocketFactory();
				
				this.sslSocket = (SSLSocket)
					this.factory.createSocket(this.host, this.port);
				
				SSLParameters sslParameters = this.sslSocket.getSSLParameters();
				// HTTPS endpoint identification makes the handshake also check that the
				// certificate matches the host name.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				this.sslSocket.setSSLParameters(sslParameters);
				
				if(this.verbose) {
					this.sslSocket.addHandshakeCompletedListener(
							new HandshakeCompletedListener() {
		
						public void handshakeCompleted(HandshakeCompletedEvent event) {
							System.out.println("tcx Handshake finished.");
							System.out.println(new StringBuffer().
									append("* CipherSuite: ").
									append(event.getCipherSuite()).toString());
							System.out.println(new StringBuffer().
									append("* SessionId: ").
									append(event.getSession()).toString());
							System.out.println(new StringBuffer().
									append("* PeerHost: ").
									append(event.getSession().getPeerHost()).toString());
							System.out.println(new StringBuffer().
									append("* Protocol: ").
									append(event.getSession().getProtocol()).toString());
							System.out.println(new StringBuffer().
									append("* ValueNames: ").
									append(event.getSession().getValueNames().length).toString());
									
						}
						
					});
				}
				
				// getSession runs the handshake if none has happened yet. A failed handshake
				// yields a session without peer certificates, which the next block turns into an
				// SSLPeerUnverifiedException.
				this.session = this.sslSocket.getSession();
				
				try {
					this.cert = (X509Certificate) this.session.getPeerCertificates()[0];
					
					if(this.verbose) {
						System.out.println(new StringBuffer().append(session.getPeerHost()).
								append(" gave cert belonging to:").toString());
					}
					
					if(this.verbose) {
						System.out.println(new StringBuffer().
								append(" [").append(this.cert.getSubjectDN().getName()).append("]").toString());
					}
					
					if(this.verbose) {
						System.out.println("The certificate bears the signature of:");
					}
					
					if(this.verbose) {
						System.out.println(new StringBuffer().
								append(" [").append(this.cert.getIssuerDN().getName()).append("]").toString());
					}
		
				} catch(SSLPeerUnverifiedException ex) {
					if(this.verbose) {
						System.err.println(ex);
					}
					
					if(this.verbose) {
						System.err.println(new StringBuffer().
								append(this.session.getPeerHost()).
								append(" w/out valid cert").toString());
					}
					// Rethrown so the streams are not set from this socket; the outer catch prints
					// it.
					throw ex;
				}
		
				this.inputStream = this.sslSocket.getInputStream();
				this.outputStream = this.sslSocket.getOutputStream();

			} else {
				// PLAIN old http unencrypted
				this.socket = new Socket(this.host, this.port);
				this.inputStream = this.socket.getInputStream();
				this.outputStream = this.socket.getOutputStream();
			}
			
			// Buffered because rcve reads one byte per call.
			this.inputStream = new BufferedInputStream(this.inputStream);
			
			// reset the input state
			this.state = 0;
			// Body collection starts over after each connect and waits again for a '<'.
			this.buffer = new StringBuffer(this.bufferSize);
			
		} catch(IOException ex) {
			// Connection errors are printed even without verbose and are not passed on; if no
			// stream was set, send later fails with its own IOException.
			System.err.println(ex);
		} catch(Exception ex) {
			System.err.println(ex);
		}
		
		return "";
	}
	
	/**
	 * After "-sep", data waits for the next '<' again and drops bytes between segments. The buffer
	 * is kept, so the segments join into one body.
	 */
	private final String endSegment() throws IOException {
		this.state = 0;
		return "";
	}
	
	private final String finishRequest() throws IOException {
		// post the collected body
		send(this.outputStream, new StringBuffer().append("").append(this.buffer.toString()).append("").toString());
		this.buffer = new StringBuffer(this.bufferSize);
		this.buffer.setLength(0);
		// A fresh buffer with state 2 means bytes that arrive after the post are collected at
		// once, with no wait for a '<'.
		this.state = 2;
		
		// read the response
		this.workBuffer = rcve(this.inputStream);

		if(verbose) {
			System.out.println(" ");
		}
		if(verbose) {
			System.out.println(new StringBuffer().append("tcx wk1: ").append(this.workBuffer).toString());
	    }
		
		if(verbose) {
			System.out.flush();
		}
		
		return "";
	}
	
}
