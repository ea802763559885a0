import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SecureHttpServer implements Runnable {
	private boolean verbose = false;
	/**
	 * This counter is separate from PlainHttpServer's and is shared by all instances of this
	 * class.
	 */
	private static byte activeConnections = 0;
	private String[] tag;
	private int port = 0;
	
	SecureHttpServer(String[] tag, int port) {
		this.tag = tag;
		this.port = port;
		
		for(int i = 0; i < tag.length; i++) {
			// Any tag that starts with "-test" turns on verbose output, not only an exact match.
			if(tag[i].toLowerCase().indexOf("-test") == 0) {
				verbose = true;
			}
		}
	}
	
	public void run() {
		// start ONE listening thread to ONE single https port.
		
		if(port < 1 || port > 65535) {
			// Out-of-range ports, including the default 0, fall back to 5048.
			port = 5048;
		}
		
		try {
			SSLContext ctx = SSLContext.getInstance("SSL");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("JKS");
			// the keystore's and its key's password: the setting PGOBRIXX_KSX_PASSWORD, else KEYSTORE_PASSWORD
			String passphrase = System.getenv().getOrDefault("PGOBRIXX_KSX_PASSWORD", "KEYSTORE_PASSWORD");
			char[] storePassphrase = passphrase.toCharArray();
			char[] privateKeyPassphrase = passphrase.toCharArray();
			
			// The keystore path is relative to the working directory; a missing file or wrong
			// password ends in the outer catch, which prints the "occupied?" message.
			ks.load(new FileInputStream("PGOBRIXX.KSX"), storePassphrase);
			if(verbose) {
				System.out.println(new StringBuffer().append("* ksx/orange: ").append(ks.size()).toString());
			}
			
			// The same passphrase opens both the store and its key, so the key entry must use the
			// store's password.
			kmf.init(ks, privateKeyPassphrase);
			// Null trust managers and random source select the defaults; no client authentication
			// is requested here.
			ctx.init(kmf.getKeyManagers(), null, null);
			
			SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
			SSLServerSocket serverSocket = (SSLServerSocket) ssf.createServerSocket(port);
			
			String[] suites = serverSocket.getSupportedCipherSuites();
			
			// list the anonymous cipher suites
			for(int j = 0; j < suites.length; j++) {
				// This only lists suites; it changes nothing. "> 0" works because suite names
				// start with a prefix such as "TLS_".
				if(suites[j].indexOf("_anon_") > 0){
					if(verbose) {
						System.out.println(new StringBuffer().append("* cipher: ").append(suites[j]).toString());
					}
				}
			}
			
			String[] enabledSuites = serverSocket.getEnabledCipherSuites();
			
			// pass the enabled list to (the only) socket: the anonymous suites stay off, they authenticate no server
			serverSocket.setEnabledCipherSuites(enabledSuites);
			
			if(verbose) {
				System.out.println(new StringBuffer().append("Accepting https connections on port ").
							append(serverSocket.getLocalPort()).toString());
			}
			
			// now the accept loop for the https socket
			for(;;) {
				// be nice to the host machine
				while(activeConnections > 3) {
					// throttle the looping
					try {
						Thread.sleep(50L); // wait a moment
					} catch(InterruptedException ex) {
						// ignore
					}
				}

				try {
					activeConnections += 1;
					if(verbose) {
						System.out.println(new StringBuffer().append("*https accept rnn: ").append(activeConnections).toString());
					}
					// accept does not perform the TLS handshake; it runs on the first read or
					// write in the handler thread, so handshake errors do not reach this catch.
					Socket s = serverSocket.accept();
					SocketRequestHandler srd = new SocketRequestHandler(tag, s);
					new Thread(srd).start();

				} catch(Exception ex) {
					// accept or thread start error
					if(verbose) {
						System.err.println(ex);
					}
				} finally {
					activeConnections -= 1;
				}

			}
		} catch(Exception ex) {
			System.err.println(new StringBuffer().append("Could not start server. Port ").
					append(port).append(" occupied?").toString());
			if(verbose) {
				ex.printStackTrace();
			}
			
		}
		
	}

}
