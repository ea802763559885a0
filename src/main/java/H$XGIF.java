import java.awt.AWTException;
import java.awt.Image;
import java.awt.Label;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * Transport stage. After -mbr/ it collects one file and detects BMP/DIB, GIF, JPEG or PNG from its
 * first bytes. On -sep it sends a detected image downstream as an indexed GIF89a; undetected input
 * passes through unchanged.
 */
final class H$XGIF implements DataSink 
    { private boolean debugEnabled = false;                             // Set by "-test" to enable console debug output
      private DataSink downstream = null;                                 // Receiver of output from this transport
      /**
       * 1 comes from -gix and adds a graphic control extension marking palette index 0
       * transparent; the other destination options set 0.
       */
      private byte graphicControl = (byte)0x00;                         // Supply (transparency) flag of GIF output
      private byte detectedFormat = (byte)0x00;                         // Detected format: 0 - none, 1 - BMP/DIB, 2 - GIF, 3 - JPG, 4 - PNG
      byte[] headerBuffer; int bufferCapacity = 0, bufferCount = 0,     // Capacity is current memory, count is data length
             bufferSpare = 0;
      private String sourceName = "", destName = "";                    // Leaf name of files being loaded and destination
      private ByteArrayOutputStream outputBuffer = null;                // Collection of binary data in the I/O run time
      private ByteArrayInputStream  inputStream  = null;                // Access for input from RAM zone of the I/O runtime
        
      /** Transport class constructor method */
      H$XGIF(DataSink chain) { downstream=chain; return; }                                     // Normal transport functions
     
      /** Start assembly of the new buffer at contents reset */
      private final String startLoad() 
        { headerBuffer=new  byte[bufferCapacity=256]; bufferCount=0; bufferSpare=0; detectedFormat=(byte)0x00; return ""; }
      
      /** Direct output of a chunk of bytes*/
      private final void writeBytes(byte[] s,int o,int l) throws IOException                // Direct output of byte array or its part
        { for(int i=0;i<l;i++) downstream.data(s[o+i]); }                                   // Direct output of selected substring
      private final void writeBytes(byte[] b) throws IOException                            // Direct output of the byte array
        { final int o=0,l=b.length;                                                         // Data context for byte array use
          for(int i=0;i<l;i++) downstream.data(b[o+i]); }                                   // Direct output of the whole array
      private final void writeString(String s) throws IOException                           // Output of the string characters
        { for(int i=0;i<s.length();i++) downstream.data(s.charAt(i)); }
      
      /** Calculating of the number of bits needed for enumeration of values*/
      private final byte bitsNeeded(int n)                                                  // Bits needed for enumeration
        { byte ret = 1;  int nr = n - 1;  if (n == 0) return 0;  
          while ((nr >>= 1) != 0) ret++;
          // Bits needed for indexes 0..n-1, at least 1 when n is 1 or more. For example, n=2 gives
          // 1, n=5 gives 3, n=256 gives 8, and n=0 gives 0.
          return ret; }
     
      /** 16-bit integer little endian writing method */
      private final void writeShortLE(short w) throws IOException// Little-endian order byte output
        { downstream.data(w&0xFF); downstream.data((w>>8)&0xFF); }                          // 16-bit value output as is
      
      // === Unpacker of data from the BMP/DIB format ====================================================================
      
      /** BMP header fields */                                                           // Targeted arrangement of loaded data
      int  position,bitmapOffset,width,height,compression,actualSizeOfBitmap,scanLineSize;
      int actualColorsUsed;
      short bitsPerPixel;
      
      /** BMP colour palette data fields */
      byte[] paletteRed; byte[] paletteGreen; byte[] paletteBlue; int noOfEntries;
      byte[] byteData; int[] intData; boolean topDown;
      
      /** Binary data I/O methods, based on true order binary access */
      private final int readInt() throws IOException                                     // Multibyte integer number acquisition
        { int     byte0,byte1,byte2,byte3;
          byte0 = inputStream.read();                                                               // Retrieve 8 bits of binary data
          byte1 = inputStream.read();                                                  // Retrieve 8 bits of binary data
          byte2 = inputStream.read();                                                  // Retrieve 8 bits of binary data
          byte3 = inputStream.read(); position += 4;                                                    // Retrieve 8 bits of binary data
          return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0 << 0); }              // Retrieved data assembly
      private final short readShort() throws IOException                                   // Short integer number acquisition
        { int     byte0,byte1;
          byte0 = inputStream.read();
          byte1 = inputStream.read(); position += 2;
          return (short)((byte1 << 8) + byte0); }
      
      /** File header reading procedure
        * @throws java.io.IOException */
      private final void BMPgetFH() throws IOException, Exception               // Get BMP File Header
        { int bfType=0x4D42,bfSize=0,bfReserved=0;
          // The 'B','M' signature read little endian is 0x4D42, which fits a positive short, so
          // the compare works on readShort's result.
          if (readShort()!=bfType) 
          throw new Exception("Not a BMP file");
          bfSize=readInt(); bfReserved=readShort();                                    // File references to the bitmap data
          bfReserved=readShort(); bitmapOffset=readInt(); }                            // Get position of bitmap data start
      
      /** Bitmap header loading procedure
        * @throws java.io.IOException */
      private final void BMPgetBH() throws IOException                         // Get BMP Bitmap Header
        { int     biSize,biWidth,biHeight,biCompression,biSizeImage,           // BMP bitmap header fields
                  biXPelsPerMeter,biYPelsPerMeter,biClrUsed,biClrImportant;
          short   biPlanes,biBitCount;
          biSize = readInt(); biWidth = readInt(); biHeight = readInt();                           // Main structure of the BMP header
          biPlanes = readShort(); biBitCount = readShort(); biCompression = readInt();                     // Essential info on selected bitmap
          biSizeImage = readInt(); biXPelsPerMeter = readInt(); biYPelsPerMeter = readInt();                      // General bitmap property flags 
          biClrUsed = readInt(); biClrImportant = readInt();                                     // Additional bitmap property flags  
        
          topDown = (biHeight < 0); if (topDown) biHeight = -biHeight;                      // In negative height images the row order
          // Rows are padded to multiples of 4 bytes, computed in long so large widths cannot
          // overflow. For example, width 10 at 24 bpp gives (240+31)/32*4 = 32 bytes, of which 30
          // hold pixels.
          long lineBytes = (((long)biWidth * biBitCount + 31)/32)*4;                         // Bitmap geometry checked against the data
          if (biWidth <= 0 || biHeight <= 0 || biBitCount <= 0 ||
              (long)biWidth * biHeight > Integer.MAX_VALUE || lineBytes > Integer.MAX_VALUE ||
              lineBytes * biHeight > inputStream.available())
            throw new IOException("Invalid bitmap dimensions");
          // Each palette entry takes 4 bytes, so the declared count must fit in the remaining
          // data.
          if (biClrUsed < 0 || (long)biClrUsed * 4 > inputStream.available())
            throw new IOException("Invalid bitmap color count");
          width=biWidth; height=biHeight;                                                     // Get image dimensions for decoding
          int pixels=biWidth*biHeight;                                                          // Get image dimensions for decoding
          compression=biCompression; bitsPerPixel=biBitCount;                                   // Get distinct bitmap property flags 
          scanLineSize = ((biWidth * biBitCount + 31)/32)*4;                              // Image size values calculation
          actualSizeOfBitmap = scanLineSize * biHeight;                                                 // Calculate size in format's units
          // A zero count means the full palette for the depth: 1 bpp gives 2, 4 gives 16, 8 gives
          // 256. Depths of 16 and up get none.
          if (biClrUsed == 0) // Find how many colors are actually used                               
              if (biBitCount < 16) actualColorsUsed = 1 << biBitCount;
              else actualColorsUsed = 0;
          else actualColorsUsed = biClrUsed; 
          return; }
      
      /** Bitmap colours reading procedure
        * @throws java.io.IOException */
      private final void BMPgetPA() throws IOException                                             // Get BMP Palette
        { noOfEntries = actualColorsUsed; int i;
          // Palette entries are 4 bytes each, in blue, green, red, reserved order.
          if (noOfEntries>0) { paletteRed = new byte[noOfEntries];
                paletteGreen = new byte[noOfEntries];
                paletteBlue = new byte[noOfEntries];
                for (i = 0; i < noOfEntries; i++) { paletteBlue[i]  = (byte)inputStream.read();
                                                    paletteGreen[i] = (byte)inputStream.read();
                                                    paletteRed[i]   = (byte)inputStream.read();
                                                    inputStream.read(); position += 4; } } }
      
      // === Unpackers by encoding in file vs. developer internal model
      
      /** Unpacker: arbitrary depth encoding->model byte array conversion */
      private final void BMPunp00(byte[] b,int p,int d,byte[] m,int x,int n) throws Exception   
        { int mask,dup,i,j; i=x; j=p;
          // Only 1, 4 and 8 bpp are unpacked; 2 and 16 bpp also arrive here from BMPgetPX and are
          // rejected.
          switch (d)
            { case 1: mask = 1; dup = 8; break;                                      // With pixels encoded in 1 BPP (per bit)
              case 4: mask = 15; dup = 2; break;                                      // With pixels encoded in 4 BPP (per nibble)
              case 8: mask = -1; dup = 1; break;                                      // With pixels encoded in 8 BPP (per byte)
              default: throw new Exception("Unsupported bits-per-pixel value: "+d); } // Failed at unknown pixel depth
          
          // Pixels come from the high bits first, so at 4 bpp the high nibble is the first pixel.
          // Unpacking stops after n pixels, so row padding is ignored.
          int pixel=0; // Count of pixels unpacked so far
          while(true) { int shift=8-d;
              for (i = 0; i < dup; i++) // pixels packed in one byte
                { m[x] = (byte) ((byte)(b[j] >> shift) & mask); // unpack one pixel
                    x++; pixel++; // next locations
                    if (pixel==n) return; // check bound
                    shift-=d; } // bits of the next pixel
              j++; } // next source byte
          } // unpack a line
      
      
      /** Unpacker: 24 bits per pixel (8 byte/red/green/blue) model byte array conversion */
      private final void BMPunp24(byte[] b,int p,int[] m,int x,int n)            // Built to treat 24-bit "true color"
        { int i,j; i=x; j=p;                                                          // Destination and source positions
          final int msk=255;                                                                // Mask for one chunk of data (8 bit)
          // Pixels are stored blue, green, red. For example, bytes 0x10,0x20,0x30 give opaque
          // 0xFF302010 in default ARGB.
          for (i = 0; i < n; i++) { m[x] = (0xFF<<24)|(b[j++] & msk) |                      // shift three bytes into frame
                                           ((b[j++] & msk) << 8) |                          // Shift colors into
                                           ((b[j++] & msk) << 16);                          // built color value
                  x++;  } }	                                               // Pack pixels in one color

      
      /** Unpacker: 32 bits per pixel (8 byte/red/green/blue/unused) model byte array conversion */
      private final void BMPunp32(byte[] b,int p,int[] m,int x,int n)     // Built to treat 32-bit "true color"
        { int i,j; i=x; j=p;
          final int msk=255;                                                                // Mask for one chunk of data (8 bit)
          for (i = 0; i < n; i++) { int byte0 = b[j++] & msk,
                                           byte1= (b[j++] & msk) << 8,
                                           byte2= (b[j++] & msk) << 16,
                                           byte3=(b[j++] & msk) << 24;
                                         // The fourth byte of each pixel is read past, and alpha
                                         // is always set to 0xFF.
                                         m[x] = (0xFF<<24)|byte0|byte1|byte2; x++; } }

      /** Routine that loads all lines into actual pixel data */
      private final void BMPgetPX() throws IOException, Exception 
        { long skip = bitmapOffset-position;                                             // Bytes to skip before bitmap data
          // position counts the bytes consumed: 14 for the file header, 40 for the info header,
          // and 4 per palette entry. An 8-bit file with 256 colours is thus at 1078. An offset at
          // or below position skips nothing.
          if (skip>0) { inputStream.skip(skip); position+=skip; }                        // Skip it and show that it was skipped
          if (bitsPerPixel>8) intData=new int[width*height];                                    // Allocate space for pixels
          else byteData=new byte[width*height];
          byte[] bLin = new byte[actualSizeOfBitmap];                                    // Buffer for all raw lines
          // Positive-height BMPs store rows bottom-up, so the first file line fills the last
          // output row and cursor2 moves up one row per line; top-down ones fill from the first row down.
          int cursor=0, cursor2=topDown?0:(height-1)*width, step=topDown?width:-width;  // Seek position for writing destination
          for(int i = height-1; i>=0; i--)                                                          // load lines of data from the file
            { int count=inputStream.read(bLin,cursor,scanLineSize);
              // Each line must be read in full, padding included, or decoding stops.
              if (count<scanLineSize) throw new Exception("Scan line ended prematurely after "+count+" bytes");
              if (bitsPerPixel == 24)  BMPunp24(bLin,cursor,intData,cursor2,width);  // unpack a line
              else if (bitsPerPixel==32) BMPunp32(bLin,cursor,intData,cursor2,width);         // unpack a line
              else BMPunp00(bLin,cursor,bitsPerPixel,byteData,cursor2,width);                                              // unpack a line
              cursor+=scanLineSize; cursor2+=step; } }                          // Modify line of unpacked
      
      // === Constructor of the standard Java BMP image from downloaded data data
      
      /** Constructor of the model image data */
      private final MemoryImageSource makeImageSource()                                    // Build proper image model
        { ColorModel gridStructureDef;                                                    // The definition of a mapping 
          // A non-empty palette of up to 8 bpp gives an indexed model built from the BMP entries.
          // Otherwise int pixels are read as default ARGB.
          if (noOfEntries>0 && bitsPerPixel<=8)                                                                // Paletted or RGB "true color" model
            gridStructureDef = new IndexColorModel(bitsPerPixel, noOfEntries,                 // Create palette-based mapping
             paletteRed, paletteGreen, paletteBlue);                                           // Apply received color values
	  else gridStructureDef = ColorModel.getRGBdefault();                               // Create mapping to fixed canonic format
          return (bitsPerPixel>8)?                                                          // If it is "true color" (> 8 bpp) case?
           new MemoryImageSource(width,height,gridStructureDef,intData,0,width) :           // Then convert from integer values
           new MemoryImageSource(width,height,gridStructureDef,byteData,0,width); }         // Then convert from byte array values
      
      
      // === Method being put into the header buffer ="data collector", when a valid file is detected, the data are passed to the IO runtime 
      /** Data acquisition method */
      public final void data(int c) throws IOException 
        { if (outputBuffer==null) outputBuffer=new ByteArrayOutputStream();                                          // If no buffer, make it
          // Before startLoad, bufferCapacity is 0, so this branch is skipped and every byte passes
          // downstream unchanged.
          if (bufferCount<bufferCapacity)                                                     // If not filled already - include this one 
            { headerBuffer[bufferCount++] = (byte)c;                                        // Copy into the buffer and count up
              // Every buffered byte is also kept in outputBuffer. Once a format is detected, no
              // input byte goes downstream; the whole file waits here for finishLoad.
              outputBuffer.write((byte) c);
          // The checks fire only when the count is exactly 2, 6 or 8, so the leading bytes alone
          // decide the format.
          if ((bufferCount==2)&&(headerBuffer[0]=='B')&&(headerBuffer[1]=='M'))
            { detectedFormat=(byte)0x01; if (debugEnabled) System.out.println("H$XGIF* found BMP/DIB fornat"); }
          // Byte 4 is not checked, so either GIF version signature matches.
          if ((bufferCount==6)&&(headerBuffer[0]=='G')&&(headerBuffer[1]=='I')&&(headerBuffer[2]=='F')&&(headerBuffer[3]=='8')&&(headerBuffer[5]=='a'))
            { detectedFormat=(byte)0x02; if (debugEnabled) System.out.println("H$XGIF* found GIF fornat"); }
          if ((bufferCount==2)&&((headerBuffer[0]&0xff)==0xff)&&((headerBuffer[1]&0xff)==0xd8))
            { detectedFormat=(byte)0x03; if (debugEnabled) System.out.println("H$XGIF* found JPG fornat"); }
          if (  (bufferCount==8)&&((headerBuffer[0]&0xff)==0x89)&&((headerBuffer[1]&0xff)==0x50)&&
                ((headerBuffer[2]&0xff)==0x4e)&&((headerBuffer[3]&0xff)==0x47)&&((headerBuffer[4]&0xff)==0x0D)&&
                ((headerBuffer[5]&0xff)==0x0A)&&((headerBuffer[6]&0xff)==0x1A)&&((headerBuffer[7]&0xff)==0x0A))
            { detectedFormat=(byte)0x04; if (debugEnabled) System.out.println("H$XGIF* found PNG fornat"); }
        }
          else
            { if (detectedFormat>0) outputBuffer.write((byte) c);
              else { if (bufferCount>0) { if (debugEnabled) System.out.println("H$XGIF* 1:1 - unconverted");
                                          // The first byte past 256 with no format detected
                                          // releases the buffer downstream. Capacity is then
                                          // cleared, so later bytes skip buffering.
                                          writeBytes(headerBuffer,0,bufferCount); bufferCapacity=bufferCount=0; }
                     downstream.data(c); } } }                                                 // Output bytes directly
      
      /** Method for converting data depending on the short runtime recognition */
      private final void finishLoad()                                   // Called when all the data is there
        { try { outputBuffer.flush();
        if (debugEnabled) System.out.println("H$XGIF* loading done");
        Image downloadedImage=null;
        // Runs on -sep. If decoding throws, the catch prints the trace and GIFgen is never
        // reached.
        switch (detectedFormat)
        	{ case 0x01: //BMP/DIB
                    inputStream=new ByteArrayInputStream(outputBuffer.toByteArray());
                    outputBuffer.reset();
                    // ByteArrayOutputStream.close has no effect, so after reset the same buffer
                    // serves the next load.
                    outputBuffer.close();
                    // Only uncompressed BMPs are decoded; any other compression value ends this
                    // load through the catch.
                    BMPgetFH(); BMPgetBH(); if (compression!=0) throw(new Exception("Compression not supported"));
                    BMPgetPA(); BMPgetPX(); downloadedImage=new Label().createImage(makeImageSource());
                    inputStream.close();
                    break;
            case 0x02: case 0x03: case 0x04: //GIF/JPG/PNG
                    downloadedImage=new ImageIcon(outputBuffer.toByteArray()).getImage();
                    outputBuffer.reset();
                    outputBuffer.close();
                    break;
            default:
                    // An undetected file shorter than 256 bytes is still in headerBuffer and is
                    // sent here.
                    if (bufferCount>0) { if (debugEnabled) System.out.println("H$XGIF* 1:1 - unconverted");
                                          writeBytes(headerBuffer,0,bufferCount); bufferCapacity=bufferCount=0; }
                    outputBuffer.reset();
                    outputBuffer.close();     
                    break;
        	}
            if (detectedFormat>0) new IndexedGifEncoder(downloadedImage).GIFgen();
         } catch (Exception e) { e.printStackTrace(); }
       }
      
      // === Meta method implementation for the transport control ===========================================================
      /** Processor of control information strings */
      public final String meta(String[] args) 
        { String response = ""; String a;
          for(int i=0;i<args.length;i++)                                                  // Run through given arguments
            {if ((a=args[i]).toLowerCase().equals("-test"))debugEnabled=true; if (debugEnabled) System.out.println("H$XGIF* "+a);  // Get next incoming argument
        if (a.toLowerCase().startsWith("-gif")  || a.toLowerCase().startsWith("-gif:")  || a.toLowerCase().startsWith("-gif/")  ||            // Session-level destination reset command?
                a.toLowerCase().startsWith("-bmp:")  || a.toLowerCase().startsWith("-bmp/")  ||  
            a.toLowerCase().startsWith("-dib:")  || a.toLowerCase().startsWith("-dib/")  || 
            a.toLowerCase().startsWith("-get:")  || a.toLowerCase().startsWith("-get/")  ) { this.graphicControl=(byte)0x00; // No graphic control extension
                                                             // Math.min keeps a bare option such as "-gif" from
                                                             // throwing; it yields an empty name.
                                                             this.destName=a.substring(Math.min(a.length(),5)); }// Set file name from argument
         else if (a.toLowerCase().startsWith("-gix")    || a.toLowerCase().startsWith("-gix:")  ||
          a.toLowerCase().startsWith("-gix/") ) { this.graphicControl=(byte)0x01; // Transparency flag in graphic control extension
                                                       this.destName=a.substring(Math.min(a.length(),5)); }// Set file name from argument
        else if (a.toLowerCase().startsWith("-mbr/"))                              startLoad(); // Image inclusion
        else if (a.toLowerCase().startsWith("-sep"))                                { if (sourceName.length()<1) finishLoad(); } // Separate?
        else if (a.toLowerCase().startsWith("-put"))                                downstream.meta(new String[]{(debugEnabled)?"-test":"","-put/"+a.substring(Math.min(a.length(),5))}); } return "0"; } // End & argument handling


      /** Bottom-in-the-hierarchy comprehensive GIF generator with optimized palettes */
      private final class IndexedGifEncoder 
          { byte[] globalColorTable; short imageWidth, imageHeight;
            int globalColorCount; byte[] imageData;

    /**
     * Fills globalColorTable and imageData with channels masked by depthMask. Returns 0 on
     * success, or the next mask when more than 256 colours appear.
     */
    private final int toIndexedColor(byte[][] red,byte[][] green,byte[][] blue,int depthMask)    // Top: method for flattening RGB data
        { globalColorTable=new byte[768]; imageData=new byte[imageWidth*imageHeight];
      // The outer loop runs over the first array index (column) and the inner over the second
      // (row). Palette order is therefore the order of first appearance, column by column.
      int paletteSize=0; for(int x=0;x<imageWidth;x++) for(int y=0;y<imageHeight;y++)  // Run through all pixels
          { int i=0; while( (i<paletteSize)&& !((globalColorTable[(i*3)+0]==(byte)(red  [x][y]&depthMask))
                                               &&(globalColorTable[(i*3)+1]==(byte)(green[x][y]&depthMask))
                      &&(globalColorTable[(i*3)+2]==(byte)(blue [x][y]&depthMask))) ) i++;     // Look up colour in the new globalColorTable
        // Index 256 would not fit the 768-byte table, so this pass is abandoned and the caller
        // retries with a coarser mask that overwrites everything written so far.
        if(i>255) { if (debugEnabled) System.out.println("H$XGIF* too many colors "+depthMask); return((depthMask<<1)&255);}
            // Indexes are stored row by row (row * width + column), the order GIF image data uses.
            imageData[(y*imageWidth)+x]=(byte)i;                                            // Record colour by index in new globalColorTable
            if(i==paletteSize) { globalColorTable[(i*3)+0]=(byte)(red  [x][y]&depthMask); // Put data into new globalColorTable map
                                  globalColorTable[(i*3)+1]=(byte)(green[x][y]&depthMask);
                                  globalColorTable[(i*3)+2]=(byte)(blue [x][y]&depthMask); paletteSize++; } } 
        // Rounds the palette up to a power of two, at least 2. For example, 5 colours give
        // bitsNeeded 3 and a table of 8 entries (24 bytes); the unused entries keep the zeros of
        // the 768-byte array.
        globalColorCount=1<<bitsNeeded(paletteSize); 
        byte[] globalColorTableN=new byte[globalColorCount*3]; 
        System.arraycopy(globalColorTable,0,globalColorTableN,0,globalColorCount*3); 
        globalColorTable=globalColorTableN; return(0); }    
      
      /** Main run method that optimizes a comprehensive GIF reduction around a flattened model */
      IndexedGifEncoder(byte[][] red,byte[][] green,byte[][] blue)  
            { this.imageWidth=(short)red.length; this.imageHeight=(short)red[0].length;
        // Each pass with more than 256 colours returns a mask with one more low bit cleared (255,
        // 254, 252 ... 128). At mask 128 at most 8 colours can remain, so the loop always ends
        // with 0.
        int mask=255; while(mask!=0) { mask=toIndexedColor(red,green,blue,mask); } }
        
          IndexedGifEncoder(Image image) throws AWTException  
            { imageWidth=(short)image.getWidth(null); 
          imageHeight=(short)image.getHeight(null);
              final int argb[]=new int[imageWidth*imageHeight];
              final PixelGrabber pg = new PixelGrabber(image,0,0,imageWidth,imageHeight,argb,0,imageWidth);
              try { if(!pg.grabPixels()) throw new AWTException("Grabber err: "+pg.status()); } catch(InterruptedException ie) { }
              final byte[][] red  =new byte[imageWidth][imageHeight];
              final byte[][] green=new byte[imageWidth][imageHeight];
              final byte[][] blue =new byte[imageWidth][imageHeight];
              // PixelGrabber delivers default ARGB ints row by row. Alpha is dropped here, and the
              // planes are indexed [column][row].
              for(int idx=0,y=0;y<imageHeight;y++) for(int x=0;x<imageWidth;x++)
          { red  [x][y]=(byte)((argb[idx]>>16)&255); green[x][y]=(byte)((argb[idx]>>8)&255);
            blue [x][y]=(byte)((argb[idx]>>0)&255); idx++; }
        int mask=255; while(mask!=0) { mask=toIndexedColor(red,green,blue,mask); } }
      
        // === Classes used exclusively in the GIF generation process 
    
    /** LZW dictionary class that is used in the generation of the GIF (and TIFF) files */
    private final class LzwStringTable 
      { private static final int
            RES_CODES = 2;                    
        private static final short 
                      HASH_FREE =  -1, NEXT_FIRST = -1;
        /**
         * GIF codes are at most 12 bits, so the table holds at most 4096 strings.
         */
        private static final int MAXBITS = 12, MAXSTR = (1 << MAXBITS);
        private static final short HASHSIZE = 9973, HASHSTEP = 2039;
        byte chars[]; short nxtc[],        // Chars and prefix codes of the strings,
                         hshc[],           // hash slots holding string indexes,
                    nskt;                  // and the count of strings in the table
        /** LZW encoder: manage string table, inits, additions, dictionary, and everything related */            
        LzwStringTable() { chars = new byte[MAXSTR];             // Allocate runtimes for chars,
                 nxtc = new short[MAXSTR];        // prefix codes
                             hshc = new short[HASHSIZE];         // and the hash table
                                         }
        /** Hash function. Generates hashes for strings, by characters and prefixes */
        private final int slot(short p,byte c)                     // Assign nominal index for string
          { int r = ((short) (c << 8) ^ p) & 0xFFFF;                   // Combine character and prefix
            // The 0xFFFF mask above keeps r non-negative when the byte or prefix is negative, so
            // the slot is always in 0..9972.
            return (r % HASHSIZE);  }                                  // Apply modulo for a valid index
        
        /** Method which adds character and its prefix as string to the LZW dictionary */
        private final int addString(short p, byte c)               // Add string of chs/prfx index
          { if (nskt >= MAXSTR) return (65535);                        // If full, no more string
            // Probing uses a fixed step. 2039 and 9973 share no factor, so every slot is visited,
            // and at most 4096 strings in 9973 slots always leave a free one.
            int i;  for (i = slot(p, c); hshc[i] != HASH_FREE; // Locate a place, if not empty
                 i = (i + HASHSTEP) % HASHSIZE);                   // Probe further by fixed step
            hshc[i]=nskt;                                     // Place string index into found position
            chars[nskt] = c; nxtc[nskt] = (p != NEXT_FIRST) ? p : NEXT_FIRST; // Create new string
            return (nskt++); }                                         // Index of the added string
        
        /** For setting up dictionary for the LZW encoding */
        private final void clear(int r)                 // Clear and reset extras after GIF's codesize
          { int r1;                                                    // Instantiate for inner loops
            nskt = 0;                                                   // Reset counter & initialize fields
            for(r1 = 0; r1 < HASHSIZE; r1++) hshc[r1] = HASH_FREE;          // Clear hash table data also
                r1 = (1 << r) + RES_CODES;                                 // Calculate number of codes
            // Entries below 1<<r are single-pixel roots, and the two extras only reserve the clear
            // and end codes. For r=8 this fills 258 entries, so the first new string is 258.
            // findString answers prefix -1 from the character alone, so these entries are never
            // matched.
            for(int i = 0; i < r1; i++) addString(NEXT_FIRST, (byte) i); }   // Create string for each index
        
        /** Complementary method which finds characters and their prefixes in the LZW dictionary*/
        private final short findString(short p,byte c)
          { if (p == -1) return ( (short) c);                                             // Have no root? => let it have
        int i,q = slot(p, c);                                               // Calculate index for this suffix
        while((i=hshc[q])!=-1)   // Probe through all matches   
          if (nxtc[i] == p && chars[i] == c) return ((short)i);   // Found it - it is ok, retrieve
          else q= (q + HASHSTEP) % HASHSIZE;                      // Move into the hash table
          return (-1); } }                                    // Not in the table
      
      /** Handling of the bit-flow writing into GIF data sub-blocks */
      private final class BitWriter { byte[] obuf; int oidx,   // Buffer and current index
                   numb;                                              // Count of empty bit slots in the current byte
        /** Constructor of the bit writer which is coupled up with the encoder */
        BitWriter() { obuf = new byte[256]; // 256 bytes buffer
                                 numb = 8; return; } // Initial settings of the buffer
        /** Primary bit writing method - stores output data bit by bit into the output stream */
        private final void WriteBits(int bits,int nbits) throws IOException 
        { int  o1=255,bitsnow=0;                 // Sub-block size; Bits written
          // A sub-block carries at most 255 data bytes (indexes 0..254). The buffer has 256 bytes
          // because the else branch can advance oidx to 255 before this check sends the block, and
          // index 255 is never sent.
          do { if (oidx == 254 && numb == 0 || oidx > 254) // Buffer full?
                 { downstream.data(o1); writeBytes(obuf,0,o1); // Send full sub-block
                   obuf[0] = 0; oidx = 0; numb = 8; }
               // Bits fill each byte from its low end. With numb 8, a 9-bit code puts its low 8
               // bits here and its top bit into bit 0 of the next byte.
               if (nbits <= numb) // is there enough room in one index?
                 { obuf[oidx] |= (bits & ((1 << nbits) - 1)) << (8 - numb); // Write all bits to current index
                   bitsnow += nbits; numb -= nbits; nbits = 0; } // And increment bit count too
               else { obuf[oidx]|=(bits&((1<<numb)-1))<<(8-numb); // Fill out current index
                      bitsnow+=numb; bits>>=numb; nbits-=numb; // Continue with next one
                      // Bytes are built with |=, so each new byte is zeroed first. A byte filled
                      // exactly is left with numb 0, and the next call moves past it through this
                      // branch with an empty mask.
                      obuf[++oidx]=0;numb=8; } // Start the next byte
             } while (nbits != 0); }
        
        /** Flushing the last partial sub-block */
        private final void Flush() throws IOException
          { int count=oidx+(numb==8?0:1);
            if (count>0) { downstream.data(count); writeBytes(obuf,0,count);
                           obuf[0]=0; oidx=0; numb=8; } return;}
      } 

      // == Brand GIF data structure. Screen descriptor. Contains general info on the GIF file. One appears in the GIF file 
      /** Screen descriptor class - general screen info, in one among GIF files */
      private final class ScreenDescriptor  // Screen descriptor class - one appears in the GIF file ..
          { short Width; short Height;// Width And Height Of Display
            byte ColorPlanes;// Packed flags and global color table size
            byte BackGroundColor;          // Background color
            byte PixelAspectR;// Nonzero means compute aspect
           // Setters for the packed fields of the descriptor
        private final void SetGlobalColorTableSize(byte data){ ColorPlanes |=   data & 7; } 
        /**
         * These setters only OR bits in, so a second call cannot clear bits already set. The
         * constructor relies on ColorPlanes starting at zero.
         */
        private final void SetSortFlag(byte data)            { ColorPlanes |= ((data & 1) << 3); } 
        private final void SetColorResolution(byte data)     { ColorPlanes |= ((data & 7) << 4); } 
        private final void SetGlobalColorTableFlag(byte data){ ColorPlanes |= ((data & 1) << 7); } 
        
        /** Constructor of the screen descriptor. */
            ScreenDescriptor(short w,short h,int gctc)
              { Width = w; Height = h;                                      // Set dimensions from constructor arguments
                // A size field N stands for a table of 2^(N+1) entries; for example, 8 colours
                // give bitsNeeded 3 and field 2.
                SetGlobalColorTableSize((byte) (bitsNeeded(gctc) - 1)); // and calc values for gct size,
                SetGlobalColorTableFlag((byte) 1); SetSortFlag((byte) 0);        // set values for other data fields,
          SetColorResolution((byte) 7); BackGroundColor = 0; PixelAspectR = 0; return; }
        
        /** The very sub method which generate the binary representation from the above data and sends it into the stream */
        private final void Write() throws IOException          // A "get data" method in the run time notion
          { writeShortLE(Width);                                             // Write width of image
            writeShortLE(Height);                                             // Write height of image
            // With 8 colours the packed byte is 0xF2: table flag 0x80, resolution 7 (0x70), sort
            // 0, size 2. A byte reaches data(int) sign-extended, so only its low 8 bits carry the
            // value.
            downstream.data(ColorPlanes);                                      // Global color table data
            downstream.data(BackGroundColor);                  // Write background parameters
            downstream.data(PixelAspectR); } }                    // Set normal pixel aspect ratio
      
      // == Image data structure. Image descriptor. Specifies where to put image in a screen. Syntactically one of the Images in the GIF file 
      /** Image descriptor class - specifies where to put image in screen. 
                  * Syntactically one of the Images in the GIF file */
      private final class ImageDescriptor   // Image descriptor class - specifies where to put image in a screen and (Syntactically one of the Images in the GIF file)
        { short Left, Top, Width, Height;        // Image position and dimensions
          byte Code,Packed; // Separator code and packed flags
            // LocalColorTableSize, SortFlag etc -- for the field specifics
        private final void SetLocalColorTableSize(byte d){Packed |= (d & 7); } 
        private final void SetReserved(byte d)          {Packed |= ((d & 3) << 3); } 
        private final void SetSortFlag(byte d)          {Packed |= ((d & 1) << 5); } 
        private final void SetInterlaceFlag(byte d)     {Packed |= ((d & 1) << 6); } 
        private final void SetLocalColorTableFlag(byte d){Packed |= ((d & 1) << 7); } 
        
        /** Constructor of the image descriptor, also used for the closing ';' record */
            ImageDescriptor(short w,short h,char seq)
              { Code = (byte) seq; Left = Top = 0; Width = w; Height = h;
                // Packed stays 0: there is no local table and no interlacing, so the global table
                // applies and rows are in plain order.
                SetLocalColorTableSize((byte) 0); SetReserved((byte) 0);
                SetSortFlag((byte) 0); SetInterlaceFlag((byte) 0);
                SetLocalColorTableFlag((byte) 0); return; }
        
                private final void Write() throws IOException   // Mechanics driver for storing one descriptor
          { downstream.data(Code); writeShortLE(Left); writeShortLE(Top);
                                    writeShortLE(Width);writeShortLE(Height);
                                    downstream.data(Packed); } }
        
      // === LZW LOSSLESS COMPRESSOR. Assistance method which compresses GIF image data by LZW algorithm
      /** Writes LZW compressed image data to the output */
      private final void LZWCompress(int initcodesize,byte[] imagedata) throws IOException 
        { short newstr=0,iterstr=-1; int numbits=0,curmaxcode=0;                // Local LZW-related types
          int clear_code,eof_code; BitWriter bitwriter; LzwStringTable strings;                        // Class instance definitions
          bitwriter=new BitWriter(); strings=new LzwStringTable();     // Instantiate the writer and encoder
          numbits=initcodesize+1;   // Start with code size one above the root size
          // For initcodesize 8 the clear code is 256, the end code 257, and the first codes are 9
          // bits wide.
          clear_code = (1 << initcodesize); eof_code = clear_code + 1;        // Calculate clear and eof
          curmaxcode=(1<<numbits)-1;                           // Calculate max code this time
          strings.clear(initcodesize); // Clear and reset for GIF length
          bitwriter.WriteBits(clear_code,numbits); // Write out clear code
          for(int c,i=0;i<imagedata.length;i++) { c = imagedata[i]; // Next byte of pixels
                     if((newstr=strings.findString(iterstr, (byte) c))!=-1)
            { // Current string in table
                iterstr = newstr; } else // Make current string to this one
                  { bitwriter.WriteBits(iterstr, numbits); // Emit last code to output
                  // The width grows only after an added index no longer fits. With initcodesize 8,
                  // 9-bit codes are used until index 512 is added.
                  if(strings.addString(iterstr, (byte) c) > curmaxcode) { numbits++; // Code size grows
                    // The clear code goes out at the width still in use (12 bits), before the
                    // table and width are reset.
                    if(numbits>12) { bitwriter.WriteBits(clear_code,numbits-1); // Overflowed, need reset?
                      strings.clear(initcodesize); numbits=initcodesize+1; }
                    curmaxcode=(1<<numbits)-1; }
                  // The pixel that broke the match starts the next string. The mask turns a
                  // negative byte back into 0..255.
                  iterstr =(short)(c&0xff); } } // Restart from the current pixel
        // Sends the string still being matched; it is skipped only for an image with no pixels.
        if (iterstr!= -1) // Get current best match code
          bitwriter.WriteBits(iterstr,numbits); // Send it to output
        bitwriter.WriteBits(eof_code,numbits); // Write out end of info marker
        bitwriter.Flush(); return; } // Flush the last of the bits
      
      /** GIF file main organizer. Handles the assembling of all single primitives into a full GIF generator method */
      private final void GIFgen() throws IOException                     // Method gives out the binary GIF data 
        { writeString("GIF89a");                                    // Transfer mode and header
          new ScreenDescriptor(imageWidth,imageHeight,globalColorCount).Write();
          writeBytes(globalColorTable,0,globalColorTable.length);
          if (graphicControl > 0)
            { downstream.data((byte)'!'); downstream.data((byte)0xf9); downstream.data(4);         // Graphic control extension
            // Packed byte 1 sets only the transparent-colour flag. Delay and transparent index are
            // 0, so palette entry 0 becomes transparent; that is the colour of the top-left pixel,
            // the first one indexed.
            downstream.data(graphicControl); downstream.data(0); downstream.data(0);             // data and flags
            downstream.data(0); downstream.data(0); }                                                   // and block terminator
          new ImageDescriptor(imageWidth,imageHeight,',').Write(); // Create header for total
          // Table sizes here are powers of two from 2 up, so bitsNeeded gives 1..8. A 2-colour
          // image is raised to code size 2, with clear code 4.
          byte initcodesize = (byte) bitsNeeded(globalColorCount);     // Get initial size of code
          if (initcodesize == 1) { initcodesize++; }                          // GIF needs a code size of at least 2
          downstream.data(initcodesize);                                     // Store GIF header into output stream
          LZWCompress(initcodesize, imageData);                    // Crunch generated image data inside
          // The 0 ends the image data sub-blocks, and the ';' record then closes the stream.
          downstream.data(0); new ImageDescriptor((short)0,(short)0,';').Write(); } }
}
