import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

final class GzipWriter extends PutTransport {

	/** the bytes are spooled gzip-compressed */
	final OutputStream open(OutputStream file) throws IOException {
		return new GZIPOutputStream(file);
	}
}
