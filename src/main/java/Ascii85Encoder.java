import java.io.IOException;

/**
 * Each full group of four octets becomes five characters, or one 'z' when all four are zero; a
 * partial group is held until a "-sep" control word arrives.
 */
final class Ascii85Encoder implements DataSink {
	private boolean verbose = false;
	private DataSink next = null;
	private long accumulator = 0;
	private int byteCount = 0;

	Ascii85Encoder(DataSink next) {
		// takes 4 bytes of raw 8-bit octets and converts them
		// into 5 printable ASCII85 characters (offset 33),
		// which are written to the next sink
		this.next = next;
	}
	
	private final String beginBlock() {
		this.accumulator = 0;
		this.byteCount = 0;
		return "";
	}
	
	public final void data(int b) throws IOException {
		
		// construct the accumulator for four octets
		this.accumulator = (this.accumulator << 8) + (b & 0xff);
		this.byteCount += 1;
		
		if(this.byteCount < 4) {
			return;
		}

		// there are four octets we can work with.
		
		if(this.accumulator == 0) {
			// special short form for an all-zero group
			next.data((byte) 'z');
		} else {
			long c = this.accumulator;

			// split into five base-85 digits
			long c4 = c / 85 / 85 / 85 / 85;
			c -= (c4 * 85 * 85 * 85 * 85);
			long c3 = c / 85 / 85 / 85;
			c -= (c3 * 85 * 85 * 85);
			long c2 = c / 85 / 85;
			c -= (c2 * 85 * 85);
			long c1 = c / 85;
			c -= (c1 * 85);
			long c0 = c;

			// printable characters from 33 upwards
			next.data((byte) (c4 + 33L)); // ( 1)
			next.data((byte) (c3 + 33L)); // ( 2)
			next.data((byte) (c2 + 33L)); // ( 3)
			next.data((byte) (c1 + 33L)); // ( 4)
			next.data((byte) (c0 + 33L)); // ( 5)
		}
		this.accumulator = 0;
		this.byteCount = 0;
	}
	
	private final String endBlock() {
		// pad a partial group of n octets with zero octets and write the first n + 1 of its characters
		try {
			if(this.byteCount != 0) {
				// The shift puts the n octets at the top, as if zero-padded; n = 1 shifts by 24
				// and writes two digits, k = 4 and 3.
				long c = this.accumulator << (8 * (4 - this.byteCount));
				for(int k = 4; k >= 4 - this.byteCount; k--) {
					next.data((byte) (c / (long) Math.pow(85, k) % 85 + 33L));
				}
			}
		} catch(IOException e) { }
		this.accumulator = 0;
		this.byteCount = 0;
		
		return "";
	}
	
	public final String meta(String[] s) {
		String arg;

		for(int i = 0; i < s.length; i++) {
			arg = s[i];

			// "-mbr/" drops any partial group; the control words are always passed on afterwards.
			if(arg.toLowerCase().startsWith("-mbr/")) {
				beginBlock();
			} else if(arg.toLowerCase().startsWith("-sep")) {
				endBlock();
			}
		}

		return next.meta(s);
	}
}
