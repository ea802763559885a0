import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;

public class SmtpClient {
    private BufferedReader reader;
    
    private BufferedWriter writer;
    
    /**
    * Sends a command line, if any, and returns the server's reply line.
    */
    
    String dlog (String com) throws IOException {
        // Returns an empty string when the server has closed the stream.
        String log = "";
        if (com != null) {
// commands end with CR LF
            writer.write (com.concat ("\r\n"));
            writer.flush ();
        }
        String msg = ""; 
        if ((msg = reader.readLine ()) != null) {
            log = msg;
        }
        return log;
    }
    
    /**  
    * Sends the contents of a file as a mail message and returns the last server reply.
    */
    
    String sendMail (String mailInfo, String fileName) {
/*
* host,user,pass,from,recipients... - an smtp:// prefix on the host is ignored
*/
        String src = mailInfo + ",,,,,";
        if (src.toLowerCase().indexOf ("smtp://") == 0) {
            src = src.substring (7);    // strip the smtp:// prefix
        }
        int idx = src.indexOf (",");
        String dom = src.substring (0, idx);
        src = src.substring (idx + 1);
        idx = src.indexOf (",");
        String usr = src.substring (0, idx);
        src = src.substring (idx + 1);
        idx = src.indexOf (",");
        String pwd = src.substring (0, idx);
        src = src.substring (idx + 1);
        idx = src.indexOf (",");
        String from = src.substring (0, idx);
        src = src.substring (idx + 1);
        // Still carries the trailing commas; the loop below consumes each comma-ended entry and
        // skips empty ones.
        String recipients = src;    // mailInfo dis-assembled
        String msg = "";
        String host = "";
        String rcpt = "";
        try {  // this whole method
            File lfr = new File (fileName);
            Reader lir = new InputStreamReader (new BufferedInputStream(new FileInputStream (lfr)), "ISO-8859-1");
// build the mail from the sender, the recipients and fileName
            Socket sok = new Socket (dom, 25);  // details come from parms
            InetAddress adr = InetAddress.getLocalHost();
            host = adr.getHostName ();
            writer = new BufferedWriter (new OutputStreamWriter(sok.getOutputStream(),"ISO-8859-1"));
            reader = new BufferedReader (new InputStreamReader (sok.getInputStream(),"ISO-8859-1"));
            msg = dlog (null);
            // Replies are judged by their first digit only: 2 means done and 3 means continue.
            if (msg.indexOf ("2") == 0) {  // only do this stuff if all two's
                msg = dlog ("HELO ".concat (host));
                if (msg.indexOf ("2") == 0) {
                    // AUTH LOGIN is tried only when both user and password are non-empty, and they
                    // are sent exactly as given.
                    if (!usr.equals("") && !pwd.equals("")) {
                        String ack = dlog ("AUTH LOGIN");
                        if (ack.indexOf ("3") == 0)  ack = dlog (usr);
                        if (ack.indexOf ("3") == 0)  ack = dlog (pwd);
                        // A failed login reply replaces msg, which stops every later step.
                        if (ack.indexOf ("2") != 0)  msg = ack;  // keep the reply if login failed
                    }
                }
                if (msg.indexOf ("2") == 0) {
                    msg = dlog ("MAIL FROM: ".concat (from));
                }
                if (msg.indexOf ("2") == 0) {
                    for (;;) {
                        int brk = recipients.indexOf (",");
                        if (brk < 0) {  // am I at the end yet?
                            break;
                        }
                        rcpt = recipients.substring (0, brk);
                        recipients = recipients.substring (brk + 1);
                        if (!rcpt.equals("")) {
                            // RCPT replies are read but not checked.
                            dlog ("RCPT TO: ".concat (rcpt));
                        }
                    }
                }
                if (msg.indexOf ("2") == 0) {
                    msg = dlog ("DATA");
                    if (msg.indexOf ("3") == 0) {
                        // ISO-8859-1 maps each file byte 0-255 to one character, so the bytes pass
                        // through unchanged.
                        for (int b; (b=lir.read()) != -1; ) {  // go until input underflows
                            writer.write (b);
                        }
                        lir.close ();
                        // dlog appends CR LF, so this sends CRLF.CRLF to end the data.
                        msg = dlog ("\r\n.");
                    }
                }
            }
            // An empty reply means the server closed without a greeting, so QUIT is skipped.
            if (msg.equals("")) {  // no real answer
                msg = "999 no connection";
            }
            else {
                dlog ("QUIT");
            }
            sok.close ();  // don't leave dangling connections
        }
        catch (java.io.IOException exc) {    // file or socket error
            msg = "999 Error: " + exc;
        }
        return msg;
    }
}
