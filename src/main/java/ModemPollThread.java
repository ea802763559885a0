class ModemPollThread
extends Thread
{
  private final SerialMonitorApplet applet;
  
  ModemPollThread( SerialMonitorApplet t )
  {
    super();
    applet = t;
  }
  
  public void run()
  {
    while( applet.run >= 0 )
    {
      applet.animate();
      if( applet.flip.equals( "!" ) )
      {
        applet.flip = ":";
        applet.noop();
        applet.encodePdu();
        applet.send();
      }
      applet.redraw();
      try
      {
        Thread.sleep( 1000 );
      }
      catch( InterruptedException iex )
      {
        break;
      }
    }
  }

}
