import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class UncompressFilter implements DataSink {
	private boolean verbose = false;
	private DataSink next = null;
	private Inflater inflater = null; // set while the member is zlib data
	private int first = -1;           // first byte of the member, until the second tells the kind
	private int count = 0;
	private ByteArrayOutputStream raw = new ByteArrayOutputStream();      // the member's bytes, until they inflate
	private ByteArrayOutputStream inflated = new ByteArrayOutputStream(); // what they inflate to, until the data ends

	private byte[] inputBuffer = new byte[4];
	private byte[] outputBuffer = new byte[1024];

	UncompressFilter(DataSink next) {
		// inflates each member that is zlib data; any other member,
		// also one that only starts like a zlib header, is written to the next sink unchanged
		this.next = next;
	}

	private final String beginBlock() {
		this.inflater = null;
		this.first = -1;
		this.count = 0;
		this.raw.reset();
		this.inflated.reset();
		return "";
	}

	private final void pass(ByteArrayOutputStream bytes) throws IOException {
		byte[] b = bytes.toByteArray();
		bytes.reset();
		for(int i = 0; i < b.length; i++) {
			this.next.data(b[i]);
		}
	}

	private final void inflate(int b) throws IOException {
		this.raw.write(b);
		this.inputBuffer[0] = (byte) b;
		this.inflater.setInput(this.inputBuffer, 0, 1);
		try {
			for(int n = 1; n > 0 && !this.inflater.finished(); ) {
				n = this.inflater.inflate(this.outputBuffer, 0, this.outputBuffer.length);
				this.inflated.write(this.outputBuffer, 0, n);
			}
		} catch(DataFormatException e) {
			// only looked like zlib data: the member passes unchanged
			this.inflater.end();
			this.inflater = null;
			pass(this.raw);
			return;
		}
		if(this.inflater.finished()) {
			pass(this.inflated);
		}
	}

	public final void data(int b) throws IOException {
		b &= 0xff;
		this.count++;
		if(this.count == 1) {
			this.first = b;
		} else if(this.count == 2) {
			if((this.first & 0x0f) == 8 && (this.first << 8 | b) % 31 == 0) {
				this.inflater = new Inflater();
				inflate(this.first);
				inflate(b);
			} else {
				this.next.data(this.first);
				this.next.data(b);
			}
		} else if(this.inflater != null) {
			inflate(b);
		} else {
			this.next.data(b);
		}
	}

	private final String endBlock() {
		try {
			if(this.count == 1) {
				this.next.data(this.first);
			}
			if(this.inflater != null) {
				if(!this.inflater.finished()) {
					pass(this.raw);
				}
				this.inflater.end();
			}
		} catch(IOException e) {
			if(this.verbose) {
				System.err.println(e);
			}
		}
		beginBlock();
		return "";
	}

	public final String meta(String[] s) {
		String arg;

		for(int i = 0; i < s.length; i++) {
			arg = s[i];

			if(arg.toLowerCase().equals("-test")) {
				this.verbose = true;
			} else if(arg.toLowerCase().startsWith("-mbr/")) {
				beginBlock();
			} else if(arg.toLowerCase().startsWith("-sep")) {
				endBlock();
			}
		}
		return this.next.meta(s);
	}
}
