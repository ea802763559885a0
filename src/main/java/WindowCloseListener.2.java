import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
	private final H4XBAV applet;
	
	WindowCloseListener(H4XBAV applet)
	{
		this.applet = applet;
	}
	
	/**
	 * Leaves window disposal to terminate, which sends "-end/" to the runner.
	 */
	public void windowClosing(WindowEvent e)
	{
		applet.running = -1;
		applet.halt();
		applet.terminate();
	}
}
