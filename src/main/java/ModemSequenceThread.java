import java.io.FileOutputStream;

class ModemSequenceThread
extends Thread
{
  private final SerialMonitorApplet applet;
  
  ModemSequenceThread( SerialMonitorApplet t )
  {
    super();
    applet = t;
  }
  
  public void run()
  {
    if( applet.sm.equals( "" ) )
      applet.sm = "C:/PGOMODEM.XXX";
    if( applet.sm.equals( "" ) )
    {
      return;
    }
    applet.mode = "send";
    try
    {
      applet.flip = ":";
      applet.com = new FileOutputStream( applet.sm );
      if( applet.debug )
        System.out.println( "modem sq start" );
      applet.mode = "seq(";
      Thread.sleep( 1000 );
      applet.com.write( 0x0D );
      applet.com.write( 0x0A );
      applet.com.flush();
      Thread.sleep( 800 );
      applet.emit( "AT" );
      Thread.sleep( 800 );
      applet.emit( "ATZ" );
      Thread.sleep( 800 );
      applet.emit( "AT&F0" );
      Thread.sleep( 800 );
      applet.emit( "AT+CMGF=0" );
      Thread.sleep( 1000 );
      applet.emit( "AT+CMGS=" + ( applet.pdu.length() >> 1 ) );
      Thread.sleep( 1000 );
      // message body terminated by Ctrl-Z
      applet.emit( "" + applet.code + applet.pdu + "\u001a" );
      Thread.sleep( 20000 );
      if( applet.debug )
        System.out.println( "modem sq end" );
      applet.mode = ")seq";
      if( applet.com != null )
      {
        applet.com.close();
        applet.com = null;
      }
    }
    catch( InterruptedException iex )
    {
      applet.run = -1;
    }
    catch( Exception ex )
    {
      if( applet.debug )
        System.out.println( "ERROR-INIT" );
      if( applet.debug )
        ex.printStackTrace();
      applet.mode = "*" + ex.toString();
    }
    finally
    {
      applet.flip = "?";
    }
    if( applet.Window != null )
    {
      applet.run = -1;
      applet.stopApplet();
      applet.destroyApplet();
    }
    applet.flip = "?";
  }

}
