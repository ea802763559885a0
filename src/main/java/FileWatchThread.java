/**
 * Calls the owner's checkTestFile about every 400 milliseconds; an interrupt during the sleep ends
 * the loop and thread.
 */
class FileWatchThread extends Thread {
    
  FileWatchThread( SessionApplet owner ){
    this.owner = owner ;
  }
  
  private final SessionApplet owner;

  public void run() {
    while(true) {
      try{
        Thread.sleep(400); 
      } catch(InterruptedException e) { break ; }
      owner.checkTestFile() ;
    } // While

  }
}  //  FileWatchThread
