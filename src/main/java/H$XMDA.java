import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

// Filesystem service helper
final class H$XMDA {

  private static boolean debug = false ;
  private static volatile int sequence = 0;

  /** Generate a unique value usable as a filename. */
  static final String H$SYM8() {
    // Keeps the low 32 bits of the millisecond time with bit 31 forced on, shifted left by 8. The
    // result lies between 2^39 and 2^40, which always prints as 8 base-36 digits, and its low 8
    // bits are zero.
    long lTime = ((new Date()).getTime() | 0xffffffff80000000L) << 32 >>> 24;
    // Only the low 7 bits reach the name, so calls within one millisecond repeat a name after 128
    // calls.
    sequence = (sequence + 1) & 0x7fffff;
    // Adds 0..127 into the zeroed low bits, so there is no carry into the time part.
    lTime += (sequence & 0x7f);
    String s = Long.toString(lTime, 36).toUpperCase() ;
    // Pads or trims so the result is always exactly 8 characters.
    while(s.length() < 8) { s = "0" + s; }
    while(s.length() > 8) { s = s.substring(1); }
    return s;
  } // H$SYM8

  /** Allocates space for a temporary file 
      and creates the new file name 
  */
  static final String H$TMPF() {
    try {
      String tempName ;
      
      // Retry with a fresh name until a file that
      // did not exist yet could be created.
      do {
	    // The name is XXX plus the last five characters of H$SYM8 plus .TMP in the working
	    // directory. createNewFile returns false for an existing file, which forces a new name.
	    tempName = System.getProperty("user.dir")
          +System.getProperty("file.separator")
          +"XXX"+H$SYM8().substring(3) // XXXXXXXX
          +".TMP" ;
      } while (!(new File(tempName)).createNewFile()) ; 
      
      return tempName;
    } catch( Exception err ) {
      if (debug) System.err.println(err);
    }
    // Fallback when creation throws; no file exists under this name.
    return "XXXXXXXX.TMP"; 
  } // H$TMPF
    
  /** Deletes a file; always reports success. */
  final String H$DLTE(String fileName) {
	// The result of delete is ignored, so a missing or locked file also reports OK.
	try { 
      (new File(fileName)).delete();
	  return "000 OK" ;

	} catch( Exception err ) {
       if (debug) System.err.println(err);
       return "000 OK" ;
	}
  } // H$DLTE
  
  /** Create a file or directory and write or append the given data */
  final String H$ALLO(String fileName, boolean append, String data) {
    if(debug) System.err.println(" allocate rq: "+fileName);
    // Only '/' is taken as a separator when creating parent directories.
    int slash = fileName.lastIndexOf("/");
	try {
	  if( slash >= 0 ){
		String part = fileName.substring(0,slash);
		File D = new File(part);
        if( ! D.exists() ){
		  D.mkdirs(); // need this since we are making a fully exposed file spec
		}
	  }
    } catch( Exception err ) {
      if (debug) System.err.println(err);
	  return "-12 ERR";
	}
	
    // a trailing slash requests the directory only
    if( fileName.endsWith("/") ){ 
      return "000 OK";
    }
	else {
	  // create the file only if it does not exist yet
      try {
        File F = new File(fileName);
        if( !F.exists() ) {
          FileOutputStream zOS = new FileOutputStream(fileName);  
          zOS.close();
        }
      } catch( Exception err ) {
        if (debug) System.err.println(err);
	    return "-12 ERR";
      }
	}

	try {
      // append=false truncates the file created above; append=true adds to existing content.
      FileOutputStream zOS = new FileOutputStream(fileName, append);
	  BufferedOutputStream ios = new BufferedOutputStream(zOS);
	  // Each char is cut to its low 8 bits, so chars above 0xFF lose their high byte.
	  for(int i=0;i<data.length();i++){
	    ios.write((byte)(data.charAt(i))) ;
	  }
	  ios.flush(); 
	  ios.close();
	  zOS.close();
	  return "000 OK";
	} catch( Exception err ) {
      if (debug) System.err.println(err);
	  return "-12 ERR";
	}			
  } // H$ALLO
  
  /** Change directory name or the name of  
      other filesystem object. 
  */
  final String H$MOVE(String fileName, String newName) {
    if(debug) System.out.println(" file move/ren" );
    try{
      // fileName will not be required to exist
      File F = new File(fileName );
      // Creating a missing source means the move still yields an (empty) file at newName.
      F.createNewFile() ; // creates the file if it does not exist
      // newName must not exist or
      // the new filename will not result 
      File target = new File(newName );
      // The target is removed first because both renameTo and Files.move without REPLACE_EXISTING
      // fail when it exists.
      target.delete();
      // renameTo can fail, for example across file systems. Files.move then copies and deletes.
      if (!F.renameTo(target)) java.nio.file.Files.move(F.toPath(), target.toPath()); // copies across file systems
    } catch(IOException err) {
      if (debug) System.err.println(err);
      return "-12 ERR";
    }    
    return "000 OK";
  } // H$MOVE
  
