class FileWatchThread extends Thread {
    
  FileWatchThread( H$XSHA owner ){
    this.owner = owner ;
  }
  
  private final H$XSHA owner;

  public void run() {
    while(true) {
      try{
        Thread.sleep(400); 
      } catch(InterruptedException e) { break ; }
      owner.H2SCHK() ;
    } // While

  }
}  //  FileWatchThread
