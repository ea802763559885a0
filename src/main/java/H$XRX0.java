/*
 * Sits in front of another DataSink and inspects the first bytes of each member between -mbr and
 * -sep. Plain data is forwarded in 4096-byte batches. A member that starts with the gzip or zip
 * signature is instead spooled to a temporary file and, at -sep, unpacked by H$XRXG or H$XRXZ,
 * whose own H$XRX0 wrapper lets nested archives unpack in turn. The next stage still sees the
 * outer -mbr first and a -sep after the unpacked members.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class H$XRX0 implements DataSink {

  private boolean debug = false ;
  private DataSink next = null ;
  
  H$XRX0( DataSink next ){
    super() ;
    this.next = next ;
  }
  
  FileOutputStream fileStream = null;
  BufferedOutputStream spool = null ; // out 
  /**
   * Allocated anew by each -mbr, so data arriving before any -mbr throws a NullPointerException.
   */
  byte[] buffer ;
  int bufferSize = 4096; 
  int buffered;  // bytes currently held in the local buffer
  int received  ; // bytes received for the current member

  String member = null;
  String fon ;

  // zip and gzip data is spooled to a temporary file
  // and unpacked once the member is complete
  File doneFile ;
  
  String spoolName ;
  File spoolFile ;
  int packing = 0 ; // 0 nothing 71 gzip 90 zip
  
  private final void H4WTBA(byte[] b) throws IOException {
    for(int i=0;i<b.length;i++) next.data(b[i]);
  } // H4WTBA
  
  private final void H4WTBA(byte[] b, int o, int c) throws IOException {
    for(int i=0;i<c;i++) next.data(b[o+i]);
  } // H4WTBA
  
  private final void H4WTBA(String s) throws IOException {
    for(int i=0;i<s.length();i++) next.data(s.charAt(i));
  } // H4WTBA
  
  private final String H4APND(String nm){
    if( member != null ) member = null;
    member = nm ;
    next.meta(new String[] { "-mbr/"+nm }) ;
    buffer = new byte[bufferSize]; // REALLOC FRESH
    buffered = 0;
    received = 0 ;
    packing = 0 ;
    spoolName = "" ;
    spoolFile = null;
    // nm sets up the member but the data comes incrementally
    return "";
  }

  private final String H4BUFF( int usage) throws IOException{
    if( member != null ) member = null;
    member = null;
    // buffered is left unchanged, so the signature bytes already held are written to the spool and
    // the archive file stays complete.
    packing = usage;
    spoolName = H$XMDA.H$TMPF() ;
    spoolFile = new File(spoolName);
	  fileStream = new FileOutputStream(spoolName);  
    spool = new BufferedOutputStream(fileStream);
    return "";
  } // H4BUFF
     
  public final void data(int b) throws IOException {
    // usable for detection
    // and buffering 
    buffer[buffered++] = (byte)b ;
    received++;
    // Detection is finished by the fourth byte, long before the first 4096-byte flush, so no byte
    // of an archive reaches next. For example, 1f 8b sets gzip at byte two; packing is then 71 and
    // the zip test no longer applies.
    if(packing==0 ){
      if( received==2 && (buffer[0]&0xff)==0x1f && (buffer[1]&0xff)==0x8b){
        if (debug) System.out.println("*gzip file");
        H4BUFF(71);
      }
      if( received==4 && (buffer[0]&0xff)==0x50 && (buffer[1]&0xff)==0x4B
        && (buffer[2]&0xff)==0x03 && (buffer[3]&0xff)==0x04 ){
        if (debug) System.out.println("*zip/jar file");
        H4BUFF(90);
      }
    }
    switch (packing) {
      case 71 : // gzip
      case 90 : // zip
      if( buffered >= bufferSize ){
        spool.write( buffer, 0, buffered );
        buffered = 0;
      }
      break;
      default : // 0 nothing 
      if( buffered >= bufferSize ){
        H4WTBA( buffer, 0, buffered );
        buffered = 0;
      }
    } // switch
  } // data
  
  private final String H4DONE(){
    try {
      switch (packing) {
        case 71 : // gzip
        if( buffered  >  0 ){
          spool.write( buffer, 0, buffered );
          buffered = 0;
        }
        spool.flush();
        spool.close();
        
        H$XRXG gunzip = new H$XRXG(next);
        gunzip.meta( new String[] { 
          (debug?"-test":""),
          "-get/"+spoolName,
        }) ;
        // The spool file is removed only after the unpacker has pushed all of its contents
        // downstream.
        doneFile = new File(spoolName);
        doneFile.delete();
        break;
        case 90 : // zip
        if( buffered >  0 ){
          spool.write( buffer, 0, buffered );
          buffered = 0;
        }
        spool.flush();
        spool.close();

        H$XRXZ unzip = new H$XRXZ(next);
        unzip.meta( new String[] { 
          (debug?"-test":""),
          "-get/"+spoolName,
        }) ;
        doneFile = new File(spoolName);
        doneFile.delete();
        break;
        default : // 0 nothing => plain data is passed on
        if( buffered  >  0 ){
          H4WTBA( buffer, 0, buffered );
          buffered = 0;
        }
      } // switch
      next.meta( new String[] { "-sep" }) ;
    } catch (IOException err){
      if (debug) System.err.println(err);
    }
    return "";
  } // H4DONE
  
  public final String meta(String meta[]){
    for(int i=0;i<meta.length;i++){
      String s = meta[i];
      if(s.toLowerCase().equals("-test"))   { debug = true; }
      // A -mbr or -sep entry is handled here and returns at once, so later entries in the same
      // array are neither processed nor forwarded; arrays without either entry pass to next
      // unchanged.
      if(s.toLowerCase().startsWith("-mbr/")) {
        // starts a new member
        return H4APND(s.substring(5));
      }
      else if(s.toLowerCase().startsWith("-sep")) {
        return H4DONE();
      }
    }
    return next.meta(meta) ;
  } // meta
    
} // H$XRX0
