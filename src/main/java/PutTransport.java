import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class PutTransport implements DataSink {
	boolean verbose = false;
	String scratch = null;
	OutputStream out = null;

	PutTransport() {
		// spools the incoming bytes into a scratch file,
		// which -put hands on to its destination
	}

	/** the stream the bytes are spooled through into the scratch file */
	OutputStream open(OutputStream file) throws IOException {
		return file;
	}

	final void spool() throws IOException {
		this.scratch = H$XMDA.H$TMPF();
		this.out = open(new BufferedOutputStream(new FileOutputStream(this.scratch)));
	}

	public void data(int b) throws IOException {
		if(this.out == null) {
			spool();
		}
		this.out.write(b);
	}

	/** moves the closed scratch file to name, or sends it through the stages name starts with */
	void deliver(String name) {
		new H$XPUT().meta(new String[] {this.verbose ? "-test" : "", "-get/" + this.scratch, "-put/" + name});
	}

	public String meta(String[] s) {
		for(int i = 0; i < s.length; i++) {
			String arg = s[i];

			if(arg.toLowerCase().equals("-test")) {
				this.verbose = true;
			} else if(arg.toLowerCase().startsWith("-sep") && this.out != null) {
				// a member is complete in the scratch file even when no -put follows
				try {
					this.out.flush();
				} catch(IOException e) {
					if(this.verbose) {
						System.err.println(e);
					}
				}
			} else if(arg.toLowerCase().startsWith("-put/") || arg.toLowerCase().startsWith("-put:")) {
				try {
					if(this.out == null) {
						spool();
					}
					this.out.close();
				} catch(IOException e) {
					if(this.verbose) {
						System.err.println(e);
					}
				}
				this.out = null;
				deliver(arg.substring(5));
				new File(this.scratch).delete();
			}
		}
		return "";
	}
}
