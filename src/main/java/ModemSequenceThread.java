/*
 * Writes a fixed modem dialogue to the path in $dv with pauses between the steps. It sends a line
 * break, then AT, ATZ and AT&F0, then AT+CMGF=0 for PDU mode, then AT+CMGS with an octet count,
 * then the message line. Progress goes into $tx and $fl ends at "?" on every path. When widget is
 * set, the run then shuts the applet down.
 */
import java.io.FileOutputStream;

class ModemSequenceThread
extends Thread
{
  private final H$XSMT applet;
  
  ModemSequenceThread( H$XSMT t )
  {
    super();
    applet = t;
  }
  
  public void run()
  {
    if( applet.$dv.equals( "" ) )
      applet.$dv = "C:/PGOMODEM.XXX";
    if( applet.$dv.equals( "" ) )
    {
      return;
    }
    applet.$tx = "send";
    try
    {
      applet.$fl = ":";
      applet.outputStream = new FileOutputStream( applet.$dv );
      if( applet.debug )
        System.out.println( "modem sq start" );
      applet.$tx = "seq(";
      Thread.sleep( 1000 );
      applet.outputStream.write( 0x0D );
      applet.outputStream.write( 0x0A );
      applet.outputStream.flush();
      Thread.sleep( 800 );
      applet.writeLine( "AT" );
      Thread.sleep( 800 );
      applet.writeLine( "ATZ" );
      Thread.sleep( 800 );
      applet.writeLine( "AT&F0" );
      Thread.sleep( 800 );
      applet.writeLine( "AT+CMGF=0" );
      Thread.sleep( 1000 );
      // $pu is counted at two characters per octet, so 40 characters give AT+CMGS=20; $sc is sent
      // ahead of $pu but not counted.
      applet.writeLine( "AT+CMGS=" + ( applet.$pu.length() >> 1 ) );
      Thread.sleep( 1000 );
      // message body terminated by Ctrl-Z
      applet.writeLine( applet.$sc + applet.$pu + "\u001a" );
      Thread.sleep( 20000 );
      if( applet.debug )
        System.out.println( "modem sq end" );
      applet.$tx = ")seq";
      if( applet.outputStream != null )
      {
        applet.outputStream.close();
        applet.outputStream = null;
      }
    }
    catch( InterruptedException iex )
    {
      // An interrupt during any pause sets modeFlag to -1, which also ends ModemPollThread's loop.
      applet.modeFlag = -1;
    }
    catch( Exception ex )
    {
      if( applet.debug )
        System.out.println( "ERROR-INIT" );
      if( applet.debug )
        ex.printStackTrace();
      applet.$tx = "*" + ex.toString();
    }
    finally
    {
      applet.$fl = "?";
    }
    if( applet.widget != null )
    {
      applet.modeFlag = -1;
      applet.halt();
      applet.terminate();
    }
    applet.$fl = "?";
  }

}
