/*
 * Listens on one plain TCP port and hands each accepted connection, together with the tags, to a
 * SocketRequestHandler on its own new thread.
 */
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

final class PlainHttpServer implements Runnable {
	private boolean verbose = false;
	/**
	 * Static, so every instance shares it; it is raised just before accept and lowered after
	 * accept in finally.
	 */
	private static volatile byte activeConnections = 0; // count of accept calls in progress
	private String[] tag;
	private int port = 0;
	
	ServerSocket serverSocket = null;
	Socket clientSocket = null;
	List pool = new LinkedList();

	PlainHttpServer(String[] tag, int port) {
		String s = "";
		
		this.tag = tag;
		this.port = port;
		serverSocket = null;
		clientSocket = null;
		pool = new LinkedList();

		for(int i = 0; i < tag.length; i++) {
			s = tag[i];
			// Only an exact "-test", in any case, turns verbose on.
			if(s.toLowerCase().equals("-test")) {
				this.verbose = true;
			}
		}

	}
	
	String[] getTags() {
		return tag;
	}

	boolean isVerbose() {
		return verbose;
	}

	public void run() {
		// start ONE listening thread to a plain http port.
		
		if(port < 1 || port > 65535) {
			// A port outside 1..65535, the default 0 included, falls back to 5047.
			port = 5047;
		}
		
		try {
			this.serverSocket = new ServerSocket(port);
			if(verbose) {
				System.out.println(new StringBuffer().append("Accepting http connections on port ").
						append(serverSocket.getLocalPort()).toString());
			}

			// This loop has no exit; the inner catch stops one failed accept from ending it.
			for(; ;) {
				// be nice to the host machine
				while(activeConnections > 8) {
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
						System.out.println(new StringBuffer().append("*http accept rnn: ").append(activeConnections).toString());
					}
					// clientSocket is overwritten on each accept; the handler gets its own
					// reference.
					this.clientSocket = this.serverSocket.accept();
					new Thread(new SocketRequestHandler(tag, clientSocket)).start();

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
			// Reached when the server socket can't be created; the message guesses that the port
			// is occupied.
			System.err.println(new StringBuffer().append("Could not start server. Port ").
					append(port).append(" occupied?").toString());
			if(verbose) {
				ex.printStackTrace();
			}
			
		}
		
	}

}
