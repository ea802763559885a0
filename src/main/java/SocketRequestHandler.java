/*
 * Reads one request from an accepted socket byte by byte, classifies it by its first line and
 * hands it to one processor. That processor writes its reply into a SocketProtocolHandler around
 * the same socket. A first line starting GET / or POST / is handled as HTTP: Content-Type and
 * Content-Length are taken from the headers up to the blank line, then a body is read. A first
 * line starting $H MSI is collected as a message block until a QUIT line. GET paths may be
 * rewritten and served through GetTransport, and POST bodies are routed by markers in their text;
 * then the sink gets a -eot/ meta and the socket is closed.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;

/** Processing requests on server socket until connection closes.
  */
final class SocketRequestHandler implements Runnable {
    private String[] tag;
    private Socket connection = null;
    private boolean debug = false;

    SocketRequestHandler(String[] tag, Socket connection) {
        this.tag = tag;
        this.connection = connection;
        for (int i=0; i<tag.length; i++) {
            if (tag[i].toLowerCase().equals("-test")) debug = true;
        }
    }

    /**
     * Returns the input unchanged when decoding fails, e.g. on a malformed escape such as "%zz".
     */
    private static final String decodeUrl(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception enc) {
            return text; /* ignores encoding errors */
        }
    }

    /** reads one request from the connection and hands it to the matching processor
      */
    public void run() {
        try {
            try {
                int c = 0;
                int len = 0;
                // -1 means not yet classified, 1 means HTTP and 3 means message block.
                int messageTag = -1;
                String responseString = "";
                String headerType = "";
                String headerValue = "";
                DataSink destination = new SocketProtocolHandler(connection);
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
				try {
					if (debug) System.out.println("* H$XSPC receiving: ");
				} catch (Exception consoleError) {
					if (debug) System.err.println("* H$XSPC(Q) "+consoleError);
				}
				StringBuffer requestBuffer = new StringBuffer(4096);
				do {
					c = inputStream.read();
					// With CRLF, '\r' and '\n' each end a line; the first one stores the request
					// line with a trailing space, so a bare "GET /" becomes "GET / ".
					if (c==-1 || c=='\n' || c=='\r') {
						if (debug && c!='\r') System.out.println("");
						if (responseString.equals("")) {
                            String s = requestBuffer.toString();
                            responseString = s+" ";
                            if (responseString.startsWith("GET /") || responseString.startsWith("POST /")) {
                                messageTag = 1;
                                // Any version other than HTTP/1.0 gets the -100/ meta before
                                // headers are read.
                                if (s.indexOf(" HTTP/")!=-1 && s.indexOf("HTTP/1.0")<0) {
                                    // HTTP/1.1 response
									try {
										destination.meta(new String[] {(debug?"-test":""),"-100/\n"});
									} catch (Exception httpSendError) {
										if (debug) System.err.println("* H$XSPC(1) "+httpSendError);
									}
                                }
                            }
                            if (responseString.startsWith("$H MSI")) {
                                messageTag = 3;
                            }
                        }

                        if (messageTag==1) {
							// Only '\n' finishes a header line, so each '\r' is dropped, and the
							// request line itself is cleared here.
							if (c=='\n') {
							    String s = requestBuffer.toString();
                                if (s.toLowerCase().startsWith("content-type: ")) {
                                    headerType = s.substring(14).toLowerCase();
                                } else
                                if (s.toLowerCase().startsWith("content-length: ")) {
                                    // Header names match in any case but need exactly one space
                                    // after the colon.
                                    headerValue = s.substring(16).toLowerCase();
                                } else
                                if (s.equals("")) {
                                    try {
                                        // len stays 0 when the header is absent or not a number.
                                        len = Integer.parseInt(headerValue);
                                    } catch (Exception notAnInteger) {
                                        // could report 400 error
                                    }
									break; // completed header
                                }
                                requestBuffer = new StringBuffer(4096);
							}
                        } else
                        if (messageTag==3) {
							if (c=='\n') {
                                // '\r' is not stored, so CRLF lines become '\n' lines and
                                // "\nQUIT\n" can match.
                                requestBuffer.append((char)c);
                                String msgTag = requestBuffer.toString();
                                if (msgTag.indexOf("\nQUIT\n")>=0) {
									break;
								}
							}
						} else {
                            // Unclassified input keeps its line-end bytes and accumulates until
                            // end of stream.
                            requestBuffer.append((char)c);
						}
					} else {
						if (c==-1) break;
						requestBuffer.append((char)c);
						if (debug) System.out.write(c);
					}
				} while (c!=-1);

                String requestBody = requestBuffer.toString();
				// With Content-Length, len bytes are read; without it, GET reads nothing and POST
				// reads until the body ends in "&QQ=" or "\nQQ=", or the stream ends.
				if (messageTag==1) {
					// read 'len' chars
					StringBuffer postBuffer = new StringBuffer(4096);
					while (true) {
						if (headerValue.equals("")) {
							if (!responseString.startsWith("POST /")) break;
							if (postBuffer.toString().endsWith("&QQ=")
								|| postBuffer.toString().endsWith("\nQQ=")
							) break;
						} else {
							if (len<=0) break;
						}
						c = inputStream.read();
						if (c==-1) break;
						if (debug) System.out.write(c);
						len-=1;
						postBuffer.append((char)c);
					}
                    if (headerType.toLowerCase().startsWith("text")) {
                        requestBody = "\n"+postBuffer.toString()+"\n";
                    } else {
                        // A non-text body "a=1" becomes "&a=1&".
                        requestBody = "&"+postBuffer.toString()+"&";
                    }
			    }
				if (responseString.startsWith("GET /")) {
					int i = -1, j = -1, 
						potentialReplyPrefix = 0;
                    String path = responseString.substring(4);
                    // The root path, e.g. "GET / HTTP/1.1 ", becomes "GET /PGOBRIXX.HTM ".
                    if (path.indexOf("/ ")==0 ||
                        path.endsWith("/")
                    ) {
                        responseString = responseString.substring(0,5)+"PGOBRIXX.XML ";
                        responseString = responseString.substring(0,5)+"PGOBRIXX.HTM ";
                    }

                    i = responseString.indexOf("/PG");
                    j = responseString.indexOf(".NE");
                    // "GET /PGX.NET HTTP/1.1 " becomes "GET /PGOBRIXX.XML ", dropping the version.
                    if (i>=0 && j>=i) {
                        responseString = responseString.substring(0,i+1)+"PGOBRIXX.XML ";
                    }
				}

				// Only paths whose first char is printable and not '.' are served as files.
				if (responseString.startsWith("GET /"
					) && responseString.charAt(5)>' ' && responseString.charAt(5)!='.') {
					int i = -1, j = -1, 
						potentialReplyPrefix = 0, potentialReplyPostfix = 0;
					// special decision for js modules
					if (responseString.indexOf(".JS ")>=0 || responseString.indexOf(".JSP ")>=0 || responseString.indexOf(".PGO ")>=0 
						 || responseString.indexOf(".JS?")>=0 || responseString.indexOf(".JSP?")>=0 || responseString.indexOf(".PGO?")>=0 
						) {
						destination.meta(new String[] {(debug?"-test":""),"-hdr/"});
						destination = new UncompressFilter(destination); 
					}
					
					String s = responseString;
					i = s.indexOf("GET /");
					if (i>=0) {
						// The path ends at the first space, the query after '?' is dropped and
						// escapes are decoded, so "/a%20b.htm?x=1" becomes "a b.htm".
						j = s.substring(i+5).indexOf(" ");
						if (j>=0) {
							// decode the path component from the http request
							String filePath = decodeUrl(s.substring(i+5, i+5+j).split("\\?")[0]);

							try {
								// map root path to virtual root
								if (filePath.startsWith("PGOFFICE/") || filePath.startsWith("PGOBRIXX/")) filePath = filePath.substring(9);
								// htab paths
								if (filePath.startsWith("htab!///") || filePath.startsWith("htab:///")) {
									filePath = filePath.substring(8);
									destination = new HtabPathFilter(destination);
								}
								// remap unit paths
								if (filePath.startsWith("/U0")) { int k = filePath.indexOf("/", 1);
									filePath = ""+
										SessionApplet.goDir(
												filePath.substring(3,k),
												"U",
												filePath.substring(k+1)
										)
                                        +filePath.substring(k+1)
									;
								}

								{
                                GetTransport generator = new GetTransport(destination);
                                generator.meta(new String[] {(debug?"-test":""),"-get/"+filePath});
                                }
							} catch (Exception httpError) {
                                if (debug) System.err.println("* H$XSPC(G) "+httpError);
							}
						}
					}
				} else
				if (responseString.startsWith("POST /"
					) && responseString.indexOf(" HTTP/1.1")!=-1
					&& (requestBody.indexOf("http://www.bmw.com/SRP")!=-1 ||
						requestBody.indexOf("></bmw:dmsMessage>")!=-1
					)
				) {
                    H4XWB1 redirector = new H4XWB1(destination);
                    redirector.meta(tag, requestBody, responseString, headerType, headerValue);
				} else
				if (responseString.startsWith("POST /"
					) && responseString.indexOf(" HTTP/1.1")!=-1
					&& requestBody.indexOf("http://snaponbusinesssolutions.com/")!=-1
				) {
                    H4XSNO converter = new H4XSNO(destination);
					converter.meta(tag,
						requestBody, responseString, headerType, headerValue);
				} else
				// XMLMSG exchanges
				if (responseString.startsWith("POST /"
					) && responseString.indexOf(" HTTP/1.1")!=-1
					&& requestBody.indexOf("<MESSAGE ")!=-1
					&& requestBody.indexOf("DTD=\"XMLMSG\"")!=-1
					&& requestBody.indexOf("VERSION=\"1.4.")!=-1
				) {
                    H4XWV1 converter = new H4XWV1(destination);
					converter.meta(tag,
						requestBody, responseString, headerType, headerValue);
				} else
				if (
					  (responseString.startsWith("GET / ") ||
						responseString.startsWith("GET / ") ||
						responseString.startsWith("GET /.")
					  ) || responseString.startsWith("POST /")
				) {
                    H$XMPG processor = new H$XMPG(destination);
                    processor.H$XMPG(requestBody, responseString, headerType,  headerValue);
				} else {
					// Other input reaches a processor only if it contains a QUIT line.
					if (requestBody.indexOf("\nQUIT\n")!=-1) {
                        H4XPRQ requester = new H4XPRQ(destination);
						requester.meta(tag, requestBody, responseString, headerType, headerValue);
					}
				}
				try {
					// Sent to the final sink, which may be wrapped by filters above.
					destination.meta(new String[] {(debug?"-test":""),"-eot/"});
				} catch (Exception consoleError) {
					if (debug) System.err.println("* H$XSPC(Z) "+consoleError);
				}
            } catch (IOException ioe) {
				if (debug) System.err.println("* H$XSPC(X) "+ioe);
            } finally {
				// Closes after success or an IOException; an error from close itself reaches the
				// outer catch.
				connection.close();
            }
        } catch (IOException ioe) {
            if (debug) System.err.println(ioe);
        }
    }
}
