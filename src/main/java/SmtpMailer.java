final class SmtpMailer extends PutTransport {

	/** sends the scratch file as a mail; info is host,user,password,from,to... */
	final void deliver(String info) {
		String reply = new SmtpClient().sendMail(info, this.scratch);
		if(this.verbose) {
			System.out.println(reply);
		}
	}
}
