/**
 * This takes parsed tokens from the input side and sends to appropriate deliverer
 */
final class Dispatcher {
    /**
     * Turned on by any "-test" token passed to meta and never turned off again; while on, each
     * stage created here is handed "-test" as its first token, and an empty string otherwise.
     */
    private boolean debug          = false;      // true for debug messages

    /**
     * Fixed at construction. Every H4GOGO call sets transport back to this sink, so each
     * destination token starts a fresh chain on top of it.
     */
    private DataSink baseTransport = null;       // main output device
    /**
     * Head of the current output chain. Filter tokens wrap it, destination tokens replace it, and
     * H4GOGO sends the pending destination through it before resetting it.
     */
    private DataSink transport     = null;       // current output device

    /**
     * Holds the destination request from the previous H4GOGO call. It starts empty, so the first
     * call sends nothing.
     */
    private String dst = "";
    
    /** Constructor */
    Dispatcher (DataSink trn) {
        baseTransport = trn;
        transport = trn;
    }

/* flush the pending destination, then remember the new one */

    final String H4GOGO (String opt) {
        // This takes the previously stored request, not opt; opt is only stored at the end. For
        // tokens "-put/a.txt" then "-zip/b.zip", the first call sends nothing, the second sends
        // "-put/a.txt" to the PutTransport chain, and the final call from meta sends "-put/b.zip"
        // to the ZipWriter chain.
        String cmd = dst;    // save current dst and destination request
        
        // Catching here lets the reset and store steps below still run when a sink's meta throws.
        try {  // capture programming errors and continue
            if (cmd.toLowerCase().startsWith("-put/")) {  // do put
                // Each of the six prefixes tested here is 5 characters, and all are rewritten to
                // "-put/", so every sink receives the same command form. A "-std/" request matches
                // no branch and sends nothing.
                transport.meta (new String[] {(debug) ? "-test" : "", "-put/".concat(cmd.substring(5))});
            }
            else if (cmd.toLowerCase().startsWith("-smt/")) {  // do put
                transport.meta (new String[] {(debug) ? "-test" : "", "-put/".concat(cmd.substring(5))});
            }
            else if (cmd.toLowerCase().startsWith("-eml/")) {  // do put
                transport.meta (new String[] {(debug) ? "-test" : "", "-put/".concat(cmd.substring(5))});
            }
            else if (cmd.toLowerCase().startsWith("-ftp/")) {  // do put
                transport.meta (new String[] {(debug) ? "-test" : "", "-put/".concat(cmd.substring(5))});
            }
            else if (cmd.toLowerCase().startsWith("-gzp/")) {  // do put
                transport.meta (new String[] {(debug) ? "-test" : "", "-put/".concat(cmd.substring(5))});
            }
            else if (cmd.toLowerCase().startsWith("-zip/")) {  // do put
                transport.meta (new String[] {(debug) ? "-test" : "", "-put/".concat(cmd.substring(5))});
            }
        }
        catch (Exception ex) {
            // Without debug the failure is silent, and the caller still gets "0".
            if (debug) {
                System.err.println (ex);
            }
        }
        // The reset has to follow the send, because the send uses the chain that was built while
        // this request was pending.
        transport = baseTransport;  // reset to base transport
        // Passing "" clears the pending request, so a later call sends nothing.
        dst = opt;  // set new destination
        
        return "0";  // all we do is return 0 as success code
    }
    

/* process tokens into their respective deliverers */

