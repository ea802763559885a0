class BackgroundThread extends Thread {
    
    private final H$XSHA owner;
    
    BackgroundThread( H$XSHA owner ){
        this.owner = owner;
    }

	public void run(){
		while(true) {
		  try{
		    Thread.sleep(2000); 
	      } catch(InterruptedException e) { break ; }
		  owner.H$SCHK();
		}
	}

} // BackgroundThread
