/*
 * Passes a request through files in an exchange folder and streams the matching reply file back to
 * the owning DataSink. meta picks the folder from its options and the POST line, writes the
 * request under a temporary name and renames it, then polls for the reply. It forwards the reply
 * byte by byte, sends closing signals to the channel and deletes both files. isWithin lets a
 * folder named in the POST path be used only when it lies below the base folder.
 */
import java.io.IOException;

final class H4XSNO {
	private boolean debug = false;
	private DataSink channel;
	/**
	 * Shared by every instance; it cycles the last file ID char through '1' to '7' and then '0'.
	 */
	private static byte suffixCounter = 0;
	private String defaultDir = "U0/"; // per request: an @host option clears it for its own request only

	H4XSNO(DataSink channel) {
		// keep the channel that receives the data stream
		this.channel = channel;
	} // new

	/**
	 * Options are read in order, so a later -x:, -pgx: or @ host overrides an earlier one. -w:
	 * sets the file ID prefix: -w:7 gives SNO70, and a longer value is cut to five chars.
	 */
	final String meta(String[] markN, String markH, String markP, String markX, String dataCollection) throws IOException {
		// hand the request to the exchange folder and stream back the reply
		int parseStart = 0, parseStop = 0;
		String folderAlt = "//localhost/PGOBRIXX/";
		String folderBase = System.getProperty("user.dir").replaceAll("[\\x5C]","/");
		if (!(folderBase.endsWith("/"))) { folderBase += "/"; }
		String option = "";
		String fileID = "SNO000";
		for (int i = 0; i < markN.length; ++i) {
			option = markN[i];
			if (option.toLowerCase().equals("-test")) { debug = true; }
			if (debug) { System.out.println("* H4XSNO " + option); }
			// find sno file root location option
			if (option.toLowerCase().startsWith("@")) { defaultDir = ""; folderBase = "//" + option.substring(1) + "/PGXFILES/"; }
			if (option.toLowerCase().startsWith("-x:")) { folderBase = "//" + option.substring(3) + "/PGXFILES/"; }
			if (option.toLowerCase().startsWith("-pgx:")) { folderBase = "//" + option.substring(5) + "/PGXFILES/"; }
			if (option.toLowerCase().startsWith("-w:")) { fileID = ("SNO" + option.substring(3) + "00").substring(0,5).toUpperCase(); }
		} // found
		String folderSub = "U0/";
		// For markP holding POST /U3 HTTP/1.1, the text between the slash and the next space, U3,
		// becomes U3/; without a POST line, or with an empty path, U0/ is kept.
		if ((parseStart = markP.indexOf("POST /")) >= 0) { parseStop = markP.indexOf(" ", (parseStart += 6)); }
		if ((parseStart >= 0) && (parseStop > parseStart)) { folderSub = markP.substring(parseStart, parseStop).replaceAll("[\\x5C]","/"); }
		if (!(folderSub.endsWith("/"))) { folderSub += "/"; }

		java.io.File postFolder = new java.io.File(folderBase + folderSub);
		// The POST folder is used only when it exists as a folder and resolves inside folderBase;
		// otherwise defaultDir under folderBase is used.
		if ((folderSub.length() > 1) && postFolder.exists() && !(postFolder.isFile()) && isWithin(new java.io.File(folderBase), postFolder)) { folderAlt = folderBase + folderSub; }
		else { folderAlt = folderBase + defaultDir; }
		if (debug) { System.err.println(""); }
		if (debug) { System.err.println("* H4XSNO " + folderAlt); }
		channel.meta(new String[] { ((debug) ? ("-test") : ("")), "-100/" });
		// (n+1 | '0') & '7' keeps the value within '0' to '7': from '7' (55), 56|48 is 56 and
		// 56&55 is 48, which is '0'.
		H4XSNO.suffixCounter = (byte) ((H4XSNO.suffixCounter + 1 | '0') & '7');
		fileID = fileID.substring(0,5) + ((char) H4XSNO.suffixCounter);
		try {
			StringBuffer request = new StringBuffer(1024);
			// A fixed-format header carrying the file ID comes first, then markP and markH; each
			// char is written as one byte.
			request.append("PG('......H2DE00R$" + fileID);
			request.append("................");
			request.append("................");
			request.append("63')");
			request.append(markP);
			request.append(markH);
			java.io.File file_r = new java.io.File(folderAlt + "R$" + fileID + ".PGO");
			if (file_r.exists() && file_r.isFile()) {
				file_r.delete();
			}
			java.io.File file_q = new java.io.File(folderAlt + "Q$" + fileID + ".PGO");
			if (file_q.exists() && file_q.isFile()) {
				file_q.delete();
			}
			// Written as .XXX and then renamed, so the .PGO request name appears only once the
			// file is complete.
			java.io.FileOutputStream fs = new java.io.FileOutputStream(folderAlt + "Q$" + fileID + ".XXX");
			for (int i = 0; i < request.length(); ++i) {
				fs.write((byte) request.charAt(i));
			}
			fs.flush(); fs.close();
			file_q = new java.io.File(folderAlt + "Q$" + fileID + ".XXX");
			file_r = new java.io.File(folderAlt + "Q$" + fileID + ".PGO");
			file_q.renameTo(file_r);
			// An empty Q$$$$$$$.PGO is created or truncated after each request.
			fs = new java.io.FileOutputStream(folderAlt + "Q$$$$$$$.PGO");
			fs.close();
			// poll for the reply file
			for (int i = 100; i > 0; ) {
				try {
					java.io.DataInputStream stream;
					stream = new java.io.DataInputStream(new java.io.FileInputStream(folderAlt + "R$" + fileID + ".PGO"));
					int c;
					i = 0;
					channel.meta(new String[] { "-mbr/H4XSNO" });
					while ((c = stream.read()) != -1) {
						channel.data(c);
						if (debug) System.out.write(c);
					}
					stream.close();
					if (debug) System.out.println();
				} catch (Exception e) {
					--i;
					if (i > 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e2) {}
					}
				}
			} // wait
			// The closing signals go to the channel even when no reply arrived.
			channel.meta(new String[] { "-sep/" });
			channel.meta(new String[] { "-put/" + "XXXXXXXX.XXX" });
			channel.meta(new String[] { "-eot/" });
			// Both files are deleted again, so the next use of this ID starts clean.
			file_r = new java.io.File(folderAlt + "R$" + fileID + ".PGO");
			if (file_r.exists() && file_r.isFile()) {
				file_r.delete();
			}
			file_q = new java.io.File(folderAlt + "Q$" + fileID + ".PGO");
			if (file_q.exists() && file_q.isFile()) {
				file_q.delete();
			}
		} // try
		catch (IOException e) { if (debug) System.err.println("* H4XSNO " + e); }
		return "";
	}

	/**
	 * Canonical paths resolve .. and links first, and adding the separator on both sides stops a
	 * sibling such as /base2 from matching /base.
	 */
	private static boolean isWithin(java.io.File base, java.io.File child) throws IOException {
		// true when child resolves to base itself or a folder below it
		String basePath = base.getCanonicalPath();
		if (!(basePath.endsWith(java.io.File.separator))) { basePath += java.io.File.separator; }
		return (child.getCanonicalPath() + java.io.File.separator).startsWith(basePath);
	}
} // class
/* eof */
