import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;

/** Writes the HTTP reply on a socket: the members it receives form the body.
  */
final class SocketProtocolHandler implements DataSink {
	private boolean verbose = false;
	private Socket connection = null;
	private OutputStream out = null;
	private boolean started = false; // status line and headers written

	SocketProtocolHandler(Socket connection) {
		this.connection = connection;
	}

	private final OutputStream stream() throws IOException {
		if(this.out == null) {
			this.out = new BufferedOutputStream(this.connection.getOutputStream());
		}
		return this.out;
	}

	private final void writeText(String text) throws IOException {
		stream().write(text.getBytes("ISO-8859-1"));
	}

	/** the 200 reply header, with the content type the member name gives */
	private final void start(String name) throws IOException {
		if(this.started) {
			return;
		}
		this.started = true;
		String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
		writeText("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n");
	}

	public final void data(int b) throws IOException {
		start(null);
		stream().write(b);
	}

	public final String meta(String[] s) {
		try {
			for(int i = 0; i < s.length; i++) {
				String arg = s[i];

				if(arg.toLowerCase().equals("-test")) {
					this.verbose = true;
				} else if(arg.toLowerCase().startsWith("-100/")) {
					writeText("HTTP/1.1 100 Continue\r\n\r\n");
					stream().flush();
				} else if(arg.toLowerCase().startsWith("-mbr/")) {
					start(arg.substring(5));
				} else if(arg.toLowerCase().startsWith("-eot/")) {
					if(!this.started) {
						this.started = true;
						writeText("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
					}
					stream().flush();
				}
			}
		} catch(IOException e) {
			if(this.verbose) {
				System.err.println(e);
			}
		}
		return "";
	}
}
