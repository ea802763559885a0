import java.net.InetAddress;

/** Prints this machine's host name, operating system, processor count and maximum memory. */
final class HwdCommand {

	static final void main(String[] args) {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			host = "localhost";
		}
		System.out.println(host);
		System.out.println(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		System.out.println(Runtime.getRuntime().availableProcessors());
		System.out.println(Runtime.getRuntime().maxMemory());
	}
}
