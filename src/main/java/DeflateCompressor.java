import java.io.IOException;
import java.util.zip.Deflater;

final class DeflateCompressor implements DataSink {
	private boolean verbose = false;
	private DataSink next = null;
	private Deflater deflater = null;
	private int writtenCount = 0;

	private byte[] inputBuffer;
	private byte[] outputBuffer;

	DeflateCompressor(DataSink next) {
		// deflate-compresses the incoming bytes on a stream;
		// the output is written to the next sink
		this.next = next;
	}

	/**
	 * Bytes are passed on one by one; the next sink gets signed byte values.
	 */
	private final void writeBytes(byte[] buffer, int offset, int amount) throws IOException {
		for(int i = 0; i < amount; i++) {
			this.next.data(buffer[offset + i]);
		}
	}
	
	private final String beginBlock() {
		// a fresh deflater with default compression for every block; the last one's memory is freed
		if(this.deflater != null) {
			this.deflater.end();
		}
		this.deflater = new Deflater();
		// data and "-sep" rely on an earlier "-mbr/" having created the deflater and buffers; a
		// one-byte input buffer is enough because data feeds one octet at a time.
		this.inputBuffer = new byte[4];
		this.outputBuffer = new byte[1024];
		return "";
	}


	public final void data(int b) throws IOException {
		this.inputBuffer[0] = (byte) b;
		this.deflater.setInput(this.inputBuffer, 0, 1);

		// compress byte by byte
		while(!this.deflater.needsInput()) {
			this.writtenCount = this.deflater.deflate(this.outputBuffer, 0, this.outputBuffer.length);

          	if (this.writtenCount > 0) {
        		writeBytes(this.outputBuffer, 0, this.writtenCount);
            }
        }
		}

	private final String endBlock() {
		// finish the stream and write out what is left
		try {
			// Drain until finished so all compressed output reaches the next sink; reset then lets
			// this deflater start a new stream.
			this.deflater.finish();
			while(!this.deflater.finished()) {
				this.writtenCount = this.deflater.deflate(this.outputBuffer, 0, this.outputBuffer.length);

				if(this.writtenCount > 0) {
					writeBytes(this.outputBuffer, 0, this.writtenCount);
				}
			}
			this.deflater.reset();
		} catch(IOException e) {
			if(this.verbose) {
				System.err.println(e);
			}
		}
		return "";
	}

	public final String meta(String[] s) {
		String arg;

		for(int i = 0; i < s.length; i++) {
			arg = s[i];

			if(arg.toLowerCase().startsWith("-mbr/")) {
				beginBlock();
			} else if(arg.toLowerCase().startsWith("-sep")) {
				endBlock();
			}
		}
		return this.next.meta(s);
	}
}
