import java.io.File;
import java.io.RandomAccessFile;

/**
 * Start from command line, create pipeline objects.
 */
final class Launcher {
    private boolean debug       = false;         // true for debug messages

    private DataSink transport  = null;          // pipeline starter

    private String accountRef = "";
    private String question = "";
    private String userName = "";

    private final String meta (String[] tok) {
        String val = "";
// create transport object for default or user destination - not meta's to transport
        transport = new PutTransport();  // default destination is file
// set debug mode so can trace parsing/dispatching
        for (int et = 0; et < tok.length; et++) {        // debug is on if any token has -test
            String arg = tok[et];
            if (arg.toLowerCase().equals("-test")) {
                debug = true;     // debug diag msgs
            }
            if (arg.toLowerCase().startsWith("@")) {
                accountRef = arg;  // update
            }
            if (arg.toLowerCase().startsWith("-w:") || arg.toLowerCase().startsWith("-w/")) {
                userName = arg.substring(3);
            }
            if (arg.toLowerCase().startsWith("-sv$:") || arg.toLowerCase().startsWith("-sv$/")) {
                userName = arg.substring(5);
            }
            if (arg.toLowerCase().startsWith("-ask:") || arg.toLowerCase().startsWith("-ask/")) {
                // The whole token, prefix included, is kept.
                question = arg.substring(0);
            }
        }
        if (debug) System.out.println ("HOME=".concat (System.getProperty ("user.home")));
        if (debug) System.out.println ("TEMP=".concat (System.getProperty ("java.io.tmpdir")));
        if (debug) System.out.println ("UDIR=".concat (System.getProperty ("user.dir")));
        
        String userDir = System.getProperty ("user.dir");
        // Drops a trailing separator so the path joined below does not get a doubled separator.
        if (userDir.endsWith (java.io.File.separator)) {
            userDir = userDir.substring (0, userDir.length() - 1);
        }
        String scratchMask = "XXX?????.TMP";
        java.io.File userFolder = new java.io.File (userDir);
        String[] scratchNames = userFolder.list (new WildcardFilter (scratchMask));  // filenames
        boolean lone = false;
        RandomAccessFile obj;
        // A relative path, resolved against the working directory.
        java.io.File lockFile = new java.io.File ("PGOBRIXX.TMP");
        try {
            lockFile.delete();  // errors are ok
            // lone is true only if the file could be recreated after the delete.
            lone = lockFile.createNewFile();  // returns false if file already exists
        }
        catch (Exception ex) {
        }
        // Tries up to 12 opens, 100 ms apart (about 1.1 s in all); any failed open clears lone.
        for (int fails = 0; ; fails++) {    // count and limit retries
            try {           // open and if no error, assume successful startup
                obj = new RandomAccessFile (lockFile, "rw");
                break;
            }
            catch (Exception ex) {    // lock file could not be opened
                lone = false;
            }
            if (fails > 10) {
                if (debug) System.out.println ("*main unable to start ");
                return val;    // give up, too many retries
            }
            try {
                Thread.sleep (100);
            }
            catch (InterruptedException ex) {
                // An interrupt abandons startup.
                return val;
            }
            try {
                lockFile.createNewFile();  // retry after timeout
            }
            catch (Exception ex) {
            }
        }
        if (debug) System.out.println ("*main".concat (lone ? " solo" : " more"));
        // Scratch files matching the mask are deleted only by the instance that created the lock
        // file.
        for (int at = 0; at < scratchNames.length; at++) {  // delete instance files
            if (lone) {  // as first instance, clean all scratches
                String nam = userFolder.getAbsolutePath().concat (java.io.File.separator).concat (scratchNames[at]);
                if (debug) System.out.println ("*cleanup ".concat(nam));
                new java.io.File (nam).delete();
            }
        }
        // Sign-on happens before the servers below start and before dispatch.
        if (userName != "") {    // sign-on if name token is present
            String[] acc = new String[] {(debug) ? "-test" : "", "-sv$:".concat (userName)};
            SessionApplet.main (acc);
        }
        for (int at = 0; at < tok.length; at++) {
            String atg = tok[at];
            if (atg.toLowerCase().equals("-test")) {
                debug = true;          // debug flag
            }
            if (debug) System.out.println (atg);    // debugging only
            if (atg.toLowerCase().startsWith("-sha")) {
                String[] acc = new String[] {(debug) ? "-test" : "", atg};
                SessionApplet.main (acc);
            }
            if (atg.toLowerCase().startsWith("-http") || atg.toLowerCase().startsWith("-svp") ||
                atg.toLowerCase().startsWith("-https") || atg.toLowerCase().startsWith("-ssl")) {
                String[] acc = new String[] {(debug) ? "-test" : "", atg};
                SessionApplet.main (acc);
                ServerStarter sst = new ServerStarter();  // install http servers
                // ServerStarter also receives the account reference and question collected in the
                // first pass.
                sst.meta (new String[] {(debug) ? "-test" : "", atg, accountRef, question});
            }
        }
        
// create a dispatcher, give it the 'real' disk transport, turn on debug if tok[i] == -test
        Dispatcher tcd = new Dispatcher (transport);
        // The dispatcher sees every token, including those already handled here.
        tcd.meta (tok);
        
        if (debug) System.out.println ("*main done");
        
        return val;
    }
    
/**
* Main entry point.
*/
    public static void main (String[] args) {
        Launcher launcher = new Launcher();  // self reference
        launcher.meta (args);
    }
}
