import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener
extends WindowAdapter
{
  private final SessionApplet applet;
  
  WindowCloseListener( SessionApplet w )
  {
    super();
    applet = w;
  }
  
  public void windowClosing( WindowEvent evt )
  {
    applet.stopApplet();
    applet.destroyApplet();
    SessionApplet.Window.dispose();
    System.exit( 0 );
  }
}
