/*
 * One stage of a chain: bytes arrive through data, control arguments through meta.
 */
import java.io.IOException;

interface DataSink {

	public void data(int b) throws IOException;
	
	public String meta(String[] s);

}
