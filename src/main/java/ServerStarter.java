/** Starts http or https servers from command line options.
  */
final class ServerStarter {
    private boolean debug = false;
	/* responds to
	 *   -http:port, -svp:port, -https:port, -ssl:port - start server
	 */
    final String meta(String[] tag) {
		String endpoint = "";
		int xed = 0;
		for (int c=0; c<tag.length; c++) {
			String text = tag[c];
			if (text.toLowerCase().equals("-test")) debug = true;
			if (text.toLowerCase().startsWith("-http:") || text.toLowerCase().startsWith("-http/")) {
				try { xed = Integer.parseInt(text.substring(6)); } catch (Exception ne) { xed = 0; }
			} else
			if (text.toLowerCase().startsWith("-svp:") || text.toLowerCase().startsWith("-svp/")) {
				try { xed = Integer.parseInt(text.substring(5)); } catch (Exception ne) { xed = 0; }
			} else
			if (text.toLowerCase().startsWith("-https:") || text.toLowerCase().startsWith("-https/")) {
				try { xed = Integer.parseInt(text.substring(7)); } catch (Exception ne) { xed = 0; }
			} else
			if (text.toLowerCase().startsWith("-ssl:") || text.toLowerCase().startsWith("-ssl/")) {
				try { xed = Integer.parseInt(text.substring(5)); } catch (Exception ne) { xed = 0; }
			} else
			;
			if ((text.toLowerCase().startsWith("-http") && !text.toLowerCase().startsWith("-https")) || text.toLowerCase().startsWith("-svp")) {
				try {
					if (xed<1 || xed>65535) xed = 5047;
					Thread server = new Thread( new PlainHttpServer(tag, xed) );

					// Start the server
					server.start();
				} catch (Exception ne) {
					if (debug) System.err.println("Could not start server. Port "+xed+" occupied?");
				}
			}
			if (text.toLowerCase().startsWith("-https") || text.toLowerCase().startsWith("-ssl")) {
				try {
					if (xed<1 || xed>65535) xed = 5048;
					Thread server = new Thread( new SecureHttpServer(tag, xed) );

					// Start the server
					server.start();
				} catch (Exception ne) {
					if (debug) System.err.println("Could not start server. Port "+xed+" occupied?");
				}
			}
		}
		return "";
	}
}
