/**
 * Loops once a second while modeFlag stays non-negative, re-randomizing and redrawing; when $fl is
 * "!" it becomes ":" and noop, encodePdu and startSequence run. Interruption stops the loop.
 */
class ModemPollThread
extends Thread
{
  private final H$XSMT applet;
  
  ModemPollThread( H$XSMT t )
  {
    super();
    applet = t;
  }
  
  public void run()
  {
    while( applet.modeFlag >= 0 )
    {
      applet.randomizeCircles();
      if( applet.$fl.equals( "!" ) )
      {
        applet.$fl = ":";
        applet.noop();
        applet.encodePdu();
        applet.startSequence();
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