  final String H$LOAD(String fileName){
    if(debug){
      System.out.println("* H$XMDA load "+fileName);
    }
    int bytesRead = 0;
	int c = 0 ;
    try {
	  // 2 hex digits + prefix backslash-x
      byte[] buffer = new byte[(int)((new File(fileName)).length()*4L)] ;
      FileInputStream F = new FileInputStream( fileName );
      while(( c=F.read() ) != -1){
        buffer[bytesRead++] = '\\';
        buffer[bytesRead++] = 'x';
        buffer[bytesRead++] = (byte) "0123456789ABCDEF".charAt((c&0xF0)>>4); 
        buffer[bytesRead++] = (byte) "0123456789ABCDEF".charAt(c&0x0F);
      }
      F.close();
	  // ISO-8859-1 maps each byte to one char, so the text is exactly the hex escapes.
	  return "000 "+(new String(buffer, 0, bytesRead, "ISO-8859-1"));
	} catch(Exception err){
	  return "-12 ERR";
    }
  } // H$LOAD
  
  final String H$VRFY(String fileName){
    if(debug) System.out.println("* H$XMDA check "+fileName);
    // Up to 100 attempts with 140 ms sleeps between them, about 14 s of waiting, for the file to
    // become readable.
    int i=100;
    while(i>0){
      try{
        if(debug) System.out.println("* H$XMDA check "+fileName);
        FileInputStream F = new FileInputStream( fileName );
        F.close(); 
        if(debug) System.out.println("* H$XMDA found "+fileName);
        break;
      } catch(Exception err){
        i-- ;
        if(i>0){
          try{
		    Thread.sleep( 140 ); 
          } catch(InterruptedException e) {
            return "-12 OK" ;
          }
        }
        else{
          return "-12 OK" ;
        }
      }
    }

    String S = "000 " ;

    // list the files of the directory that share the
    // name prefix up to the '$' marker
    int slash = fileName.lastIndexOf("/");
    // Listing happens only for a one-character name before '$'. For example, dir/A$B lists the
    // files in dir matching A$*.
    int dollar = fileName.indexOf("$",slash+1);
    if(slash>=0 && dollar==slash+2){
      File D = new File(fileName.substring(0,slash));
      String FIL[] = D.list(new WildcardFilter(
        fileName.substring(slash+1, dollar+1) + "*" ));
      // Reuses the retry counter as the loop index; each match is appended after a tab.
      for(i=0;i<FIL.length;i++){
        S+=  "\t"+FIL[i];
      }
      return S;
    }
    return S;
  } // H$VRFY
  
    /** Service execution dispatcher */
  final String H$MDAQ( 
    String TID, 
    String pro,
    String authID, 
    String dirPrimary, 
    String oper, 
    String owner,
    String fileName,
    String D ) {
    // An empty operation maps to '-', which matches no case, so the reply stays 000 OK. Unknown
    // letters behave the same.
    byte X = oper.equals("")? (byte)'-' : (byte)(oper.charAt(0)) ;     
	  String RSP = "000 OK";
    if( debug ) System.out.println( "$:" + TID );
    if( debug ) System.out.println( "1:" + authID ); 
    if( debug ) System.out.println( "3:" + oper );  
    if( debug ) System.out.println( "4:" + owner  ); 
    if( debug ) System.out.println( "6:" + D  ); 
	  switch ( X ) {
      // Filesystem
      case 'I': 
       RSP = H$ALLO( 
        SessionApplet.goSpec(TID,"U",authID), false, D  ); 
       break;
      case 'A': 
	    RSP = H$ALLO( 
        SessionApplet.goSpec(TID,"U",authID), true, D  ); 
       break; 
      case 'M': 
	    // Moves the file named by authID to the name built from owner.
	    RSP = H$MOVE( 
		  SessionApplet.goSpec(TID,"U",authID), 
		  SessionApplet.goSpec(TID,"U",owner) ); 
        break;    
      case 'V': 
	  RSP = H$VRFY( 
		SessionApplet.goSpec(TID,"U",authID) ); 
        break; 
      case 'L': 
	  RSP = H$LOAD( 
		SessionApplet.goSpec(TID,"U",authID) ); 
        break; 

      case 'O': 
        RSP = "000 " + H$TMPF(); 
        break;
        
     case 'E': 
	  RSP = H$DLTE( 
		SessionApplet.goSpec(TID,"U",authID) ); 
        break;     
	  }
    // format the response as code,'message'
    return RSP.substring(0,3) + ",'"
      + RSP.substring(4) + "'";
  } // H$MDAQ
   
} // H$XMDA
