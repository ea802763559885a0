/*
 * Closing the window sets modeFlag to -1, ending loops that test it, then calls halt and
 * terminate.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ModemWindowListener
extends WindowAdapter
{
  private final H$XSMT applet;
  
  ModemWindowListener( H$XSMT u )
  {
    super();
    applet = u;
  }
  
  public void windowClosing( WindowEvent evt )
  {
    applet.modeFlag = -1;
    applet.halt();
    applet.terminate();
  }
}
