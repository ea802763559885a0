/**
 * Command-line entry point: "-d:" supplies the comma-separated mail info and "-s:" the file name.
 * With both non-empty it sends directly through SmtpClient and prints the reply; otherwise it
 * opens the H4XEMU window.
 */
public class H4XEMV
{
	private static boolean testMode = false;

	public static void main(final String[] args)
	{
		String mailInfo = "";
		String fileName = "PGOFFICE.MSG";

		for(int k = 0; k < args.length; k++)
		{
			final String s = args[k];
			if(s.toLowerCase().indexOf("-test") == 0)
				testMode = true;

			if(testMode)
				System.out.println(s);
			if(s.toLowerCase().indexOf("-d:") == 0)
				mailInfo = s.substring(3);
			if(s.toLowerCase().indexOf("-s:") == 0)
				fileName = s.substring(3);
		}

		if(!mailInfo.equals("") && !fileName.equals(""))
		{
			final String response
				= new SmtpClient().sendMail(mailInfo,fileName);
			System.out.println(response);
		}
		else
		{
			new H4XEMU(mailInfo,fileName).setVisible(true);
		}
	}

}

/*eof*/
