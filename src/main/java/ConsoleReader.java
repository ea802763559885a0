/**
 * This object handles the visual display and collection of text input.
*/
final class ConsoleReader {
    private H4XBAV console = null;    // reader of keyboard chars
    /**
     * Volatile because meta may set it on one thread while the input loop started by "-run/" reads
     * it on another.
     */
    private volatile int running = 0;                  // keep reading while > -1
    private boolean debug          = false;      // true for debug messages
    private byte[] lineBuf;           // input line goes here
    private int bufCapacity = 4096;   // default line length limit
    private int lineLen = 0;          // characters on the line
    private int linePos = 0;          // character being processed
    
/** Constructor */

    ConsoleReader (H4XBAV trm) {
        console = trm;    // where we get input chars
        lineBuf = new byte [bufCapacity];
        lineLen = 0;
    }

/* read one line from the console, echoing typed characters */

    private final int H4READ () {
        int pix = 0;      // last code read from the console
        console.type (-1073741822);     // console control codes
        console.type (-1073741811);
        console.type (-1073741801);
        lineLen = 0; 
        lineBuf[lineLen] = 0;
        // Stops only when another caller sets running below zero; that path returns the
        // end-of-input code and leaves running at -1.
        for (; running >= 0; ) {  // keep reading
            pix = console.scan (0);
            switch (pix) {
            case -1073741816 :
            case -1073741697 :
                // Deleting only shortens lineLen; the old byte stays in lineBuf until the next
                // character overwrites it.
                if (lineLen > 0) {  // move cursor if there is anything to delete
                    lineLen--;
                    console.type (-1073741816);
                    console.type (' ');
                    console.type (-1073741816);
                }
                break;
            case -1073741814 :    // end-of-line
            case -1073741811 :
                return pix;
            case -1073741797 :    // end of input stops the reader
                // Setting running here also ends the H4GOGO loop once this line has been
                // processed.
                running = -1;
                return pix;
            // The sleep keeps the poll from spinning; an interrupt is ignored because the loop
            // still checks running.
            case -1 :  // interactive input not available yet
                try {
                    Thread.sleep (50L);
                }
                catch (InterruptedException exc) {
                }
                break;
            default :
                // Only codes with the top four bits clear are stored and echoed. Characters past
                // bufCapacity are silently dropped, and the byte cast keeps only the low 8 bits.
                if (lineLen < bufCapacity && (pix & 0xF0000000) == 0) {
                    lineBuf[lineLen++] = (byte) pix;
                    console.type (pix);
                }
                break;
            }
        }
        pix = -1073741797;
        running = -1;
        return pix;
    }
    
    private final void processLine() {  // process line read from console
        int pix = 0;
        boolean quote = false;
        pix = H4READ();    // one line
        console.type (-1073741814);
        console.type (-1073741811);
        int frontCursor = 0;
        // Compacts in place: frontCursor never passes linePos, so writes never overrun unread
        // input. For example, say "a b" x becomes SAY"a b"X.
        for (linePos = 0; linePos < lineLen; linePos++) {  // drop unquoted blanks, upper-case unquoted letters
            pix = lineBuf[linePos] & 0xFF;
            if (pix == 34) {    // dq
                quote = !quote;
                lineBuf[frontCursor++] = (byte) pix;
                continue;
            }
            if (pix == ' ') {
                if (quote == true) {
                    lineBuf[frontCursor++] = (byte) pix;
                }
                continue;
            }
            if (pix >= 'a' && pix <= 'z') {
                if (!quote) {
                    // Clearing bit 0x20 maps a-z to A-Z, for example 'q' 0x71 becomes 'Q' 0x51.
                    pix &= 0xDF;
                }
            }
            lineBuf[frontCursor++] = (byte) pix;
        }
        lineLen = frontCursor;  // echo the transformed line
        for (linePos = 0; linePos < lineLen; linePos++) {
            console.type (lineBuf[linePos] & 0xFF);
        }
        console.type (-1073741814);
        console.type (-1073741811);
    }

    final void H4GOGO () {
        for (; running >= 0; ) {
            processLine();
            // After compaction, "quit", "q u i t" and "QUITNOW" all stop the loop, but a quoted
            // "quit" starts with the dq and does not.
            if (lineLen >= 4) {
                if (lineBuf[0] == 'Q' && lineBuf[1] == 'U' && lineBuf[2] == 'I' && lineBuf[3] == 'T') {
                    running = -1;  // user typed "quit"
                }
            }
        }
        if (console != null) {
            // The first token is "-test" only when debug is on, otherwise empty.
            console.meta (new String[] {(debug) ? "-test" : "", "-end/"});
        }
    }
    
    final String meta (String[] tok) {
        String val = "";  // return value
        for (int at = 0; at < tok.length; at++) {
            String atg = tok[at];
            // Debug turns on from this token onward, so earlier tokens are not printed.
            if (atg.toLowerCase().equals("-test")) {
                debug = true;
            }
            if (debug) System.out.println("U".concat (atg));
            if (atg.toLowerCase().startsWith("-run/")) {
                console.type (-1073741817);
// start entry input loop for console
                new Thread() {
                    public void run () {
                        H4GOGO ();
                    }
                }.start();
            }
            if (atg.toLowerCase().startsWith("-end/")) { // finish 
                running = -1;
            }
        }

        return val;
    }
}
