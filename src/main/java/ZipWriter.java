import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ZipWriter extends PutTransport {
	private String member = null; // leaf name of the entry its first byte creates
	private boolean entry = false;

	/** the bytes are spooled into a zip file, an entry a member */
	final OutputStream open(OutputStream file) throws IOException {
		return new ZipOutputStream(file);
	}

	public final void data(int b) throws IOException {
		if(!this.entry) {
			if(this.out == null) {
				spool();
			}
			((ZipOutputStream) this.out).putNextEntry(new ZipEntry(this.member == null ? "PGOBRIXX.WRK" : this.member));
			this.entry = true;
		}
		super.data(b);
	}

	public final String meta(String[] s) {
		for(int i = 0; i < s.length; i++) {
			String arg = s[i];

			if(arg.toLowerCase().startsWith("-mbr/") || arg.toLowerCase().startsWith("-put/") || arg.toLowerCase().startsWith("-put:")) {
				try {
					if(this.entry) {
						((ZipOutputStream) this.out).closeEntry();
					}
				} catch(IOException e) {
					if(this.verbose) {
						System.err.println(e);
					}
				}
				this.entry = false;
				this.member = arg.toLowerCase().startsWith("-mbr/") ? new java.io.File(arg.substring(5)).getName() : null;
			}
		}
		return super.meta(s);
	}
}
