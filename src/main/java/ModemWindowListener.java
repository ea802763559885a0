import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ModemWindowListener
extends WindowAdapter
{
  private final SerialMonitorApplet applet;
  
  ModemWindowListener( SerialMonitorApplet u )
  {
    super();
    applet = u;
  }
  
  public void windowClosing( WindowEvent evt )
  {
    applet.run = -1;
    applet.stopApplet();
    applet.destroyApplet();
  }
}
