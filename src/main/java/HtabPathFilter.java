import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Turns each member's tab-separated lines into an HTML table, a row a line, a cell a field.
  */
final class HtabPathFilter implements DataSink {
	private boolean verbose = false;
	private DataSink next = null;
	private ByteArrayOutputStream text = new ByteArrayOutputStream();

	HtabPathFilter(DataSink next) {
		this.next = next;
	}

	private final void writeText(String str) throws IOException {
		for(int k = 0; k < str.length(); k++) {
			this.next.data(str.charAt(k));
		}
	}

	public final void data(int b) throws IOException {
		this.text.write(b);
	}

	private final String endBlock() throws IOException {
		String[] lines = this.text.toString("ISO-8859-1").split("\r?\n");
		this.text.reset();
		writeText("<table>\n");
		for(int i = 0; i < lines.length; i++) {
			String[] cells = lines[i].split("\t", -1);
			writeText("<tr>");
			for(int j = 0; j < cells.length; j++) {
				writeText("<td>" + H$XMPG.escapeHtml(cells[j]) + "</td>");
			}
			writeText("</tr>\n");
		}
		writeText("</table>\n");
		return "";
	}

	public final String meta(String[] s) {
		s = s.clone();
		for(int i = 0; i < s.length; i++) {
			String arg = s[i];

			if(arg.toLowerCase().equals("-test")) {
				this.verbose = true;
			} else if(arg.toLowerCase().startsWith("-mbr/")) {
				this.text.reset();
				s[i] = arg + ".htm"; // the table is HTML
			} else if(arg.toLowerCase().startsWith("-sep")) {
				try {
					endBlock();
				} catch(IOException e) {
					if(this.verbose) {
						System.err.println(e);
					}
				}
			}
		}
		return this.next.meta(s);
	}
}
