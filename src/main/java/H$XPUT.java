import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;

final class H$XPUT {

  private boolean mdt = false ;
  
  private DataSink wtx = null ;
  
  private final String H4DECO( 
    final String nm, 
    final String filename1
  ) {

    String inFile = filename1;
    String outFile = nm ;
    FilterInputStream inFS = null;
    int c = 0;


	  if (mdt) System.out.println("*file cvt "+inFile);
 
    wtx.meta( new String[] { 
      (mdt?"-test":""),
      "-mbr/PGOBRIXX.WRK",
    } );

    try {
	    File F = new File(inFile);
	    if( F.exists() && F.isFile() && F.canRead() ){
        inFS = new DataInputStream(new FileInputStream(   F ));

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

    wtx.meta( new String[] { 
      (mdt?"-test":""),
      "-put/"+outFile,
      "-get/"+inFile,
    } );

    return "";

  } //  H4DECO


  private final String H4MOVE(String outFile, String inFile) {

    if(mdt) System.out.println("file put/new "+ outFile );

    try{
      // inFile will not be required to exist
      File infObj = new File(inFile );
      infObj.createNewFile() ; // creates inFile if need be
      
      File outObj  = new File(outFile );
      outObj.delete();
      if (!infObj.renameTo(outObj)) java.nio.file.Files.move(infObj.toPath(), outObj.toPath()); // copies across file systems

    } catch( Exception err ) {
      if( mdt ) System.err.println(err);
    }
    return "";
  } // H4MOVE



  /** miscellaneous property settings; command parsing 
      -urq -get -put -new -zip -eml -ftp -gzip
      -a85 -b64 -dfl -lzw -unc
  */
  final String meta( String[] m ) {
    String S = "" ;
    String nm = "XXXXXXXX.XXX";
    String inFile = "http://www.vendor.example/index.htm";
    for(int i = 0; i< m.length; i++){
      String s = m[i];
      if(s.toLowerCase().equals("-test")){ mdt = true; }
      if(mdt) System.out.println(s);
      if(s.toLowerCase().startsWith("-urq:")
      || s.toLowerCase().startsWith("-urq/")){
        inFile = s.substring(5); 
      }
      else if(s.toLowerCase().startsWith("-get:")
      || s.toLowerCase().startsWith("-get/")){
        inFile = s.substring(5); 
      }
      else if(s.toLowerCase().startsWith("-put:")
      || s.toLowerCase().startsWith("-put/")){
        nm = s.substring(5); 
      }
      else if(s.toLowerCase().startsWith("-new:")
      || s.toLowerCase().startsWith("-new/")){
        nm = s.substring(5); 
      }
      else if(s.toLowerCase().startsWith("-zip:")
      || s.toLowerCase().startsWith("-zip/")){
        nm = s.substring(0); 
      }
    }

    wtx = null ;
    String P2 = nm;

    if(P2.toLowerCase().startsWith("-eml:")
    || P2.toLowerCase().startsWith("-eml/")){
      P2 = P2.substring(5);
      wtx = new SmtpMailer() ;
    }
    else if(P2.toLowerCase().startsWith("-ftp:")
    || P2.toLowerCase().startsWith("-ftp/")){
      P2 = P2.substring(5);
      wtx = new FtpClient() ;
    }
    else if(P2.toLowerCase().startsWith("-gzip:")
    || P2.toLowerCase().startsWith("-gzip/")){
      P2 = P2.substring(6);
      wtx = new GzipWriter() ;
    }
    else if(P2.toLowerCase().startsWith("-zip:")
    || P2.toLowerCase().startsWith("-zip/")){
      P2 = P2.substring(5);
      wtx = new ZipWriter() ;
    }
    
    do{
      // format transducers (MIME etc)
      if(P2.toLowerCase().startsWith("-a85/")) {
        P2 = P2.substring(5);
        if (wtx == null) wtx = new PutTransport() ;
        wtx = new Ascii85Encoder( wtx ) ;
      } 
      else if(P2.toLowerCase().startsWith("-b64/")) {
        P2 = P2.substring(5);
        if (wtx == null) wtx = new PutTransport() ;
        wtx = new Base64Encoder( wtx ) ;
      } 
      else if(P2.toLowerCase().startsWith("-dfl/")) {
        P2 = P2.substring(5);
        if (wtx == null) wtx = new PutTransport() ;
        wtx = new DeflateCompressor( wtx ) ;
      } 
      else if(P2.toLowerCase().startsWith("-lzw/")) {
        P2 = P2.substring(5);
        if (wtx == null) wtx = new PutTransport() ;
        wtx = new LzwFilter( wtx ) ;
      } 
      else if(P2.toLowerCase().startsWith("-unc/")) {
        P2 = P2.substring(5);
        if (wtx == null) wtx = new PutTransport() ;
        wtx = new UncompressFilter( wtx ) ;
      } 
      else{
        break;
      }
    } while(true); 

    nm = P2;
    try {
	  if(wtx!=null) {
        S = H4DECO( nm, inFile );
      }
      else { // it is not an external transport
        S = H4MOVE( nm, inFile );
      }
	  } catch( Exception err ) {
      if( mdt ) System.err.println(err);
    }
    return "";
  } //  meta

} 
// H$XPUT
