/**
 * A Swing window that collects the SMTP server, user id, password, sender, recipient and file name
 * in text fields, with preset defaults that a comma-separated info string and a file name can
 * override. Pressing either button joins the five fields back into one comma-separated string and
 * passes it, with the file name, to SmtpClient.sendMail. The returned text is printed to standard
 * output and shown in the log area. Closing the window ends the whole process.
 */
class H4XEMU extends javax.swing.JFrame
 implements java.awt.event.ActionListener
{
	private javax.swing.JTextField smtpServerField;
	private javax.swing.JTextField userIdField;
	private javax.swing.JTextField passwordField;
	private javax.swing.JTextField mailFromField;
	private javax.swing.JTextField rcptToField;
	private javax.swing.JTextField fileNameField;



	private javax.swing.JTextArea spareArea;
	private javax.swing.JTextArea responseArea;

	/**
	 * mailInfo is split into at most five comma-separated parts, which map in order to server,
	 * user id, password, sender and recipient; an empty part keeps the preset, so ",,,<a@b>"
	 * changes only the sender. Both arguments must be non-null, since split and equals are called
	 * on them.
	 */
	H4XEMU(final String mailInfo, final String fileName)
	{
		super();

		this.setTitle("Mail Client");
		// The second title call replaces the first.
		this.setTitle("SendMail Client");
		this.setSize(250, 500);
		this.addWindowListener
		(
			new java.awt.event.WindowAdapter()
			{
				public void windowClosing(java.awt.event.WindowEvent event)
				{
					System.exit(0);
				}
			}
		);

		this.getContentPane().setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		this.getContentPane().add(new javax.swing.JLabel("SMTP Server:"));
		smtpServerField = new javax.swing.JTextField(20);
		this.getContentPane().add(smtpServerField);
		this.getContentPane().add(new javax.swing.JLabel("User Id:"));
		userIdField = new javax.swing.JTextField(20);
		this.getContentPane().add(userIdField);
		this.getContentPane().add(new javax.swing.JLabel("Password:"));
		passwordField = new javax.swing.JTextField(20);
		this.getContentPane().add(passwordField);

		this.getContentPane().add(new javax.swing.JLabel("MAIL FROM: "));
		mailFromField = new javax.swing.JTextField(20);
		this.getContentPane().add(mailFromField);
		this.getContentPane().add(new javax.swing.JLabel("RCPT TO: "));
		rcptToField = new javax.swing.JTextField(20);
		this.getContentPane().add(rcptToField);

		this.getContentPane().add(new javax.swing.JLabel("File to send: "));
		fileNameField = new javax.swing.JTextField(20);
		this.getContentPane().add(fileNameField);

		smtpServerField.setText("smtp.1und1.com");
		userIdField.setText("cHQzMzkzNjM3Ny0x");
		passwordField.setText("MzcyMw==");
		mailFromField.setText("<info@sender.example>");
		rcptToField.setText("<info@recipient.example>");
		fileNameField.setText("PGOFFICE.MSG");
		// the values given, where not empty, replace the preset ones
		final String[] info = mailInfo.split(",", 5);
		final javax.swing.JTextField[] infoFields = { smtpServerField, userIdField, passwordField, mailFromField, rcptToField };
		// The split limit of five keeps info no longer than infoFields, so k never runs past its
		// end; a sixth comma-separated part stays inside the recipient text.
		for(int k = 0; k < info.length; k++)
			if(!info[k].equals("")) infoFields[k].setText(info[k]);
		if(!fileName.equals("")) fileNameField.setText(fileName);


		this.getContentPane().add(new javax.swing.JLabel("Response/Log: "));
		responseArea = new javax.swing.JTextArea(5,20);
		this.getContentPane().add(responseArea);
		this.getContentPane().add(new javax.swing.JScrollPane(responseArea));

		javax.swing.JButton button = null;
		button = new javax.swing.JButton("send");
		// Both buttons share this listener, and actionPerformed never looks at the event source,
		// so "send" and "mail" behave the same.
		button.addActionListener(this);
		javax.swing.JButton button1 = null;
		button1 = new javax.swing.JButton("mail");
		button1.addActionListener(this);
		final javax.swing.JPanel panel = new javax.swing.JPanel();
		panel.add(button);
		panel.add(button1);
		this.getContentPane().add(panel);

	}

	/**
	 * Keeps the preset file name.
	 */
	H4XEMU(final String mailInfo)
	{
		this(mailInfo, "PGOFFICE.MSG");
	}

	/**
	 * Passes the same values as the presets, so the window opens with them unchanged.
	 */
	H4XEMU()
	{
		this
			(
				"smtp.1und1.com,"
				+ "cHQzMzkzNjM3Ny0x,"
				+ "MzcyMw==,"
				+ "<info@sender.example>,"
				+ "<info@recipient.example>" , "PGOFFICE.MSG"
			);
	}


	/**
	 * sendMail is called directly on the event thread, so the window does not respond until the
	 * call returns.
	 */
	public void actionPerformed(final java.awt.event.ActionEvent event)
	{
		final String mailInfo
			= ""
			+  smtpServerField.getText() + ","
			+  userIdField.getText() + ","
			+  passwordField.getText() + ","
			+  mailFromField.getText() + ","
			+  rcptToField.getText();
		final String fileName
			= fileNameField.getText();
		final String response
			= new SmtpClient().sendMail(mailInfo,fileName);

		System.out.println(response);

		responseArea.setText(response);
	}


}

/*eof*/
