import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class H$XRXZ {
      
  private boolean mdt = false ;
  
  private DataSink wtx = null ;

  H$XRXZ( DataSink p ){
    super() ;
    this.wtx = p ;
    this.wtx =  new H$XRX0(this.wtx);

  }
  
  private boolean p3 = true ;

  private final String H4FILE( String nm1 ) throws IOException {
    String nm = nm1 ;

    ZipFile zipfile = new ZipFile(nm ) ;
    Enumeration entryIter = zipfile.entries();
    while(entryIter.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)entryIter.nextElement();
      String file = entry.getName();
      if (mdt) System.out.println(" entry "+file);
    }


    Enumeration entryIter2 = zipfile.entries();
    while(entryIter2.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)entryIter2.nextElement();
      String file = entry.getName();
      if (mdt) System.out.println("*unzip "+file); 
      // send the expanded contents of this entry
      // to the next stage as one member

      try{
      
        int c;
        wtx.meta( new String[] { 
          "-mbr/"+file,
        } );
        InputStream inputStream = zipfile.getInputStream( entry );
        BufferedInputStream bufferedInputStream = new BufferedInputStream( 
          inputStream, 2048 );

        while( (c=bufferedInputStream.read()) != -1 ) {
          wtx.data( c );
        } // while
        bufferedInputStream.close();
        inputStream.close(); 
      } catch(IOException err) {
        if( mdt ) System.err.println(err);
      } finally {
        wtx.meta( new String[] { 
          "-sep",
        } );
      }
      
    } // while
	
    zipfile.close();
    return "";
  
  } //  H4FILE

  /** parses -get and unpacks the members of the named zip file */
  final String meta( String[] m ) {
    String S = "" ;
    
    String nm = "XXXXXXXX.ZIP";
    for(int i = 0; i< m.length; i++){
      String s = m[i];
      if(s.toLowerCase().equals("-test")){ mdt = true; }
      if(s.toLowerCase().startsWith("-get:")
      || s.toLowerCase().startsWith("-get/")){
        nm = s.substring(5); 
      }
    }

    try {
      nm =this.H4FILE(nm); 
    }catch (Exception err) {
      if (mdt) System.err.println(err);
      if(mdt) System.err.println("could not process "+nm );
    }
	
    return "";
    
  } //  meta

}  //  H$XRXZ
