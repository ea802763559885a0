/*
 * Passes one request to a peer through shared files and streams the answer into a DataSink. meta
 * reads its options and picks an exchange folder from the POST path. It then writes the request as
 * Q$<token>.PGO, polls for R$<token>.PGO and forwards its bytes to the sink between meta markers.
 * Finally it deletes both files. The token's sequence digit is static, so all instances share it.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
* Hands a request to the PGX peer through the file system:
* writes it as Q$xxxxxx.PGO, waits for the answer file R$xxxxxx.PGO,
* passes its bytes on to the sink and removes both files afterwards.
*/
final class H4XWB1
{
	private DataSink transactionSink = null;
	private boolean debugEnabled = false;

	H4XWB1(DataSink snk)
	{
		this.transactionSink = snk;
	}

	private static byte             fileSequence = 0x00;
	private String                  defaultPath = "U0/"; // per request: an @host option clears it for its own request only

	final String meta(String cmd[],String pw,String rq,String rh,String rd)
	throws IOException
	{
		String                          workText = "";
		int                             pathIndex = 0;
		int                             pathLimit = 0;
		String                          exchangeRoot = System.getProperty("user.dir").replaceAll("[\\x5C]","/");
		if( ! exchangeRoot.endsWith("/") )
			{ exchangeRoot = exchangeRoot + "/"; }
		String                          baseBRX = "WB1000";

		// Options apply in order, so a later @, -x: or -pgx: option overrides an earlier root;
		// only @ also empties the fallback folder.
		for( int x = 0; x < cmd.length; x++ )
		{
			workText = cmd[x];
			if( workText.toLowerCase().equals("-test") ) { debugEnabled = true; } // else leave false
			if( debugEnabled ) { System.out.println("* H4XWB1 "+workText); }
			if( workText.toLowerCase().startsWith("@") )
				{ defaultPath = ""; exchangeRoot = "//"+workText.substring(1)+"/PGXFILES/"; }
			if( workText.toLowerCase().startsWith("-x:") )
				{ exchangeRoot = "//"+workText.substring(3)+"/PGXFILES/"; }
			if( workText.toLowerCase().startsWith("-pgx:") )
				{ exchangeRoot = "//"+workText.substring(5)+"/PGXFILES/"; }
			// For -w:A, "WB1A00" is cut to "WB1A0", which the token then extends with a sequence
			// digit.
			if( workText.toLowerCase().startsWith("-w:") )
				{ baseBRX = ("WB1"+workText.substring(3)+"00").substring(0,5).toUpperCase(); }
		}

		String                          localPath = "U0/";
		//e.g. "POST /foo/bar.baz HTTP/1.1"
		pathIndex = rq.indexOf("POST /");
		// Without "POST /" or a following space, localPath stays "U0/"; "POST /foo/bar HTTP/1.1"
		// gives "foo/bar/".
		if( pathIndex >= 0 )
		{
			pathIndex += 6;
			pathLimit = rq.indexOf(" ",pathIndex);
		}
		if( (pathIndex >= 0) && (pathLimit > pathIndex) )
		{
			localPath = rq.substring(pathIndex,pathLimit).replaceAll("[\\x5C]","/");
		}
		if( ! localPath.endsWith("/") ) { localPath = localPath + "/"; }

		String                          storeURL = exchangeRoot + localPath;
		File                            dstPath = new File(exchangeRoot+localPath);
		// The request path is used only if it is longer than "/", lies inside the root and names
		// an existing directory; otherwise the fallback folder under the root is used.
		if( (localPath.length() > 1) && isWithin(exchangeRoot,localPath) && dstPath.exists() && ! dstPath.isFile() )
			{ storeURL = exchangeRoot + localPath; }
		else
			{ storeURL = exchangeRoot + defaultPath; }

		if( debugEnabled ) { System.err.println(""); }
		if( debugEnabled ) { System.err.println("* H4XWB1 "+storeURL); }

		transactionSink.meta(new String[]{ (debugEnabled ? "-test" : ""), "-100/" });

		String                          idToken = baseBRX;
		// Starting from zero the digit runs '1' to '7' and then wraps: 0x37+1 = 0x38, |0x30 keeps
		// 0x38, &0x37 gives 0x30, which is '0'.
		fileSequence = (byte)(((fileSequence+1)|'0')&'7');
		//first five characters of the tag plus a sequence digit '0'..'7'
		String                          fileToken = idToken.substring(0,5) + (char)fileSequence;

		try
		{
			StringBuffer    payload = new StringBuffer(1024);
		payload.append("PG('......");
		payload.append("H2DE00R$");
		payload.append(fileToken);
		payload.append("................");
		payload.append("................");
		payload.append("63')");
		payload.append(rq);
		payload.append(pw);

			File recv = new File(storeURL+"R$"+fileToken+".PGO");
			// The token repeats every eight requests, so stale files are removed lest the wait
			// loop read an old answer at once.
			if( recv.exists() && recv.isFile() )
				{ recv.delete(); }
			File sent = new File(storeURL+"Q$"+fileToken+".PGO");
			if( sent.exists() && sent.isFile() )
				{ sent.delete(); }

		FileOutputStream        outStream = new FileOutputStream(storeURL+"Q$"+fileToken+".XXX");

			while( payload.length() > 0 )
			{
					// Only the low eight bits of each char are written.
					outStream.write((byte)payload.charAt(0));
				payload.deleteCharAt(0);
			}
		outStream.flush();
		outStream.close();

		File                            rawFile = null;

			//rename Q$nnnnnnn.XXX to Q$nnnnnnn.PGO
			rawFile = new File(storeURL+"Q$"+fileToken+".XXX");
			// The request takes its .PGO name only after the stream is closed, so it never appears
			// under that name half written.
			rawFile.renameTo(new File(storeURL+"Q$"+fileToken+".PGO"));

			FileOutputStream justNow = new FileOutputStream(storeURL+"Q$$$$$$$.PGO");
			justNow.close();

			//wait for the answer file R$nnnnnnn.PGO
			int waits = 100;
			// Up to 100 tries with 100 ms sleeps between them, about 9.9 s in all. Once the file
			// opens, waits is zeroed, so a read failure ends the loop rather than retrying.
			while( waits > 0 )
			{
				try
				{
				FilterInputStream       inStream = new DataInputStream(new FileInputStream(storeURL+"R$"+fileToken+".PGO"));
				waits = 0;
				transactionSink.meta(new String[]{ "-mbr/H4XWB1" });
				int     i = -1;
				while( (i = inStream.read()) != -1 )
					{ transactionSink.data(i); if( debugEnabled ) { System.out.write(i); } }
				inStream.close();
				if( debugEnabled ) { System.out.println(); }
				}
				catch(Exception oops)
				{
					waits--;
					if( waits > 0 )
					{
						try { Thread.sleep(100); } catch( InterruptedException nop ) {}
					}
				}
			}

			// Sent even on timeout, when the sink has received neither -mbr/ nor any data.
			transactionSink.meta(new String[]{ "-sep/" });
			transactionSink.meta(new String[]{ "-put/XXXXXXXX.XXX" });
			transactionSink.meta(new String[]{ "-eot/" });

			//erase R$nnnnnnn.PGO
			rawFile = new File(storeURL+"R$"+fileToken+".PGO");
			if( rawFile.exists() && rawFile.isFile() )
				{ rawFile.delete(); }
			//erase Q$nnnnnnn.PGO
			rawFile = new File(storeURL+"Q$"+fileToken+".PGO");
			if( rawFile.exists() && rawFile.isFile() )
				{ rawFile.delete(); }
		}
		catch( IOException oops )
		{
			if( debugEnabled ) { System.err.println("* H4XWB1 "+oops); }
		}

		return "";
	}

	/**
	 * Compares canonical paths, so "../y/" under /srv/x resolves to /srv/y and is rejected; the
	 * appended separator keeps /srv/xy out of /srv/x. A failure to canonicalise counts as outside.
	 */
	private static boolean isWithin(String base, String sub)
	{
		try
		{
			String b = new File(base).getCanonicalPath();
			String c = new File(base + sub).getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return c.equals(b) || c.startsWith(prefix);
		}
		catch( IOException oops )
		{
			return false;
		}
	}
}
