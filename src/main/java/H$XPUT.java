/*
 * Copies one source file to a destination described by a prefixed option string, either by a plain
 * rename or by pushing its bytes through a chain of DataSink stages. meta parses the options,
 * picks an outer transport from the destination prefix and wraps it in any format filters. H4DECO
 * then streams the bytes into that chain, or H4MOVE renames the file when no stage was chosen.
 * Errors are swallowed, and every path returns an empty string.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;

final class H$XPUT {

  private boolean debug = false ;
  
  /**
   * Rebuilt on every meta call; H4DECO writes to whichever stage is outermost at that moment.
   */
  private DataSink transport = null ;
  
  private final String H4DECO( 
    final String outFile, 
    final String inFile
  ) {

    FilterInputStream in = null;
    int c = 0;


	  if (debug) System.out.println("*file cvt "+inFile);
 
    // Opens a member under a fixed work name before any data; the real source and target names
    // reach the chain only after the closing -sep.
    transport.meta( new String[] { 
      (debug?"-test":""),
      "-mbr/PGOBRIXX.WRK",
    } );

    try {
	    File file = new File(inFile);
	    if( file.exists() && file.isFile() && file.canRead() ){
        in = new DataInputStream(new FileInputStream(   file ));

        // A missing or unreadable source still produces an empty member, because the meta calls
        // around this block run either way.
        while ((c=in.read())!=-1) { 
          transport.data(c) ;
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
    transport.meta( new String[] { 
      "-sep",
    } );

    transport.meta( new String[] { 
      (debug?"-test":""),
      "-put/"+outFile,
      "-get/"+inFile,
    } );

    return "";

  } //  H4DECO


  private final String H4MOVE(String outFile, String inFile) {

    if(debug) System.out.println("file put/new "+ outFile );

    try{
      // inFile will not be required to exist
      File infObj = new File(inFile );
      // Creating an empty source when it is absent gives the rename a file to move; the target is
      // deleted first so an existing file does not block renameTo.
      infObj.createNewFile() ; // creates inFile if need be
      
      File outObj  = new File(outFile );
      outObj.delete();
      if (!infObj.renameTo(outObj)) java.nio.file.Files.move(infObj.toPath(), outObj.toPath()); // copies across file systems

    } catch( Exception err ) {
      if( debug ) System.err.println(err);
    }
    return "";
  } // H4MOVE



  /** miscellaneous property settings; command parsing 
      -urq -get -put -new -zip -eml -ftp -gzip
      -a85 -b64 -dfl -lzw -unc
  */
  final String meta( String[] m ) {
    String nm = "XXXXXXXX.XXX";
    String inFile = "http://www.vendor.example/index.htm";
    // Later options override earlier ones. A -zip option keeps its own prefix in nm so the
    // destination check below can select the zip transport: -zip:a.zip gives nm -zip:a.zip and
    // then destination a.zip.
    for(int i = 0; i< m.length; i++){
      String s = m[i];
      if(s.toLowerCase().equals("-test")){ debug = true; }
      if(debug) System.out.println(s);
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

    transport = null ;
    String destination = nm;

    if(destination.toLowerCase().startsWith("-eml:")
    || destination.toLowerCase().startsWith("-eml/")){
      destination = destination.substring(5);
      transport = new SmtpMailer() ;
    }
    else if(destination.toLowerCase().startsWith("-ftp:")
    || destination.toLowerCase().startsWith("-ftp/")){
      destination = destination.substring(5);
      transport = new FtpClient() ;
    }
    else if(destination.toLowerCase().startsWith("-gzip:")
    || destination.toLowerCase().startsWith("-gzip/")){
      destination = destination.substring(6);
      transport = new GzipWriter() ;
    }
    else if(destination.toLowerCase().startsWith("-zip:")
    || destination.toLowerCase().startsWith("-zip/")){
      destination = destination.substring(5);
      transport = new ZipWriter() ;
    }
    
    // Each filter prefix wraps the current transport, creating a PutTransport base if none was
    // chosen. For -put/-b64/-dfl/out.txt, nm is -b64/-dfl/out.txt, the chain becomes
    // DeflateCompressor around Base64Encoder around PutTransport, and the destination is out.txt,
    // so the last prefix named is the first stage to receive data. Only the slash forms are
    // recognised here.
    do{
      // format transducers (MIME etc)
      if(destination.toLowerCase().startsWith("-a85/")) {
        destination = destination.substring(5);
        if (transport == null) transport = new PutTransport() ;
        transport = new Ascii85Encoder( transport ) ;
      } 
      else if(destination.toLowerCase().startsWith("-b64/")) {
        destination = destination.substring(5);
        if (transport == null) transport = new PutTransport() ;
        transport = new Base64Encoder( transport ) ;
      } 
      else if(destination.toLowerCase().startsWith("-dfl/")) {
        destination = destination.substring(5);
        if (transport == null) transport = new PutTransport() ;
        transport = new DeflateCompressor( transport ) ;
      } 
      else if(destination.toLowerCase().startsWith("-lzw/")) {
        destination = destination.substring(5);
        if (transport == null) transport = new PutTransport() ;
        transport = new LzwFilter( transport ) ;
      } 
      else if(destination.toLowerCase().startsWith("-unc/")) {
        destination = destination.substring(5);
        if (transport == null) transport = new PutTransport() ;
        transport = new UncompressFilter( transport ) ;
      } 
      else{
        break;
      }
    } while(true); 

    nm = destination;
    try {
	  // Without any transport or filter prefix, the source file is simply renamed to the
	  // destination.
	  if(transport!=null) {
        H4DECO( nm, inFile );
      }
      else { // it is not an external transport
        H4MOVE( nm, inFile );
      }
	  } catch( Exception err ) {
      if( debug ) System.err.println(err);
    }
    return "";
  } //  meta

} 
// H$XPUT
