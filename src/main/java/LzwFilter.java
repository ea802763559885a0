import java.io.IOException;
import java.util.HashMap;

final class LzwFilter implements DataSink {
	private boolean verbose = false;
	private DataSink next = null;
	private HashMap table = null; // (prefix code << 8 | byte) to code
	private int size = 0;         // codes in use: 256 bytes, clear, end of data and the strings
	private int prefix = -1;      // code of the string read so far
	private int bits = 0;         // bits not yet written
	private int bitCount = 0;

	LzwFilter(DataSink next) {
		// LZW-compresses each member as PDF's LZWDecode reads it:
		// 9 to 12 bit codes, 256 clears the table, 257 ends the data
		this.next = next;
	}

	private final void writeCode(int code, int tableSize) throws IOException {
		// the width grows one code early
		int width = tableSize >= 2047 ? 12 : tableSize >= 1023 ? 11 : tableSize >= 511 ? 10 : 9;
		this.bits = this.bits << width | code;
		this.bitCount += width;
		while(this.bitCount >= 8) {
			this.bitCount -= 8;
			this.next.data((this.bits >> this.bitCount) & 0xff);
		}
		this.bits &= (1 << this.bitCount) - 1;
	}

	private final void clearTable() throws IOException {
		writeCode(256, this.size - 1);
		this.table = new HashMap();
		this.size = 258;
	}

	private final String beginBlock() {
		// the clear code goes out with the member's first byte, once the next stage has seen -mbr/
		this.table = null;
		this.size = 258;
		this.prefix = -1;
		this.bits = this.bitCount = 0;
		return "";
	}

	public final void data(int b) throws IOException {
		b &= 0xff;
		if(this.table == null) {
			clearTable();
		}
		if(this.prefix < 0) {
			this.prefix = b;
			return;
		}
		Integer code = (Integer) this.table.get(Integer.valueOf(this.prefix << 8 | b));
		if(code != null) {
			this.prefix = code.intValue();
			return;
		}
		writeCode(this.prefix, this.size - 1);
		this.table.put(Integer.valueOf(this.prefix << 8 | b), Integer.valueOf(this.size++));
		if(this.size == 4096) {
			clearTable();
		}
		this.prefix = b;
	}

	private final String endBlock() {
		try {
			if(this.prefix >= 0) {
				writeCode(this.prefix, this.size - 1);
			}
			// the reader adds one more string before it reads the end code
			writeCode(257, this.size);
			if(this.bitCount > 0) {
				this.next.data((this.bits << (8 - this.bitCount)) & 0xff);
			}
			this.prefix = -1;
			this.bits = this.bitCount = 0;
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
