/*
 * Decompresses one gzip file named by a -get option and pushes each byte into the next stage as a
 * single member named after the file path. An unreadable file or a read error still yields the
 * -mbr and -sep pair, with whatever bytes were read before the failure.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

/** Reads a gzip file and pushes its decompressed
    contents, byte-by-byte, to the next stage
    of the chain.
*/

final class H$XRXG {

  private boolean debug = false ;
  
  private DataSink next = null ;
  
  H$XRXG( DataSink next ){
    super() ;
    this.next = next ;
    // Wrapping next in H$XRX0 means decompressed content that is itself a gzip or zip archive is
    // unpacked again.
    this.next =  new H$XRX0(this.next);
  }
  
  private final String H4FILE( 
    String fileName
  ) {
    GZIPInputStream in = null ;
    int c = 0;

	  if (debug) System.out.println("*gzip get "+fileName);

    next.meta( new String[] { 
      (debug?"-test":""),
      "-mbr/"+fileName,
    } );

    try {
	    File file = new File(fileName);
	    if( file.exists() && file.isFile() && file.canRead() ){
        in = new GZIPInputStream(
          new FileInputStream( file ));

        while ((c=in.read())!=-1) { 
          next.data(c) ;
        } // while

      }

    } catch( Exception err ) {
      if( debug ) System.err.println(err);
    }

    try {
      if(in != null) in.close();
    }catch( Exception err ) {
      if( debug ) System.err.println(err);
    }
    next.meta( new String[] { 
      "-sep",
    } );
    return "";

  } //  H4FILE

  /** parses -get and unpacks the named gzip file */
  final String meta( String[] m ) {
    
    // Used only when no -get option is given; the last -get wins.
    String fileName = "XXXXXXXX.TAR.GZ";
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

}  //  H$XRXG