    final String meta (String[] tok) {  // process tokens from main processor
        
        // A first pass over all tokens sets debug before any token is echoed or forwarded. This
        // holds even when "-test" comes after other tokens.
        for (int et = 0; et < tok.length; et++) {  // turn on debug if arg
            if (tok[et].toLowerCase().equals("-test")) {   // debug flag
                debug = true;
            }
        }
        // Tokens are handled in order. Because destination tokens reset the chain and filter
        // tokens wrap it, the filters must follow the destination they apply to.
        for (int at = 0; at < tok.length; at++) {
            String arg = tok[at];
            if (arg.toLowerCase().equals("-test")) {   // debug flag
                debug = true;
            }
            if (debug) {
                System.out.println (arg);  // debug diagnostic
            }
// first try the destination tokens
            if (arg.toLowerCase().startsWith("-hwd")) {
                String[] targs = new String[] {(debug) ? "-test" : "", arg};
                HwdCommand.main (targs);
            }
            else if (arg.toLowerCase().startsWith("-put:") || arg.toLowerCase().startsWith("-put/")) {
                // "-put:" and "-put/" are both 5 characters long, so ":" is normalised to "/". For
                // example, "-PUT:x" becomes "-put/x".
                arg = "-put/".concat (arg.substring(5));
                // H4GOGO sends the previous destination and resets to the base sink before the new
                // sink is assigned. Assigning the new sink first would send the old request
                // through the wrong sink.
                H4GOGO (arg);  // reset all
                transport = new PutTransport();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-file/")) {
                // "-file/" is 6 characters long, and it maps to the same put path.
                arg = "-put/".concat (arg.substring(6));
                H4GOGO (arg);  // reset all
                transport = new PutTransport();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-smt/")) {
                arg = "-smt/".concat (arg.substring(5));
                H4GOGO (arg);  // reset all
                transport = new H$XSMT();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-eml/")) {
                arg = "-eml/".concat (arg.substring(5));
                H4GOGO (arg);  // reset all
                transport = new SmtpMailer();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-mailto/")) {
                // "-mailto/" is 8 characters long and maps to "-eml/" with the same SmtpMailer
                // sink.
                arg = "-eml/".concat (arg.substring(8));
                H4GOGO (arg);  // reset all
                transport = new SmtpMailer();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-ftp/")) {
                arg = "-ftp/".concat (arg.substring(5));
                H4GOGO (arg);  // reset all
                transport = new FtpClient();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-gzip:") || arg.toLowerCase().startsWith("-gzip/")) {
                // "-gzip:" and "-gzip/" are 6 characters long. They map to "-gzp/", the form
                // H4GOGO matches.
                arg = "-gzp/".concat (arg.substring(6));
                H4GOGO (arg);  // reset all
                transport = new GzipWriter();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-zip:") || arg.toLowerCase().startsWith("-zip/")) {
                arg = "-zip/".concat (arg.substring(5));
                H4GOGO (arg);  // reset all
                transport = new ZipWriter();  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-std/")) {
                // Both "-std/" and "-stdd/" keep the base transport. When flushed, this request
                // sends nothing, because H4GOGO has no branch for "-std/".
                arg = "-std/".concat (arg.substring(5));
                H4GOGO (arg);  // reset all
                transport = baseTransport;  // leave transport ready for next stage
            }
            else if (arg.toLowerCase().startsWith("-stdd/")) {
                arg = "-std/".concat (arg.substring(6));
                H4GOGO (arg);  // reset all
                transport = baseTransport;  // leave transport ready for next stage
            }
            else {
// check for destination filters that may stand alone
                for (boolean loop = true; loop; ) {  // filters that stand alone
                    if        (arg.toLowerCase().startsWith("-a85/")) {
                        arg = arg.substring(5);
                        transport = new Ascii85Encoder (transport);
                    }
                    else if (arg.toLowerCase().equals("-a85")) {
                        // An exact 4-character match leaves "", which ends the loop on the next
                        // pass and matches none of the destination tests below.
                        arg = arg.substring(4);
                        transport = new Ascii85Encoder (transport);
                    }
                    else if (arg.toLowerCase().startsWith("-b64/")) {
                        arg = arg.substring(5);
                        transport = new Base64Encoder (transport);
                    }
                    else if (arg.toLowerCase().equals("-b64")) {
                        arg = arg.substring(4);
                        transport = new Base64Encoder (transport);
                    }
                    else if (arg.toLowerCase().startsWith("-dfl/")) {
                        arg = arg.substring(5);
                        transport = new DeflateCompressor (transport);
                    }
                    else if (arg.toLowerCase().equals("-dfl")) {
                        arg = arg.substring(4);
                        transport = new DeflateCompressor (transport);
                    }
                    else if (arg.toLowerCase().startsWith("-lzw/")) {
                        arg = arg.substring(5);
                        transport = new LzwFilter (transport);
                    }
                    else if (arg.toLowerCase().equals("-lzw")) {
                        arg = arg.substring(4);
                        transport = new LzwFilter (transport);
                    }
                    else if (arg.toLowerCase().startsWith("-unc/")) {
                        arg = arg.substring(5);
                        transport = new UncompressFilter (transport);
                    }
                    else if (arg.toLowerCase().equals("-unc")) {
                        arg = arg.substring(4);
                        transport = new UncompressFilter (transport);
                    }
                    else if (arg.toLowerCase().equals("-gif")) {
                        // The GIF wrapper is given its 4-character token before arg is cleared.
                        transport = new H$XGIF (transport);
                        transport.meta (new String[] {(debug) ? "-test" : "", arg.substring(0,4)});
                        arg = arg.substring(4);
                    }
                    else if (arg.toLowerCase().equals("-gix")) {
                        transport = new H$XGIF (transport);
                        transport.meta (new String[] {(debug) ? "-test" : "", arg.substring(0,4)});
                        arg = arg.substring(4);
                    }
                    else {
                        // The loop stops at the first text that is not a filter, and that
                        // remainder goes to the destination tests below.
                        break;  // exit loop
                    }
                }
// now try prefix and suffix destinations
                if (arg.toLowerCase().startsWith("-dir:") || arg.toLowerCase().startsWith("-dir/")) {
                    // substring(0) keeps the whole token, so the GetTransport receives "-get/"
                    // followed by the full "-dir" token, prefix included.
                    arg = "-get/".concat (arg.substring(0));
                    // The dir, acc, raw and get branches use a local GetTransport over the current
                    // chain and leave the transport field unchanged.
                    GetTransport serv = new GetTransport (transport);
                    serv.meta (new String[] {(debug) ? "-test" : "", arg});
                }
                else if (arg.toLowerCase().startsWith("-tcp:") || arg.toLowerCase().startsWith("-tcp/") ||
                         arg.toLowerCase().startsWith("-tcx:") || arg.toLowerCase().startsWith("-tcx/")) {
                    // Unlike the get-style branches, these replace the transport with the wrapper,
                    // so later filters and the final flush go through it. The wrapper receives the
                    // whole token.
                    transport = new HttpPostClient (transport);
                    transport.meta (new String[] {(debug) ? "-test" : "", arg.substring(0)});
                }
                else if (arg.toLowerCase().startsWith("-seat:") || arg.toLowerCase().startsWith("-seat/")) {
                    transport = new H4XSEA (transport);
                    // substring(6) strips "-seat:" or "-seat/".
                    transport.meta (new String[] {(debug) ? "-test" : "", arg.substring(6)});
                }
                else if (arg.toLowerCase().startsWith("-vwa:") || arg.toLowerCase().startsWith("-vwa/") ||
                         arg.toLowerCase().startsWith("-vwg:") || arg.toLowerCase().startsWith("-vwg/")) {
                    transport = new H4XWV2 (transport);
                    // All four prefixes are 5 characters long.
                    transport.meta (new String[] {(debug) ? "-test" : "", arg.substring(5)});
                }
                else if (arg.toLowerCase().startsWith("-acc:") || arg.toLowerCase().startsWith("-acc/")) {
                    GetTransport acc = new GetTransport (transport);
                    acc.meta (new String[] {(debug) ? "-test" : "", "-acc/".concat (arg.substring(5))});
                }
                else if (arg.toLowerCase().startsWith("-raw:") || arg.toLowerCase().startsWith("-raw/")) {
                    GetTransport raw = new GetTransport (transport);
                    raw.meta (new String[] {(debug) ? "-test" : "", "-raw/".concat (arg.substring(5))});
                }
                else if (arg.toLowerCase().startsWith("-get:") || arg.toLowerCase().startsWith("-get/")) {
                    GetTransport get = new GetTransport (transport);
                    get.meta (new String[] {(debug) ? "-test" : "", "-get/".concat (arg.substring(5))});
                }
                else if (arg.toLowerCase().startsWith("-gif:") || arg.toLowerCase().startsWith("-gif/") ||
                         arg.toLowerCase().startsWith("-gix:") || arg.toLowerCase().startsWith("-gix/")) {
                    // The GIF wrapper is configured with the full token. A GetTransport then
                    // fetches through it, using the text after the 5-character prefix.
                    H$XGIF gif = new H$XGIF (transport);
                    gif.meta (new String[] {(debug) ? "-test" : "", arg});
                    new GetTransport (gif).meta (new String[] {(debug) ? "-test" : "", "-get/".concat (arg.substring(5))});
                }
                else if (arg.toLowerCase().startsWith("#")) {
                    // A "#" token goes to a new H4XBAV, apart from the transport chain.
                    H4XBAV trm = new H4XBAV();
                    trm.meta (new String[] {(debug) ? "-test" : "", arg});
                }
                else if (arg.toLowerCase().startsWith("-drp/")) {
                    H4XXPI drp = new H4XXPI();
                    drp.parseArguments (new String[] {(debug) ? "-test" : "", arg});
                }
            }
        }
        // Sends the last pending destination and clears dst, so a later call to meta starts with
        // nothing pending.
        H4GOGO ("");
        
        // Always "0", whatever any stage did.
        return "0";
    } 
}
