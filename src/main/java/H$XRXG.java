import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

/** Reads a gzip file and pushes its decompressed
    contents, byte-by-byte, to the next stage
    of the chain.
*/

final class H$XRXG {

  private boolean mdt = false ;
  
  private DataSink wtx = null ;
  
  H$XRXG( DataSink p ){
    super() ;
    this.wtx = p ;
    this.wtx =  new H$XRX0(this.wtx);
  }
  
  private final String H4FILE( 
    String nm1
  ) {
    String nm = nm1 ;
    GZIPInputStream inFS = null ;
    int c = 0;

	  if (mdt) System.out.println("*gzip get "+nm);

    wtx.meta( new String[] { 
      (mdt?"-test":""),
      "-mbr/"+nm,
    } );

    try {
	    File F = new File(nm);
	    if( F.exists() && F.isFile() && F.canRead() ){
        inFS = new GZIPInputStream(
          new FileInputStream( F ));

        while ((c=inFS.read())!=-1) { 
          wtx.data(c) ;
        } // while

      }

    } catch( Exception err ) {
      if( mdt ) System.err.println(err);
    }

    try {
      if(inFS != null) inFS.close();
    }catch( Exception err ) {
      if( mdt ) System.err.println(err);
    }
    wtx.meta( new String[] { 
      "-sep",
    } );
    return "";

  } //  H4FILE

  /** parses -get and unpacks the named gzip file */
  final String meta( String[] m ) {
    String S = "" ;
    
    String nm = "XXXXXXXX.TAR.GZ";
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

}  //  H$XRXG
