/*
 * Plays one audio file, named by the first command-line argument, through a default output line.
 * The source format only supplies the sample rate and channel count, and a line is requested for
 * the converted format rather than the source one. Any exception, including a missing argument or
 * an unsupported conversion or line, is printed, and the converted stream is closed on the way
 * out.
 */
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class H$XMP3 {

    // Plays the audio file named by the first argument. The file is
    // decoded to 16-bit signed PCM and the bytes from the
    // AudioInputStream are written to a SourceDataLine.
    public static void main(String[] args) {
        AudioInputStream audioInputStream = null;
        try {
            AudioInputStream in= AudioSystem.getAudioInputStream(new File(args[0]));
            AudioFormat baseFormat = in.getFormat();
            // Frame size is channels times 2 bytes because each sample is 16 bits, so a stereo
            // 44100 Hz file gives 4-byte frames at 44100 frames per second; false selects
            // little-endian byte order.
            AudioFormat decodedFormat = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                baseFormat.getSampleRate(),
                16,
                baseFormat.getChannels(),
                baseFormat.getChannels() * 2,
                baseFormat.getSampleRate(),
                false);
            audioInputStream = AudioSystem.getAudioInputStream(decodedFormat, in);

            // Play it...
            SourceDataLine line = null;
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, decodedFormat);

            line = (SourceDataLine) AudioSystem.getLine(info);

            if (line != null) {
                line.open(decodedFormat);
                byte[] data = new byte[4096];
                // Start
                line.start();

                int nBytesRead;
                // A short read writes only nBytesRead bytes; -1 marks the end of the stream.
                while ((nBytesRead = audioInputStream.read(data, 0, data.length)) != -1) {
                    line.write(data, 0, nBytesRead);
                }

                // Stop
                line.drain();
                line.stop();
                line.close();
                audioInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
          if( audioInputStream != null ) {
		    try { audioInputStream.close(); } catch(IOException ign){}
		  }
		}
    }
}
