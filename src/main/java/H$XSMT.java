/*
 * Encodes a recipient number and message text into a hex SMS PDU string, and paints that string,
 * the parsed spec fields and random circles. meta is the entry point: it takes the spec from the
 * last -sms/, -smt/ or -put/ tag, or uses a default. It then calls buildWindow, which wraps the
 * applet in a frame, splits the spec with parsePortSpec and starts a ModemPollThread. The $tx
 * field records lifecycle steps as methods set it to construct, init, strt, stop or term.
 * encodePdu, onKeyTyped and flushPending all use one byte buffer, and encodePdu replaces that
 * buffer each time it runs.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Applet that encodes a text message as SMS PDU for a serial modem and shows its state.
 */
public final class H$XSMT extends Applet implements  DataSink {
  // state

  int modeFlag = 0;
  /**
   * Tracing starts on, so console output appears even without a -test tag; in meta, -test only
   * sets this flag again.
   */
  boolean debug = true;
  Frame widget = null;
  private File dumpFile = null;
  FileOutputStream outputStream = null;
  private int cicCounter;
  /**
   * encodePdu reallocates this at twice pduLength, while onKeyTyped queues bytes at its start for
   * flushPending to write.
   */
  private byte[] buffer; // intermediate buffer
  /**
   * Upper bound on raw PDU bytes, and also the offset in buffer where encodePdu writes those raw
   * bytes.
   */
  private int pduLength = 512;
  private int pendingBytes = 0;
  private int outIndex = 0;
  private int inIndex = 0;
  private int writeIndex = 0;
  private final String hexDigits = "0123456789ABCDEF";
  /**
   * One filled oval; paint uses radius as both width and height.
   */
  class Circle {
    int posX;
    int posY;
    int radius;
  }

  // parameters: -sms/port;code;recipient;text

  public String $fl = "";    //  "?" "!"
  public String $dv = "";    //  "port;code;recipient;text", later the port only

  public String $to = "";    // recipient number
  public String $tx = "";    // lifecycle state
  public String $mg = "";    // message text
  public String $sc = "";    // code
  public String $pu = "";    // encoded pdu as hex text

  Circle[] circles = new Circle[7];
  Color color;

  public H$XSMT() {
    for (int i=0; i<circles.length; i++) circles[i] = new Circle();
    $tx = "construct";
  }

  /**
   * Circles share one colour; each state string goes on its own row at x=100.
   */
  public final void paint(Graphics g) {
    g.setColor(color);
    for (int i=0; i<circles.length; i++) {
      g.fillOval(circles[i].posX, circles[i].posY, circles[i].radius, circles[i].radius);
    }
    g.drawString($fl, 100, 36);
    g.drawString($dv, 100, 48);
    g.drawString($to, 100, 72);
    g.drawString($mg, 100, 84);
    g.drawString($sc, 100, 96);
    g.drawString($pu, 100, 108);
    g.drawString($tx, 100, 120);
  } 

  public final void redraw() {
    repaint();
  }

  /**
   * Truncating casts give colour components 0..254, x 0..399, y 0..199 and size 0..49.
   */
  final void randomizeCircles() {
    color = new Color((int)(255*Math.random()), (int)(255*Math.random()), (int)(255*Math.random()));
    for (int i=0; i<circles.length; i++) {
      circles[i].posX = (int)(400*Math.random());
      circles[i].posY = (int)(200*Math.random());
      circles[i].radius = (int)(50*Math.random());
    }
  }
	
  /* splits $dv into port, code, recipient and message */
  private final void parsePortSpec() {
    // The five extra separators make every indexOf below find one even when fields are missing,
    // e.g. "COM3" gives port "COM3", an empty code, recipient "?" and empty text; a field is cut
    // at its first ';'.
    String tail = $dv+";;;;;";
    int i = tail.indexOf(";");
    $dv = tail.substring(0, i); tail = tail.substring(i+1);
    i = tail.indexOf(";");
    $sc = tail.substring(0, i); tail = tail.substring(i+1);
    i = tail.indexOf(";");
    // Keeps only digits and appends '?', e.g. "+49(123)4567890" becomes "491234567890?".
    $to = tail.substring(0,i).replaceAll("[^0-9]", "")+"?"; tail = tail.substring(i+1);
    i = tail.indexOf(";");
    $mg = tail.substring(0, i); tail = tail.substring(i+1);
  }

  final void noop() { ; }

