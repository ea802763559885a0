import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class H$XRX0 implements DataSink {

  private boolean mdt = false ;
  private DataSink wtx = null ;
  
  H$XRX0( DataSink p ){
    super() ;
    this.wtx = p ;
  }
  
  FileOutputStream foc = null;
  BufferedOutputStream foq = null ; // out 
  byte[] fob ;
  int fo0 = 4096; 
  int fo1;  // bytes currently held in the local buffer
  int fo4  ; // bytes received for the current member

  String fom = null;
  String fon ;

  // zip and gzip data is spooled to a temporary file
  // and unpacked once the member is complete
  File foi ;
  
  String ftn ;
  File fti ;
  int ftf = 0 ; // 0 nothing 71 gzip 90 zip
  
  private final void H4WTBA(byte[] b) throws IOException {
    for(int i=0;i<b.length;i++) wtx.data(b[i]);
  } // H4WTBA
  
  private final void H4WTBA(byte[] b, int o, int c) throws IOException {
    for(int i=0;i<c;i++) wtx.data(b[o+i]);
  } // H4WTBA
  
  private final void H4WTBA(String s) throws IOException {
    for(int i=0;i<s.length();i++) wtx.data(s.charAt(i));
  } // H4WTBA
  
  private final String H4APND(String nm){
    if( fom != null ) fom = null;
    fom = nm ;
    wtx.meta(new String[] { "-mbr/"+nm }) ;
    fob = new byte[fo0]; // REALLOC FRESH
    fo1 = 0;
    fo4 = 0 ;
    ftf = 0 ;
    ftn = "" ;
    fti = null;
    // nm sets up the member but the data comes incrementally
    return "";
  }

  private final String H4BUFF( int usage) throws IOException{
    if( fom != null ) fom = null;
    fom = null;
    ftf = usage;
    ftn = H$XMDA.H$TMPF() ;
    fti = new File(ftn);
	  foc = new FileOutputStream(""+ftn);  
    foq = new BufferedOutputStream(foc);
    return "";
  } // H4BUFF
     
  public final void data(int b) throws IOException {
    // usable for detection
    // and buffering 
    fob[fo1++] = (byte)b ;
    fo4++;
    if(ftf==0 ){
      if( fo4==2 && (fob[0]&0xff)==0x1f && (fob[1]&0xff)==0x8b){
        if (mdt) System.out.println("*gzip file");
        H4BUFF(71);
      }
      if( fo4==4 && (fob[0]&0xff)==0x50 && (fob[1]&0xff)==0x4B
        && (fob[2]&0xff)==0x03 && (fob[3]&0xff)==0x04 ){
        if (mdt) System.out.println("*zip/jar file");
        H4BUFF(90);
      }
    }
    switch (ftf) {
      case 71 : // gzip
      case 90 : // zip
      if( fo1 >= fo0 ){
        foq.write( fob, 0, fo1 );
        fo1 = 0;
      }
      break;
      default : // 0 nothing 
      if( fo1 >= fo0 ){
        H4WTBA( fob, 0, fo1 );
        fo1 = 0;
      }
    } // switch
  } // data
  
  private final String H4DONE(){
    try {
      switch (ftf) {
        case 71 : // gzip
        if( fo1  >  0 ){
          foq.write( fob, 0, fo1 );
          fo1 = 0;
        }
        foq.flush();
        foq.close();
        
        H$XRXG zR = new H$XRXG(wtx);
        zR.meta( new String[] { 
          (mdt?"-test":""),
          "-get/"+ftn,
        }) ;
        foi = new File(ftn);
        foi.delete();
        break;
        case 90 : // zip
        if( fo1 >  0 ){
          foq.write( fob, 0, fo1 );
          fo1 = 0;
        }
        foq.flush();
        foq.close();

        H$XRXZ zR2 = new H$XRXZ(wtx);
        zR2.meta( new String[] { 
          (mdt?"-test":""),
          "-get/"+ftn,
        }) ;
        foi = new File(ftn);
        foi.delete();
        break;
        default : // 0 nothing => plain data is passed on
        if( fo1  >  0 ){
          H4WTBA( fob, 0, fo1 );
          fo1 = 0;
        }
      } // switch
      wtx.meta( new String[] { "-sep" }) ;
    } catch (IOException err){
      if (mdt) System.err.println(err);
    }
    return "";
  } // H4DONE
  
  public final String meta(String meta[]){
    String S = "";
    for(int i=0;i<meta.length;i++){
      String s = meta[i];
      if(s.toLowerCase().equals("-test"))   { mdt = true; }
      if(s.toLowerCase().startsWith("-mbr/")) {
        // starts a new member
        return H4APND(s.substring(5));
      }
      else if(s.toLowerCase().startsWith("-sep")) {
        return H4DONE();
      }
    }
    return wtx.meta(meta) ;
  } // meta
    
} // H$XRX0
