import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Source: reads files and sends their bytes, as members, to the next stage.
  */
final class GetTransport {
	private boolean verbose = false;
	private DataSink next = null;

	GetTransport(DataSink next) {
		this.next = next;
	}

	/** sends the file's bytes and a -sep, preceded by -mbr/member unless member is null */
	private final void send(DataSink sink, File file, String member) {
		if(!file.isFile() || !file.canRead()) {
			if(this.verbose) {
				System.err.println("* get: cannot read " + file);
			}
			return;
		}
		try(InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			if(member != null) {
				sink.meta(new String[] {this.verbose ? "-test" : "", "-mbr/" + member});
			}
			for(int c; (c = in.read()) != -1; ) {
				sink.data(c);
			}
			sink.meta(new String[] {"-sep"});
		} catch(IOException e) {
			if(this.verbose) {
				System.err.println(e);
			}
		}
	}

	/** sends every file of the folder, or those matching the name pattern it ends in */
	private final void sendFolder(String path) {
		File folder = new File(path);
		String[] names;
		String mask = folder.getName();
		if(mask.indexOf('?') >= 0 || mask.indexOf('*') >= 0) {
			folder = folder.getAbsoluteFile().getParentFile();
			names = folder.list(new WildcardFilter(mask));
		} else {
			names = folder.list();
		}
		if(names == null) {
			return;
		}
		Arrays.sort(names);
		for(int i = 0; i < names.length; i++) {
			File file = new File(folder, names[i]);
			send(new H$XRX0(this.next), file, file.getPath());
		}
	}

	/** -get/NAME (gzip and zip files unpacked), -get/-dir:PATH, -raw/NAME (unchanged), -acc/NAME (no member of its own) */
	final String meta(String[] s) {
		for(int i = 0; i < s.length; i++) {
			String arg = s[i];
			String cmd = arg.toLowerCase();

			if(cmd.equals("-test")) {
				this.verbose = true;
			} else if(cmd.startsWith("-get/-dir:") || cmd.startsWith("-get/-dir/")) {
				sendFolder(arg.substring(10));
			} else if(cmd.startsWith("-get/") || cmd.startsWith("-get:")) {
				send(new H$XRX0(this.next), new File(arg.substring(5)), arg.substring(5));
			} else if(cmd.startsWith("-raw/") || cmd.startsWith("-raw:")) {
				send(this.next, new File(arg.substring(5)), arg.substring(5));
			} else if(cmd.startsWith("-acc/") || cmd.startsWith("-acc:")) {
				send(this.next, new File(arg.substring(5)), null);
			}
		}
		return "";
	}
}