  final void encodePdu() {
    // Stripping non-digits first removes any earlier '?', so $to ends with exactly one; the space
    // added to $mg lets packing read one char past the last real one.
    $to = $to.replaceAll("[^0-9]", "")+"?";
    $mg = $mg+" ";
    // 4 header bytes, recipient bytes rounded up, 4 fixed bytes, one per char and 2 spare: 12
    // digits and "hellohello" give 4+7+4+10+2 = 27.
    pduLength = 4+($to.length()+1)/2+1+1+1+1+($mg.length()-1)/1+2;
    buffer = new byte[pduLength+pduLength];
    /* raw pdu bytes go at offset pduLength, the hex text at offset 0 */
    writeIndex = pduLength;
    buffer[writeIndex++] = (byte)0x11;
    buffer[writeIndex++] = (byte)0;
    // Counts digits only, not the '?', so 12 for the example.
    buffer[writeIndex++] = (byte)($to.length()-1);
    buffer[writeIndex++] = (byte)0x91;

    inIndex = 1;
    while (inIndex<$to.length()) {
      // Two digits per byte, later digit in the high nibble, so "49" becomes 0x94; with an odd
      // count the last pair takes '?', whose low four bits are 0xF, so "12345?" ends with 0xF5.
      buffer[writeIndex++] = (byte)((($to.charAt(inIndex-0)&0x0f)<<4)|($to.charAt(inIndex-1)&0x0f));
      inIndex+=2;
    }
    buffer[writeIndex++] = (byte)0;
    buffer[writeIndex++] = (byte)0;
    buffer[writeIndex++] = (byte)(0xAA);
    // Septet count excludes the appended space.
    buffer[writeIndex++] = (byte)($mg.length()-1);

    /* 7bit packed */
    outIndex = 0; /* bytes */
    inIndex = 0; /* chars */
    // Each byte joins the unused high bits of one char with low bits of the next, e.g. "he" gives
    // 0x68|0x80 = 0xE8; case 6 finishes a char, so eight chars fill seven bytes and 10 chars give
    // 9.
    while (inIndex<$mg.length()-1) {
      switch (outIndex%7) {
      case 0:
        buffer[writeIndex++] = (byte)(($mg.charAt(inIndex+0)&0x7F)|(($mg.charAt(inIndex+1)&0x01)<<7));
        break;
      case 1:
        buffer[writeIndex++] = (byte)((($mg.charAt(inIndex+0)&0x7E)>>1)|(($mg.charAt(inIndex+1)&0x03)<<6));
        break;
      case 2:
        buffer[writeIndex++] = (byte)((($mg.charAt(inIndex+0)&0x7C)>>2)|(($mg.charAt(inIndex+1)&0x07)<<5));
        break;
      case 3:
        buffer[writeIndex++] = (byte)((($mg.charAt(inIndex+0)&0x78)>>3)|(($mg.charAt(inIndex+1)&0x0F)<<4));
        break;
      case 4:
        buffer[writeIndex++] = (byte)((($mg.charAt(inIndex+0)&0x70)>>4)|(($mg.charAt(inIndex+1)&0x1F)<<3));
        break;
      case 5:
        buffer[writeIndex++] = (byte)((($mg.charAt(inIndex+0)&0x60)>>5)|(($mg.charAt(inIndex+1)&0x3F)<<2));
        break;
      case 6:
        buffer[writeIndex++] = (byte)((($mg.charAt(inIndex+0)&0x40)>>6)|(($mg.charAt(inIndex+1)&0x7F)<<1));
        inIndex+=1;
        break;
      }
      outIndex+=1;
      inIndex+=1;
    }
    /* convert to hex chars */
    outIndex = 0;
    // Two hex chars per raw byte go from offset 0, reaching 2m+1 while reading pduLength+m; raw
    // bytes stay fewer than pduLength, so no unread byte is overwritten.
    inIndex = pduLength;
    while (inIndex<writeIndex) {
      buffer[outIndex++] = (byte)(hexDigits.charAt((buffer[inIndex]&0xF0)>>4));
      buffer[outIndex++] = (byte)(hexDigits.charAt(buffer[inIndex]&0x0F));
      inIndex+=1;
    }
    $pu = new String(buffer, 0, outIndex);
    repaint();
  }

  final void writeLine(String text) throws IOException {
    // The carriage return ends the command line; ISO-8859-1 writes one byte per char.
    outputStream.write((text+"\r").getBytes("ISO-8859-1"));
    outputStream.flush();
  }

  final void startSequence() {
    ModemSequenceThread seqThread = new ModemSequenceThread(this);
    seqThread.start();
  }

