import java.io.IOException;

/**
 * Characters are written as soon as each octet arrives; phase counts the octets of the current
 * group of three, and bits keeps the low bits not yet written.
 */
final class Base64Encoder implements DataSink {
	private boolean verbose = false;
	private DataSink next = null;
	// base64 alphabet with the padding character at index 64
	private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	private int bits = 0; // bits left over from previous octets
	private int phase = 0;
	
	Base64Encoder(DataSink next) {
		// takes three octets and converts them into four base64
		// characters, which are written to the next sink
		this.next = next;
	}
	
	private final String beginBlock() {
		this.bits = this.phase = 0;
		return "";
	}

	public final void data(int b) throws IOException {
		switch (this.phase) {
		case 0: // first octet gives one char
			// Example: "Man" (0x4D 0x61 0x6E) gives digits 19, 22, 5, 46, written as "TWFu".
			this.bits = b & 0xff;
			this.next.
			data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(this.bits >> 2));
			this.bits &= 0x03;
			this.phase = 1;
			break;
		case 1: // second octet gives one char
			this.bits = this.bits << 8 | b & 0xff;
			this.next.
			data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(this.bits >> 4));
			this.bits &= 0x0f;
			this.phase = 2;
			break;
		case 2: // third octet gives two chars
			this.bits = this.bits << 8 | b & 0xff;
			this.next.
			data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(this.bits >> 6));
			this.next.
			data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(this.bits & 0x3f));
			this.phase = 0;
			break;
		}
	}

	private final String endBlock() {
		// flush a partial group with padding
		try {
			// Phase 0 means no octet is pending, so nothing is written and no padding is added.
			switch (this.phase) {
			case 1:
				this.phase = 0;
				// Two leftover bits shifted by 8 give a 10-bit value; shifting right by 4 leaves a
				// 6-bit digit with zero low bits, followed by two '=' (index 64).
				this.bits <<= 8;
				this.next.
				data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(this.bits >> 4));
				this.next.
				data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(64));
				this.next.
				data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(64));
				break;
			case 2:
				this.phase = 0;
				// Four leftover bits shifted by 8 give 12 bits; shifting right by 6 leaves the
				// last digit, followed by one '='.
				this.bits <<= 8;
				this.next.
				data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(this.bits >> 6));
				this.next.
				data("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(64)); // equal sign
				break;
			}
		} catch (IOException e) {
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

		return next.meta(s);
	}
}
