/*
 * Keeps a table of sessions behind a small status panel. doProc dispatches on a command letter. B
 * creates a session with a generated key and a path prefix from PGOBRIXX.NEC, path commands map
 * onto that prefix, and E and D post or drop named entries with overlap checks. The session list,
 * key counter and Instance are static, so init or main must create Instance first. checkSessions
 * expires idle sessions and checkTestFile watches a file, and both can exit the process once the
 * list is empty.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class SessionApplet
  extends Panel
{
  
  /**
   * The panel that every static entry point and redraw go through; it is null until init or main
   * creates it, and calls made before that throw.
   */
  private static SessionApplet Instance = null;
  private static boolean Debugging = false;
  private static boolean Animating = false;
  static Frame Window = null;
  
  /**
   * Added into the low 15 bits of each generated session key.
   */
  private static volatile int Sequence = 0;
  private static volatile String TestFile = "";
  private static volatile int TestCountdown = 0;
  public String mode = "";
  
  /**
   * timeout counts checkSessions calls since the last refresh; actual keeps the name passed to B,
   * spec the path prefix and lnll the posted entries.
   */
  class Session
  {
    String key;
    int timeout;
    String actual;
    String spec;
    Vector lnll;
  }
  
  static Vector Sessions;
  
  class Lnll
  {
    String field;
    String key;
  }
  
  class Blob
  {
    int r;
    int x;
    int y;
  }

  static Blob[] Blobs = null;
  static Color Color;
  
  //----
  
  public SessionApplet()
  {
    // Each construction replaces the static Sessions vector, so creating Instance starts with an
    // empty list.
    Sessions = new Vector();
    mode = "construct";
  }
  
  /**
   * Draws nothing until randomizeNoodles has allocated Blobs.
   */
  public final void renderPanel( Graphics g, String mode )
  {
    if( Blobs == null )
      return;
    int i;
    g.setColor( Color );
    for( i=0; i<Blobs.length; i++ )
      g.fillOval( Blobs[ i ].x, Blobs[ i ].y, Blobs[ i ].r, Blobs[ i ].r );
    g.setColor( new Color( 0, 0, 0 ) );
    g.drawString( mode, 100, 100 );
  }
  
  //---
  
  public final void paint( Graphics g )
  {
    renderPanel( g, mode );
  }
  
  public final void redraw()
  {
    Instance.repaint();
  }
  
  /**
   * Allocates seven circles on first use, then re-randomizes all of them on every call: x in
   * 0..399, y in 0..199, diameter in 0..49, colour parts in 0..254.
   */
  private final void randomizeNoodles()
  {
    int i;
    if( Blobs == null )
    {
      Blobs = new Blob[ 7 ];
      for( i=0; i<Blobs.length; i++ )
      {
        Blobs[ i ] = new Blob();
      }
    }
    Color = new Color( (int) (255.0*Math.random()), (int) (255.0*Math.random()), (int) (255.0*Math.random()) );
    for( i=0; i<Blobs.length; i++ )
    {
      Blobs[ i ].x = (int) (400.0*Math.random());
      Blobs[ i ].y = (int) (200.0*Math.random());
      Blobs[ i ].r = (int) (50.0*Math.random());
    }
  }
  
  /**
   * key is the generated session key and spec the caller's name, kept as actual; the session's own
   * spec takes the prefix in bl[3].
   */
  private final void newSession( String key, String spec, String[] bl )
  {
    Session s = new Session();
    s.actual = spec;
    s.timeout = 0;
    s.key = key;
    s.spec = bl[ 3 ];
    s.lnll = new Vector();
    Sessions.addElement( s );
    return;
  }
  
  /**
   * The timestamps only feed debug output; the real work zeroes the timeout of every session with
   * this key, and an unknown key changes nothing.
   */
  private final void keepAlive( String key )
  {
    long millis = System.currentTimeMillis();
    Calendar.getInstance();
    TimeZone tz0 = TimeZone.getDefault();

    Calendar dow = Calendar.getInstance( tz0 );
    dow.setTimeInMillis( millis );

    // local and GMT timestamps, only printed in debug mode
    String fxDate;
    // Each field is padded by adding to 10000 and cutting leading digits. For example, hour 3 PM
    // gives 3 + 12 = 15 and "10015".substring(3) = "15", while month index 0 gives
    // "10001".substring(3) = "01".
    fxDate =
      "" +
      String.valueOf( 10000 + dow.get( Calendar.YEAR ) ).substring( 1 ) +
      String.valueOf( 10001 + dow.get( Calendar.MONTH ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.DATE ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.HOUR ) + 12 * dow.get( Calendar.AM_PM ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.MINUTE ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.SECOND ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.MILLISECOND ) ).substring( 2 ) +
      String.valueOf( 10000 + dow.get( Calendar.DAY_OF_WEEK ) ).substring( 4 ) +
      "LCT" +
      ":" +
      dow.getTimeZone().getID();
    
    // Shifts the instant back by the zone offset so the default-zone fields read as GMT.
    dow.setTimeInMillis( millis - tz0.getOffset( millis ) );
    String fxVectorIn =
      "" +
      String.valueOf( 10000 + dow.get( Calendar.YEAR ) ).substring( 1 ) +
      String.valueOf( 10001 + dow.get( Calendar.MONTH ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.DATE ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.HOUR ) + 12 * dow.get( Calendar.AM_PM ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.MINUTE ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.SECOND ) ).substring( 3 ) +
      String.valueOf( 10000 + dow.get( Calendar.MILLISECOND ) ).substring( 2 ) +
      String.valueOf( 10000 + dow.get( Calendar.DAY_OF_WEEK ) ).substring( 4 ) +
      "GMT";
    
    if( Debugging )
      System.out.println( "datetime:" + fxVectorIn + "=" + fxDate );

    int i;
    for( i=0; i<Sessions.size(); i++ )
    {
      Session s = (Session) Sessions.elementAt( i );
      if( s.key.equals( key ) )
      {
        s.timeout = 0;
      }
    }
    
    return;
  }
  
  final void checkSessions()
  {
    int i;
    String s = "";
    for( i=Sessions.size()-1; i >= 0; i-- )
    {
      Session sn = (Session) Sessions.elementAt( i );
      s = s + "   " + sn.actual + ":" + sn.spec + ":" + sn.key + ":" + String.valueOf( sn.timeout ) + "/" + sn.lnll;
      // Counting from a reset to 0, the 20th call brings timeout to 20 and the 21st call removes
      // the session; it is still listed in the status line on that call.
      if( sn.timeout > 19 )
        Sessions.removeElementAt( i );
      else
        sn.timeout++;
    }
    // With no sessions left, the process exits if any of these four files exists and is readable.
    if( Sessions.size() == 0 )
    {
      File x = new File( "PGOBRIXX.NEW" );
      if( x.exists() && x.isFile() && x.canRead() )
        System.exit( 0 );
      x = new File( "PGOBRIXX.JAW" );
      if( x.exists() && x.isFile() && x.canRead() )
        System.exit( 0 );
      x = new File( "PGOBRIXX.KSW" );
      if( x.exists() && x.isFile() && x.canRead() )
        System.exit( 0 );
      x = new File( "PGOBRIXX.SCW" );
      if( x.exists() && x.isFile() && x.canRead() )
        System.exit( 0 );
    }
    if( Animating )
      randomizeNoodles();
    mode = "proc" + s;
    if( Animating )
      redraw();
  }
  
  /**
   * The count only moves while no sessions exist. A present TestFile resets it, and the third
   * consecutive check without the file exits the process.
   */
  final void checkTestFile()
  {
    if( Sessions.size() == 0 )
    {
      File y = new File( TestFile );
      if( y.exists() )
      {
        TestCountdown = 0;
      }
      else
      {
        TestCountdown++;
        if( Debugging )
          System.out.println( "file " + TestFile + " missing" );
        if( TestCountdown > 2 )
          System.exit( 0 );
      }
    }
    if( Animating )
      randomizeNoodles();
    if( Animating )
      redraw();
  }
  
  /**
   * Posts field LNLNNAME with key ":" + validation. The reply is "-11,'DOM'" on overlap with any
   * session's entry, "-12,'WHO'" for an unknown session and "000,''" on success.
   */
  private final String setLnll( String key, String LNLNNAME, String validation )
  {
    int i;
    boolean b = false;
    String s1 = LNLNNAME;
    String s2 = ":" + validation;
    if( Debugging )
      System.out.println( "POST:" + key + "/" + LNLNNAME );
    // verify no key conflicts
    for( i=0; i<Sessions.size(); i++ )
    {
      Session sn = (Session) Sessions.elementAt( i );
      if( sn.key.equals( key ) )
      {
        b = true;
        sn.timeout = 0;
      }
      int j;
      for( j=0; j<sn.lnll.size(); j++ )
      {
        Lnll l = (Lnll) sn.lnll.elementAt( j );
        if( l.field.equals( s1 ) )
        {
          // Overlap means either key contains the other: a stored ":AB" clashes with "ABC" and
          // with "A". An empty validation gives ":", which clashes with every entry of that field.
          if( s2.indexOf( l.key ) >= 0 || l.key.indexOf( s2 ) >= 0 )
          {
            if( Debugging )
              System.out.println( "collision" );
            return "-11,'DOM'";
          }
        }
      }
    }
    // A clash is reported before a missing session, so "-11" can come back for a key that has no
    // session.
    if( !b )
    {
      if( Debugging )
        System.out.println( "no such session" );
      return "-12,'WHO'";
    }
    // validate and insert
    for( i=0; i<Sessions.size(); i++ )
    {
      Session sn = (Session) Sessions.elementAt( i );
      if( sn.key.equals( key ) )
      {
        Lnll l = new Lnll();
        l.field = s1;
        l.key = s2;
        sn.lnll.addElement( l );
        if( Debugging )
          System.out.println( "ok" );
        return "000,''";
      }
    }
    if( Debugging )
      System.out.println( "no such session" );
    return "-12,'WHO'";
  }
  
  /**
   * Drops, for every session with this key, the entries whose key is a proper substring of ":" +
   * validation, then the latest exact match. The reply is always "000,''", and timeouts are left
   * untouched.
   */
  private final String dropLnll( String key, String LNLNNAME, String validation )
  {
    int i;
    String s1 = LNLNNAME;
    String s2 = ":" + validation;
    if( Debugging )
      System.out.println( "DROP:" + key + "/" + LNLNNAME );
    // find session record
    for( i=0; i<Sessions.size(); i++ )
    {
      Session sn = (Session) Sessions.elementAt( i );
      if( sn.key.equals( key ) )
      {
        int j;
        for( j=sn.lnll.size()-1; j >= 0; j-- )
        {
          Lnll l = (Lnll) sn.lnll.elementAt( j );
          if( l.field.equals( s1 ) )
          {
            // With validation "ABC", stored ":AB" and ":A" are removed here, while ":ABC" is left
            // for the next loop.
            if( s2.indexOf( l.key ) >= 0 && !s2.equals( l.key ) )
            {
              sn.lnll.removeElementAt( j );
              if( Debugging )
                System.out.println( "group, drop" );
            }
          }
        }
        int k;
        for( k=sn.lnll.size()-1; k >= 0; k-- )
        {
          Lnll l = (Lnll) sn.lnll.elementAt( k );
          if( l.field.equals( s1 ) )
          {
            if( s2.equals( l.key ) )
            {
              sn.lnll.removeElementAt( k );
              if( Debugging )
                System.out.println( "match, drop" );
              break;
            }
          }
        }
      }
    }
    return "000,''";
  }
  
  /**
   * The defaults stand unless a 256-byte record in the first 256 KiB of PGOBRIXX.NEC carries the
   * key. A match overwrites the prefix, page and run entry.
   */
  private final static String[] bindSpec( String key )
  {
    String[] bl =
    {
      key,
      "",
      "",
      "./U0/", // prefix
      "H$00$H.HTM", // default html page
      "H400$V.PGO+H40000.PGO", // default run
      "",
      "",
      "",
      ""
    };
    RandomAccessFile fl = null;
    int recbytes = 1;
    try
    {
      String filename = "";
      filename = "" + "./PGOBRIXX.NEC";
      File f = new File( filename );
      if( !f.exists() || !f.isFile() || !f.canRead() )
        return bl;
      long offset = 0;
      long nMaxSize = 256<<10;
      int length;
      long nFileSize = f.length();
      nFileSize = nFileSize - offset;
      length = (int) Math.min( nFileSize, nMaxSize );
      if( length <= 0 )
        return bl;
      fl = new RandomAccessFile( f, "r" );
      //process table.
      if( nFileSize >= 256 )
      {
        byte[] b = new byte[ 256 ];
        fl.seek( 0 );
        fl.read( b, 0, b.length );
        // A header is recognised when byte 0 is zero and the high nibble of byte 1 is 9; records
        // then start at 256.
        if( b[ 0 ] == (byte) 0 && ( b[ 1 ] & 0xf0 ) == 0x90 )
        {
          // record size stored in the header; the lookup below steps by 256 bytes
          recbytes = ( 0xFF & (int) b[ 2+44 ] ) * 256 + ( 0xFF & (int) b[ 2+45 ] );
        }
      }
      int recsize = 256;
      // One zeroed spare record lets a record near the end be read to byte 224 without overrun,
      // and trim strips the zero padding.
      byte[] x = new byte[ length + recsize ];
      fl.seek( offset );
      fl.read( x, 0, length );
      fl.close();
      fl = null;
      int pos = 0;
      if( offset == 0 )
      {
        if( x[ 0 ] == (byte) 0 && ( x[ 1 ] & 0xf0 ) == 0x90 )
          pos += 256;
      }
      if( offset == 0 )
      {
        // When byte 1 is exactly 0x93, a big-endian int at bytes 52..55 moves the start further.
        // If byte 52 is 0x80 or more the sum goes negative, the string read throws and the
        // fallback below applies.
        if( x[ 0 ] == (byte) 0 && x[ 1 ] == 0x93 )
        {
          pos += ( 0xFF & (int) x[ 52 ] ) * 256 * 256 * 256
               + ( 0xFF & (int) x[ 53 ] ) * 256 * 256
               + ( 0xFF & (int) x[ 54 ] ) * 256
               + ( 0xFF & (int) x[ 55 ] );
        }
      }
      //lookup the table.
      while( pos < length )
      {
        // Record layout: key at 16..31, page at 48..63, run entry at 64..95 and prefix at
        // 128..223, all ISO-8859-1 and trimmed.
        if( key.equals( new String( x, pos+16, 16, "ISO-8859-1" ).trim() ) )
        {
          bl[ 3 ] = new String( x, pos+128, 96, "ISO-8859-1" ).trim();
          bl[ 4 ] = new String( x, pos+48, 16, "ISO-8859-1" ).trim();
          bl[ 5 ] = new String( x, pos+64, 32, "ISO-8859-1" ).trim();
          return bl;
        }
        pos += recsize;
      }
      return bl;
    }
    catch( Exception e )
    {
      // Any failure keeps the defaults except the run entry.
      bl[ 5 ] = "H$8888.PGO";
    }
    try
    {
      if( fl != null )
        fl.close();
      fl = null;
    }
    catch( Exception e2 )
    {
    }
    return bl;
  }
  
  /**
   * Swaps a leading "./U0/" for session e's prefix, so with prefix "./U7/" the path "./U0/a.htm"
   * becomes "./U7/a.htm". Without a matching session the path is returned unchanged.
   */
  static final String goSpec( String e, String identity, String path )
  {
    Instance.keepAlive( e );
    if( path.startsWith( "./U0/" ) )
    {
      int i;
      for( i=0; i<Sessions.size(); i++ )
      {
        Session sn = (Session) Sessions.elementAt( i );
        if( sn.key.equals( e ) )
          return ( sn.spec + path.substring( 5 ) ).replaceAll( "[\\x2F]", "/" );
      }
      return "./U0/" + path.substring( 5 );
    }
    return path;
  }
  
  /**
   * Falls back to "U0/" when no session has key e.
   */
  static final String goDir( String e, String identity, String path )
  {
    Instance.keepAlive( e );
    int i;
    for( i=0; i<Sessions.size(); i++ )
    {
      Session sn = (Session) Sessions.elementAt( i );
      if( sn.key.equals( e ) )
        return ( sn.spec ).replaceAll( "[\\x2F]", "/" );
    }
    return "U0/";
  }
  
  /**
   * e is the table key for B and the session key for every other command. Only arg2 is passed on,
   * as the validation for E and D, and unknown letters return "(0,'');".
   */
  static final String doProc( String e, String cmd, String spec, String spec2, String arg1, String arg2, String arg3, String arg4 )
  {
    String s = "(0,'');";
    
    // An empty cmd throws here.
    byte op = (byte) cmd.charAt( 0 );
    
    if( Debugging )
      System.out.println( "$:" + e );
    if( Debugging )
      System.out.println( "0:" + cmd );
    if( Debugging )
      System.out.println( "1:" + spec );
    if( Debugging )
      System.out.println( "3:" + arg1 );
    if( Debugging )
      System.out.println( "4:" + arg2 );
    
    // B opens a session, C keeps it alive, E posts and D drops an entry, F/N/P/U map a path
    switch( op )
    {
      case 'U':
      case 'N':
      case 'F':
      case 'P':
        return goSpec( e, "U", spec );
      case 'B':
        {
          Sequence++;
          // The Date hash, with bit 31 forced on, lands in bits 16..47, so the value lies between
          // 2^47 and 2^48. Adding the Sequence bits keeps that range, which gives ten base-36
          // characters and a 14-character key.
          String f =  "((" + Long.toString( ( ( ( new java.util.Date().hashCode() | ( (long) 0xFFFFFFFF80000000l ) ) << 32 ) >>> 16  ) + ( (long) ( Sequence & 0x7FFF ) ), 36 ).toUpperCase() + "))";
          String[] bl = bindSpec( e );
          Instance.newSession( f, e, bl );
          // The ten fields are separated by the literal text \x09, not tab characters: two empty
          // fields, the key, bl[1] (always empty), the page, the run entry and four empty fields.
          return "0,'\\x09\\x09" + f + "\\x09" + bl[ 1 ] + "\\x09" + bl[ 4 ] + "\\x09" + bl[ 5 ] + "\\x09\\x09\\x09\\x09'";
        }
      case 'C':
        {
          Instance.keepAlive( e );
          String f = "\\x09\\x09\\x09\\x09\\x09";
          return "0,'" + f + "'";
        }
      case 'E':
        {
          return Instance.setLnll( e, spec, arg2 );
        }
      case 'D':
        {
          return Instance.dropLnll( e, spec, arg2 );
        }
    }
    
    return s;
  }
  
  final void stopApplet()
  {
    mode = "stop";
  }
  
  final void destroyApplet()
  {
    mode = "term";
  }
  
  private final void beginApplet()
  {
    mode = "strt";
  }
  
  /**
   * FileWatchThread starts only when a -sv$ argument has set TestFile.
   */
  private final void initApplet()
  {
    mode = "init";
    Thread t = new BackgroundThread( this );
    t.start();
    if( TestFile != "" )
    {
      Thread ti = new FileWatchThread( this );
      ti.start();
    }
  }
  
  public final void destroy()
  {
    destroyApplet();
  }
  
  public final void stop()
  {
    stopApplet();
  }
  
  public final void start()
  {
    beginApplet();
  }
  
  /**
   * Instance is a separate panel nested inside this one, while the threads start on this panel;
   * Animating turns on after initApplet.
   */
  public final void init()
  {
    Instance = new SessionApplet();
    add( Instance );
    initApplet();
    Animating = true;
    beginApplet();
  }
  
  /**
   * In debug mode Instance is shown in a window whose closing exits the program. Otherwise nothing
   * is shown and Animating is not set here, but the threads still start.
   */
  private final void buildWindow()
  {
    if( Debugging )
    {
      Window = new Frame();
      Window.setTitle( "/pgobrixx services" );
      Window.setSize( 800, 300 );
      Window.setResizable( true );
      Window.setState( Frame.NORMAL );
      Window.setIconImage( Toolkit.getDefaultToolkit().getImage( "H$$ACK.IMG" ) );
      int h = 8;
      int m = ( h << 1 ) - 4;
      String family = "Lucida Console";
      Font f04 = new Font( family, Font.PLAIN, m );
      String s = f04.getFontName();
      if( s.indexOf( family ) < 0 )
        f04 = new Font( "monospaced", Font.PLAIN, m );
      FontMetrics fm = Window.getFontMetrics( f04 );
      AffineTransform af = f04.getTransform();
      af.setToScale( ( (float) h ) / fm.charWidth( 'i' ), 1.0 );
      f04.deriveFont( af );
      Font f05 = f04.deriveFont( af );
      Window.setFont( f05 );
      Window.addWindowListener( new WindowCloseListener( this ) );
      Window.setLayout( new GridLayout( 0, 1 ) );
      Window.add( Instance );
      Window.setVisible( true );
      Animating = true;
    }
    initApplet();
    beginApplet();
  }
  
  public static final void main( String[] argv )
  {
    for( int i = 0; i < argv.length; i++ )
    {
      if( argv[ i ].toLowerCase().equals( "-test" ) )
        Debugging = true;
      if( Debugging )
        System.out.println( argv[ i ] );
      if( argv[ i ].toLowerCase().startsWith( "-sv$/" ) || argv[ i ].toLowerCase().startsWith( "-sv$:" ) )
      {
        // The prefix test ignores case, but the rest keeps its case, so only uppercase 1-9 and A-F
        // count as digits.
        String sEnd = argv[ i ].substring( 5 );
        // For "-sv$/1A" this gives "PGO1Ax.BAT", then 16*1 + 10 = 26, and the last three digits
        // make "PGO026.BAT". Any other character counts as 0, and "FF" gives "PGO255.BAT".
        TestFile = ( "PGO" + sEnd + "xxx" ).substring( 0, 6 ) + ".BAT";
        TestFile = ( "000000" + Integer.toString( 0x10 * ( 1 + "123456789ABCDEF".indexOf( TestFile.substring( 3, 4 ) ) ) + 0x01 * ( 1 + "123456789ABCDEF".indexOf( TestFile.substring( 4, 5 ) ) ) ) );
        TestFile = "PGO" + TestFile.substring( TestFile.length() - 3 ) + ".BAT";
      }
    }
    if( Instance == null )
    {
      Instance = new SessionApplet();
      Instance.buildWindow();
    }
  }
  
}