  private final void flushPending() {
    try {
      // On an IOException pendingBytes is not reset, so the same bytes are resent next call.
      if (pendingBytes>0) {
        for (int i=0; i<pendingBytes; i++) {
          outputStream.write(buffer[i]);
        }
        pendingBytes=0;
        outputStream.flush();
      }
    } catch (IOException ioe) {
      if (debug) System.out.println("ERROR-SERO");
      if (debug) ioe.printStackTrace();
    }
  }
  /**
   * queues a typed key for output
   */
  private final void onKeyTyped(KeyEvent ev) {
    char unicode = 0xFFFF;
    unicode = ev.getKeyChar();
      // Undefined key chars are skipped, and only the low 8 bits are queued, so chars above 255
      // lose their high byte.
      if (unicode!=0xFFFF && (unicode&0x00FFFFFF)>=0
        ) {
        buffer[pendingBytes++] = (byte)(unicode&0xFF);
        writeIndex+=1;
      }
      ev.consume();
  }
  final void terminate() {
    $tx = "term";
    try {
      // Nulling the stream makes a second call skip close; close errors are only logged, and the
      // frame is still disposed.
      if (outputStream!=null) {
        outputStream.close();
        outputStream = null;
      }
      if (debug) System.out.println("done.");
    } catch (Exception e) {
      if (debug) System.out.println("ERROX");
      if (debug) e.printStackTrace();
    }
    if (widget!=null) {
      widget.dispose();
    }
  }

  final void halt() {
    $tx = "stop";
  }
  private final void resume() {
    $tx = "strt";
  }

  private final void startPolling() {
    $tx = "init";
    // Each call starts another poll thread.
    ModemPollThread pollThread = new ModemPollThread(this);
    pollThread.start();
  }

  // Applet methods
  public final void destroy() {
    terminate();
  }
  public final void stop() {
    halt();
  }
  public final void start() {
    resume();
  }
  public final void init() {
    // Adds a separate new instance as a child component.
    add(new H$XSMT());
    startPolling();
    $fl = "?";
  }
  private final void buildWindow() {

      widget = new Frame();
      widget.setTitle("H$XSMT title..");
      widget.setSize(400,300);
      widget.setResizable(true);
      widget.setState(Frame.NORMAL);
      widget.setIconImage(Toolkit.getDefaultToolkit().getImage("H$$ACK.IMG"));
  
      int characterWidth = 8;
      // 8*2-4 gives a 12-point font.
      int characterHeight = characterWidth*2-4;
      int fontHeight = characterHeight;
      String fontFace = "Lucida Console";
      Font font = new Font(fontFace, Font.PLAIN, fontHeight);
      if (font.getFontName().indexOf(fontFace)<0) {
          font = new Font("monospaced", Font.PLAIN, fontHeight);
      }
      FontMetrics fontMetrics = widget.getFontMetrics(font);
      AffineTransform transform = font.getTransform();
      // Scales horizontally so 'i' is 8 pixels wide: if it measures 7, the factor is 8/7, about
      // 1.14.
      transform.setToScale((float)characterWidth/fontMetrics.charWidth('i'),
          1);
      Font derivedFont = font.deriveFont(transform);
      widget.setFont(derivedFont);
  
      widget.addWindowListener(new ModemWindowListener(this));
      widget.setLayout(new GridLayout(0,1));
      widget.add(this);
      widget.setVisible(true);
  
      // Splits the spec before polling starts, leaving only the port in $dv.
      parsePortSpec();
      startPolling();
      resume();
      $fl = "!";
  }

  public final void data(int datum) throws IOException { }
  /* responds to:
   *   -test, -sms/spec, -smt/spec, -put/spec
   */
  public final String meta(String[] tag) {
    // Prefixes match in any case; a later matching tag overwrites an earlier spec.
    for (int c=0; c<tag.length; c++) {
      String text = tag[c];
      if (text.toLowerCase().equals("-test")) debug = true;
      if (debug) System.out.println("* H$XSMT "+text);
      /* recognize params */
      if (text.toLowerCase().startsWith("-sms/") ||
          text.toLowerCase().startsWith("-smt/") ||
          text.toLowerCase().startsWith("-put/")
        ) {
        $dv = text.substring(5);
      }
     
    }
    if (debug) System.out.println("Hallo ser "+$dv);
    if ($dv.equals("")) { $dv = "COM3;00;+49(123)4567890;hellohello"; }
    if (debug) System.out.println("Hallo ser "+$dv);

    // Runs on every call, opening a new frame each time.
    buildWindow();
    return "";
  }
}
