import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

final class FtpClient extends PutTransport {

	/** stores the scratch file at ftp://user:password@host[:port]/path/name */
	final void deliver(String url) {
		try {
			URLConnection connection = new URL(url.toLowerCase().startsWith("ftp://") ? url : "ftp://" + url).openConnection();
			connection.setDoOutput(true);
			try (InputStream in = new FileInputStream(this.scratch); OutputStream ftp = connection.getOutputStream()) {
				in.transferTo(ftp);
			}
		} catch(Exception e) {
			if(this.verbose) {
				System.err.println(e);
			}
		}
	}
}
