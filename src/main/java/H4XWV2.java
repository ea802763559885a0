/*
 * Acts as a DataSink that gathers XML from the bytes it receives, posts each complete message to
 * an HTTP or HTTPS endpoint and streams the reply into the next sink. meta opens the connection on
 * the -xml/, -xmlmsg/, -mga/, -d2037/ or -d2038/ options and closes it on -put. Between these,
 * data collects characters from the first '<' on, and once the text ends with a closing MESSAGE
 * tag it calls send and then rcve on the open streams. Connection, parse state and message buffer
 * are instance fields, so one instance serves one connection at a time.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class H4XWV2 implements DataSink
{
	private DataSink transactionSink = null;

	private boolean debugEnabled = true;
	private String workText;
	private String spareText;
	private int workIndex;
	private int workJacketA;
	private int workJacketB;

	private int    schemeCode = 's';
	private String host;
	private int    port = 0;
	private String path;
	private Socket plainSocket = null;
	private SSLContext                      context;
	private SSLSocketFactory                factory;
	private SSLSocket sslSocket = null;
	private SSLSession sslSession;
	private X509Certificate peerCert;
	private OutputStream                    outStream = null;
	private InputStream                     inpStream = null;
	private String                          serviceName = "D2037";
	private String                          extraTag = "";
	private int                             inputSize = 4096;
	private StringBuffer                    inputBuffer;
	/**
	 * 0 before the first '<', 2 while collecting, 4 once the first tag has closed; bytes arriving
	 * in state 0 are dropped.
	 */
	private int                             inputStatus = 0;
	private String                          dbmTag = "";
	H4XWV2(DataSink snk)
	{
		this.transactionSink = snk;
		inputBuffer = new StringBuffer(inputSize);
		inputBuffer.setLength(0);
	}

	/**
	 * Throws when no connection has been opened. Content-Length counts the body's UTF-8 bytes,
	 * matching how the whole request is then encoded.
	 */
	private final void send(OutputStream out,String xml)
	throws IOException
	{
		if( out == null ) { throw new IOException("no connection to "+host+":"+port); }
		if( debugEnabled ) { System.out.println(" "); }
		if( debugEnabled ) { System.out.println(" "); }
		if( debugEnabled ) { System.out.println("cnh: "+host); }
		if( debugEnabled ) { System.out.println("cnp: "+port); }
		if( debugEnabled ) { System.out.println("cnf: "+path); }
		if( debugEnabled ) { System.out.println("cix: "+extraTag); }
		if( debugEnabled ) { System.out.println("GSMG "+dbmTag); }
		if( debugEnabled ) { System.out.println("cox: "+xml); }
		if( debugEnabled ) { System.out.flush(); }
		out.write((""
		   + "POST " + path + " HTTP/1.1" +"\r\n"
       + "Content-Type: text/xml; charset=UTF-8" +"\r\n"
       + "SOAPAction: \"\"" +"\r\n"
       + "User-Agent: PGOBRIXX/32.0 (2010MAR18PE)" +"\r\n"
       + "Host: " + host + ":" + port +"\r\n"
       + "Content-Length: " + xml.getBytes("UTF-8").length +"\r\n"
       + "\r\n"
       + xml + ""
			).getBytes("UTF-8")
		);
		out.flush();
	}

	/**
	 * Reads byte by byte and hands each byte to the next sink, headers included. It stops at
	 * stream end or once the text so far contains "</MESSAGE>" or "</html>" in any letter case,
	 * and returns the collected text.
	 */
	private final String rcve(InputStream inp)
	throws IOException
	{
		String                          text = "";
		StringBuffer                    inbound = new StringBuffer(4096);
		int i = -1;
		while( (i = inp.read()) != -1 )
		{
			transactionSink.data(i);
			if( i == -1 ) { text = inbound.toString(); break; }
			inbound.append((char)i);
			text = inbound.toString();
			if( text.indexOf("</MESSAGE>") != -1 ) { break; }
			if( text.toLowerCase().indexOf("</html>") != -1 ) { break; }
		}
		return text;
	}

	public final void data(int i)
	throws IOException
	{
		switch( i )
		{
		// Line breaks are dropped everywhere, also inside the message.
		case '\r' : break;
		case '\n' : break;
		case '<'  : if( inputStatus == 0 ) { inputStatus = 2; } inputBuffer.append((char)i); break;
		case '>'  :
			if( inputStatus == 2 )
				{
				inputStatus = 4;
				inputBuffer.append(">");
				dbmTag = "";
				}
			else if( inputStatus >= 2 ) { inputBuffer.append((char)i); }
			workText = inputBuffer.toString();
			// A message is complete when the text ends in "MESSAGE>" and its last "</" tag holds
			// just one '<', '/' and '>'. "<M><A>1</A></MESSAGE>" reduces to "</>" and is sent,
			// while "…</A><MESSAGE>" reduces to "</><>" and collection goes on.
			workIndex = workText.lastIndexOf("</");
			//a complete message ends with a closing MESSAGE tag
			if( workIndex >= 0 )
			if( workText.endsWith("MESSAGE>") )
			if( workText.substring(workIndex).replaceAll("[^</>]","").equals("</>") )
			{
				send(outStream,inputBuffer.toString());
				// The buffer restarts and status returns to 2, so the next message is collected
				// from its first byte; rcve then blocks until the reply ends.
				inputBuffer = new StringBuffer(inputSize);
				inputBuffer.setLength(0);
				inputStatus = 2;
				workText = rcve(inpStream);
				if( debugEnabled ) { System.out.println(" "); }
				if( debugEnabled ) { System.out.println("wk1: "+workText); }
				if( debugEnabled ) { System.out.flush(); }
			}
			break;
		// Other bytes are kept as chars 0 to 255, so a non-ASCII byte is later sent UTF-8 encoded
		// as two bytes.
		default   : if( inputStatus >= 2 ) { inputBuffer.append((char)(i & 0xff)); } break;
		}
	}

	private final String openConnection(String cmdline)
	throws IOException
	{
		if( debugEnabled ) { System.out.println("* vwg: "+cmdline); }

		workText = cmdline;
/*Scheme*/    if( workText.toLowerCase().startsWith("http://") )
							{ schemeCode = 'h'; workText = workText.substring(7); }
/*Scheme*/    if( workText.toLowerCase().startsWith("https://") )
							{ schemeCode = 's'; workText = workText.substring(8); }

		workIndex = workText.indexOf("/");
/*Domain*/    if( workIndex >= 0 ) { host = workText.substring(0,workIndex); workText = workText.substring(workIndex+1); }
/*Domain*/    else                 { host = workText;                         workText = "";                            }
/*Path*/      path = "/"+workText;

		workText = host;
		workIndex = workText.indexOf(":");
/*Domain:Port*/if( workIndex >= 0 ) { host = workText.substring(0,workIndex); workText = workText.substring(workIndex+1); }
/*Domain*/    else                 { host = workText;                                                                       }
		port = 0; // a missing or bad port falls back to the scheme default
		// A host without ':' leaves the host text in workText, which fails to parse, so the range
		// check picks 443 for HTTPS or 80.
		try { port = Integer.parseInt(workText); } catch( Exception nop ) {}
		if( (port <= 0) || (port >= 65536) )
		{
			if( schemeCode == 's' ) { port = 443; }
			else                    { port =  80; }
		}

		// The next sink learns the target before any connect attempt, so it gets this marker even
		// if connecting fails.
		transactionSink.meta(new String[] { "-mbr/"+cmdline });

		try
		{
			if( schemeCode == 's' )
			{
				context = SSLContext.getInstance("SSL");
				// Null arguments select the platform's default key and trust managers.
				context.init(null, null, null);
				factory = context.getSocketFactory();
				sslSocket = (SSLSocket) factory.createSocket(host,port);
				//check that the certificate matches the host name
				SSLParameters sslParams = sslSocket.getSSLParameters();
				// With HTTPS endpoint identification the handshake fails unless the certificate
				// matches this host.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParams);
				if( debugEnabled )
				sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener()
				{
					public void handshakeCompleted(HandshakeCompletedEvent event)
					{
						System.out.println("Handshake finished.");
						System.out.println("* CipherSuite: "+event.getCipherSuite());
						System.out.println("* SessionId: "+event.getSession());
						System.out.println("* PeerHost: "+event.getSession().getPeerHost());
						System.out.println("* Protocol: "+event.getSession().getProtocol());
						System.out.println("* ValueNames: "+event.getSession().getValueNames().length);
					}
				});
				String[] myCipherSuites = sslSocket.getEnabledCipherSuites();
				sslSocket.setEnabledCipherSuites(myCipherSuites);
				for( int i = 0; i < myCipherSuites.length; i++ )
					{ }
				// getSession runs the handshake; if it fails, the session has no peer
				// certificates, so the next call throws and the error is rethrown.
				sslSession = sslSocket.getSession();
				try
				{
					peerCert = (X509Certificate)sslSession.getPeerCertificates()[0];
					if( debugEnabled )
					System.out.println(sslSession.getPeerHost()+" gave cert belonging to:");
					if( debugEnabled )
					System.out.println(" ["+peerCert.getSubjectDN().getName()+"]");
					if( debugEnabled )
					System.out.println("The certificate bears the signature of:");
					if( debugEnabled )
					System.out.println(" ["+peerCert.getIssuerDN().getName()+"]");
				}
				catch( SSLPeerUnverifiedException pue )
				{
					if( debugEnabled ) { System.err.println(pue); }
					if( debugEnabled ) { System.err.println(sslSession.getPeerHost()+" w/out valid cert"); }
					throw pue;
				}

				inpStream = sslSocket.getInputStream();
				outStream = sslSocket.getOutputStream();
      }
			else
			{
				plainSocket = new Socket(host,port);
				inpStream = plainSocket.getInputStream();
				outStream = plainSocket.getOutputStream();
			}
			inpStream = new BufferedInputStream(inpStream);
			// Resetting status and buffer drops any partly collected message from an earlier
			// connection.
			inputStatus = 0;
			inputBuffer = new StringBuffer(inputSize);
		}
		catch( IOException oops )
		{
			// When the socket cannot be made or verified, the streams keep their previous values,
			// which are null on a fresh instance, so the next send reports no connection.
			if( debugEnabled ) { System.err.println(oops); }
		}
		catch( Exception nop )
		{
			if( debugEnabled ) { System.err.println(nop); }
		}

		return "";
	}

	public final String meta(String cmd[])
	{

		for( int x = 0; x < cmd.length; x++ )
		{
			String workText = cmd[x];
			if( workText.toLowerCase().equals("-test") ) { debugEnabled = true; } // else leave false
			if( debugEnabled ) { System.out.println("* vwg: "+workText); }
			// A -get: or -get/ prefix is stripped first, so "-get:-xml/host/path" opens a
			// connection just like "-xml/host/path".
			if( workText.toLowerCase().startsWith("-get:") || workText.toLowerCase().startsWith("-get/") )
				{ workText = workText.substring(5); }
			try
			{
				// -mga/ and -d2037/ set D2037, -d2038/ sets D2038, while -xml/ and -xmlmsg/ keep
				// the current service name.
				if( workText.toLowerCase().startsWith("-xmlmsg/") )
					{ openConnection(workText.substring(8)); }
				else if( workText.toLowerCase().startsWith("-xml/") )
					{ openConnection(workText.substring(5)); }
				else if( workText.toLowerCase().startsWith("-mga/") )
					{ serviceName = "D2037"; openConnection(workText.substring(5)); }
				else if( workText.toLowerCase().startsWith("-d2037/") )
					{ serviceName = "D2037"; openConnection(workText.substring(7)); }
				else if( workText.toLowerCase().startsWith("-d2038/") )
					{ serviceName = "D2038"; openConnection(workText.substring(7)); }
				else if( workText.toLowerCase().startsWith("-put") )
				{
					// For "-put/A.B" the next sink gets "-put/A.B"; a bare "-put" yields "-put/"
					// because the cut point is capped at the string length.
					transactionSink.meta(new String[]{ (debugEnabled ? "-test" : ""), "-put/"+workText.substring(Math.min(5, workText.length())) });
					// Closing after the forward ends this connection; the fields still hold their
					// references.
					if( outStream != null ) { outStream.close(); }
					if( inpStream != null ) { inpStream.close(); }
					if( plainSocket != null ) { plainSocket.close(); }
					if( sslSocket != null ) { sslSocket.close(); }
				}
			}
			catch( IOException oops )
			{
				if( debugEnabled ) { System.err.println(oops); }
			}
		}
		return "";
	}
}
