/*
 * Passes a request to another process through shared files and streams that process's reply back.
 * meta picks a base directory, either the working directory or a host named in its arguments, and
 * narrows it to the path after "POST /" when that directory exists inside the base. It writes the
 * request and body as a Q$ file under a per-call serial name, then polls up to 100 times for the
 * matching R$ file. Reply bytes go to the DataSink between control calls, and both files are
 * removed afterwards. sequenceCounter and defaultSubdir are static, so they carry over between
 * instances and calls.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

final class H4XPRQ
{
	private boolean debugMode = false;
	private DataSink channel;
	/**
	 * Static, so serial names rotate across all instances, cycling through eight values.
	 */
	private static byte sequenceCounter = 0;
	/**
	 * Set to empty once an "@" argument is seen, which also affects every later call.
	 */
	private static String defaultSubdir = "U0/";

	H4XPRQ(final DataSink channel)
	{
		this.channel	= channel;
	}

	/**
	 * Compares canonical paths, so ".." segments resolve before the check; the appended separator
	 * keeps "/a/bc" from counting as inside "/a/b".
	 */
	private static boolean isWithin(final String base, final File file)
		throws IOException
	{
		final String basePath = new File(base).getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator)
			? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

final String meta
	(
		final String[] args,
		final String   body,
		final String   request,
		final String	str,		//spare.
		final String	msg		//spare.
	)
		throws IOException
	{
		String	resultText	= "",
				tempText	= "";

		int argIndex = 0, counter = 0, pathEnd = 0;
		
		String localRoot		
			= "//localhost/PGOBRIXX/";
		String baseDir
			= System.getProperty("user.dir").replaceAll("[\\x5C]", "/");
			
		if(!baseDir.endsWith("/"))
			baseDir = baseDir + "/";
			
		String serialPrefix = "SZM000", serialName = "", serialDate = "";

		for(argIndex = 0; argIndex < args.length; argIndex++)
		{
			final String arg = args[argIndex];
			if(arg.toLowerCase().equals("-test"))
				debugMode = true;
			if(debugMode)
				System.out.println("* H4XPRQ " + arg);
			if(arg.toLowerCase().startsWith("@"))
			{
				defaultSubdir = "";
				baseDir
					= "//"
					+ arg.substring(1)
					+ "/PGXFILES/";
			}
			if(arg.toLowerCase().startsWith("-x:"))
				baseDir
					= "//"
					+ arg.substring(3)
					+ "/PGXFILES/";
			if(arg.toLowerCase().startsWith("-pgx:"))
				baseDir
					= "//"
					+ arg.substring(5)
					+ "/PGXFILES/";

			// Worked: "-w:7" builds "SZM700", which is cut to "SZM70"; since the text is never
			// shorter than five characters, the cut cannot fail.
			if(arg.toLowerCase().startsWith("-w:"))
			{
				serialPrefix = "SZM" + arg.substring(3)
					+ "00";
				serialPrefix = serialPrefix.substring(0,5).toUpperCase();
			}
		}

		String subdir = "U0/";
		pathEnd = 0;
		// Worked: "POST /A1 HTTP/1.0" gives counter 6 and pathEnd 8, so subdir becomes "A1".
		// Without "POST /" subdir stays "U0/".
		counter = request.indexOf("POST /");
		if(counter >= 0)
		{
			counter += 6;
			pathEnd = request.indexOf(" ",counter);
		}
		if(counter >= 0 && pathEnd > counter)
		{
			subdir
				= request
						.substring(counter,pathEnd)
						.replaceAll("[\\x5C]", "/");
		}
		if(!subdir.endsWith("/"))
			subdir = subdir + "/";
		final File dirFile
		 = new File(baseDir + subdir);
		// Falls back to defaultSubdir when subdir is just "/", does not exist, is a file, or
		// resolves outside baseDir.
		if(subdir.length() > 1 && dirFile.exists() && !dirFile.isFile()
			&& isWithin(baseDir, dirFile))
		{
			baseDir += subdir;
		}
		else
		{
			baseDir += defaultSubdir;
		}
		if(debugMode)
			System.err.println("");
		if(debugMode)
			System.err.println("* H4XPRQ "
			 + baseDir);
		channel.meta(new String[] {debugMode ? "-test":"" ,"-100/"});

		serialDate = serialPrefix;
		// cycles through the characters '0' to '7'
		sequenceCounter = (byte) ((sequenceCounter + 1 | 0x30) & 0x37);
		serialName = serialDate.substring(0,5)+ ((char) sequenceCounter);
	
		try
		{
			int tmp = 0;
			final StringBuffer pgBuffer
				= new StringBuffer(1024);
			pgBuffer.append("PG('......H2DE00R$"+serialName);
			pgBuffer.append("................");
			pgBuffer.append("................");
			pgBuffer.append("63')");
			pgBuffer.append(request);
			pgBuffer.append(body);
			
			// Stale reply and request files with this serial name are removed first, so an old
			// reply is not read as the new one.
			final File onFile
				= new File(baseDir+"R$"+serialName+".PGO");
			if(onFile.exists() && onFile.isFile())
				onFile.delete();
			final File outFile
				= new File(baseDir+"Q$"+serialName+".PGO");
			if(outFile.exists() && outFile.isFile())
				outFile.delete();
			final FileOutputStream outStream
				= new FileOutputStream
					(
						baseDir+"Q$"+serialName+".XXX"
					);
			// Each char is written as its low byte only, so characters above 0xFF lose their high
			// bits.
			for(tmp = 0; tmp < pgBuffer.length(); tmp++)
				outStream.write((byte) pgBuffer.charAt(tmp));
			outStream.flush();
			outStream.close();
			// Writing under .XXX and renaming afterwards means the .PGO request appears only once
			// it is complete.
			new File(baseDir+"Q$"+serialName+".XXX")
			.renameTo
			(
		   		new File(baseDir+"Q$"+serialName+".PGO")
			);
			new FileOutputStream(baseDir+"Q$$$$$$$.PGO")
				.close(); // empty marker file

			// poll for the reply file, up to 100 attempts
			counter = 100;
			while(counter > 0)
			{
				try
				{
					final FilterInputStream inStream
						= new DataInputStream
							(
								new FileInputStream(baseDir+"R$"+serialName+".PGO")
							);

					counter = 0;

					channel.meta(new String[] {"-mbr/"+"H4XPRQ"});

					while((tmp = inStream.read()) != -1)
					{
						channel.data(tmp);
						if(debugMode)
							System.out.write(tmp);
					}
					inStream.close();
					if(debugMode)
						System.out.println();
				} // try
				catch(Exception ex)
				{
							counter -= 1;
					if(counter > 0)
					{
						try
						{
							Thread.sleep(100);
						}
						catch(InterruptedException ie)
						{/* ignore */}
					}
				}
			} // while

			// These control calls go out whether or not a reply arrived.
			channel.meta(new String[] {"-sep/"});
			channel.meta
				(
					new String[]
					{
					 "-put/XXXXXXXX.XXX"
					}
				);
			channel.meta(new String[] {"-eot/"});
			final File r$File
				= new File(baseDir+"R$"+serialName+".PGO");
			if(r$File.exists() && r$File.isFile())
				r$File.delete();
			final File q$File
				= new File(baseDir+"Q$"+serialName+".PGO");
			if(q$File.exists() && q$File.isFile())
				q$File.delete();
		}
		catch(IOException ex)
		{
			// IO failures are swallowed and reported only in debug mode.
			if(debugMode)
				System.err.println("* H4XPRQ "+ex.toString());
		}
		// Always returns an empty string; the reply reaches the caller only through the channel.
		return("");
	}

}

/*eof*/
