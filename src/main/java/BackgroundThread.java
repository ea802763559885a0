/**
 * Calls the owner's checkSessions about every two seconds; an interrupt during the sleep ends the
 * loop and thread.
 */
class BackgroundThread extends Thread {
    
    private final SessionApplet owner;
    
    BackgroundThread( SessionApplet owner ){
        this.owner = owner;
    }

	public void run(){
		while(true) {
		  try{
		    Thread.sleep(2000); 
	      } catch(InterruptedException e) { break ; }
		  owner.checkSessions();
		}
	}

} // BackgroundThread
