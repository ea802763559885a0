/**
 * Background thread that calls the applet's animate about once a second until running goes
 * negative or the thread is interrupted.
 */
class AnimationThread extends Thread
{
	private final H4XBAV applet;
	
	AnimationThread(H4XBAV applet)
	{
		this.applet = applet;
	}
	
	public void run()
	{
		for (;;)
		{
			if (applet.running < 0)
			{
				return;
			}
			try
			{
				sleep(1000);
			}
			catch (InterruptedException ex)
			{
				return;
			}
			applet.animate();
		}
	}
	
}
