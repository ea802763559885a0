/*
 * Sends every entry of the zip file named by a -get option to the next stage as its own member.
 * The first pass over the entries only logs names when debugging, and the second reads each entry
 * byte by byte between -mbr and -sep. A failure to open the archive is logged in debug mode only,
 * and meta still returns an empty string.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class H$XRXZ {
      
  private boolean debug = false ;
  
  private DataSink next = null ;

  H$XRXZ( DataSink next ){
    super() ;
    this.next = next ;
    // As in H$XRXG, the H$XRX0 wrapper lets an entry that is itself an archive be unpacked
    // recursively.
    this.next =  new H$XRX0(this.next);

  }
  
  private boolean p3 = true ;

  private final String H4FILE( String fileName ) throws IOException {

    ZipFile zipfile = new ZipFile(fileName ) ;
    Enumeration entryIter = zipfile.entries();
    while(entryIter.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)entryIter.nextElement();
      String file = entry.getName();
      if (debug) System.out.println(" entry "+file);
    }


    Enumeration entryIter2 = zipfile.entries();
    while(entryIter2.hasMoreElements()) {
      ZipEntry entry = (ZipEntry)entryIter2.nextElement();
      String file = entry.getName();
      if (debug) System.out.println("*unzip "+file); 
      // send the expanded contents of this entry
      // to the next stage as one member

      try{
      
        int c;
        next.meta( new String[] { 
          "-mbr/"+file,
        } );
        InputStream inputStream = zipfile.getInputStream( entry );
        BufferedInputStream bufferedInputStream = new BufferedInputStream( 
          inputStream, 2048 );

        while( (c=bufferedInputStream.read()) != -1 ) {
          next.data( c );
        } // while
        bufferedInputStream.close();
        inputStream.close(); 
      } catch(IOException err) {
        if( debug ) System.err.println(err);
      } finally {
        // Sent in a finally block so a read failure in one entry still closes that member, and the
        // loop moves on to the next entry.
        next.meta( new String[] { 
          "-sep",
        } );
      }
      
    } // while
	
    zipfile.close();
    return "";
  
  } //  H4FILE

  /** parses -get and unpacks the members of the named zip file */
  final String meta( String[] m ) {
    
    // Used only when no -get option is given; the last -get wins.
    String fileName = "XXXXXXXX.ZIP";
    for(int i = 0; i< m.length; i++){
      String s = m[i];
      if(s.toLowerCase().equals("-test")){ debug = true; }
      if(s.toLowerCase().startsWith("-get:")
      || s.toLowerCase().startsWith("-get/")){
        fileName = s.substring(5); 
      }
    }

    try {
      fileName =this.H4FILE(fileName); 
    }catch (Exception err) {
      if (debug) System.err.println(err);
      if(debug) System.err.println("could not process "+fileName );
    }
	
    return "";
    
  } //  meta

}  //  H$XRXZ
