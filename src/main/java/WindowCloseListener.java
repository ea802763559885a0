import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
	private final H4XBAV applet;
	private final SessionApplet sessions;
	
	WindowCloseListener(H4XBAV applet)
	{
		this.applet = applet;
		this.sessions = null;
	}
	
	WindowCloseListener( SessionApplet w )
	{
		this.applet = null;
		this.sessions = w;
	}
	
	/**
	 * Leaves window disposal to terminate, which sends "-end/" to the runner;
	 * the sessions window ends the program.
	 */
	public void windowClosing(WindowEvent e)
	{
		// The sessions window ends the whole program. Window exists only in test mode.
		if (sessions != null)
		{
			sessions.stopApplet();
			sessions.destroyApplet();
			SessionApplet.Window.dispose();
			System.exit( 0 );
		}
		// Only the other constructor leaves sessions null, so this path always has an applet.
		applet.running = -1;
		applet.halt();
		applet.terminate();
	}
}
