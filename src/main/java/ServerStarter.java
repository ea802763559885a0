/** Starts http or https servers from command line options.
  */
final class ServerStarter {
    private boolean debug = false;
	/* responds to
	 *   -http:port, -svp:port, -https:port, -ssl:port - start server
	 */
    final String meta(String[] tag) {
		// One port is shared across tags, so a bare "-http" reuses the last parsed port; a number
		// that fails to parse sets it to 0.
		int port = 0;
		for (int c=0; c<tag.length; c++) {
			String text = tag[c];
			if (text.toLowerCase().equals("-test")) debug = true;
			if (text.toLowerCase().startsWith("-http:") || text.toLowerCase().startsWith("-http/")) {
				// Each substring offset equals its prefix length, e.g. "-http:8080" yields 8080.
				try { port = Integer.parseInt(text.substring(6)); } catch (Exception ne) { port = 0; }
			} else
			if (text.toLowerCase().startsWith("-svp:") || text.toLowerCase().startsWith("-svp/")) {
				try { port = Integer.parseInt(text.substring(5)); } catch (Exception ne) { port = 0; }
			} else
			if (text.toLowerCase().startsWith("-https:") || text.toLowerCase().startsWith("-https/")) {
				try { port = Integer.parseInt(text.substring(7)); } catch (Exception ne) { port = 0; }
			} else
			if (text.toLowerCase().startsWith("-ssl:") || text.toLowerCase().startsWith("-ssl/")) {
				try { port = Integer.parseInt(text.substring(5)); } catch (Exception ne) { port = 0; }
			} else
			;
			// Plain servers start for -http tags that are not -https, and for -svp tags; a port of
			// 0 or one outside 1..65535 becomes 5047.
			if ((text.toLowerCase().startsWith("-http") && !text.toLowerCase().startsWith("-https")) || text.toLowerCase().startsWith("-svp")) {
				try {
					if (port<1 || port>65535) port = 5047;
					Thread server = new Thread( new PlainHttpServer(tag, port) );

					// Start the server
					server.start();
				} catch (Exception ne) {
					if (debug) System.err.println("Could not start server. Port "+port+" occupied?");
				}
			}
			if (text.toLowerCase().startsWith("-https") || text.toLowerCase().startsWith("-ssl")) {
				try {
					// Secure servers fall back to 5048 the same way.
					if (port<1 || port>65535) port = 5048;
					Thread server = new Thread( new SecureHttpServer(tag, port) );

					// Start the server
					server.start();
				} catch (Exception ne) {
					if (debug) System.err.println("Could not start server. Port "+port+" occupied?");
				}
			}
		}
		return "";
	}
}
