import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** H$XMP3 plays through the machine's default sound device (PulseAudio's null sink here). */
class AudioTest {
    @TempDir
    File dir;

    /** plays the two-second file and returns what it printed, after checking it took most of that time */
    static String play(File dir, String file) throws Exception {
        long start = System.nanoTime();
        String output = ProgramRun.run(dir, "H$XMP3", file);
        assertTrue(System.nanoTime() - start > 1_500_000_000L, "the line was not drained: " + output);
        return output;
    }

    @Test
    void aWavAndAnMp3FilePlayForTheirLength() throws Exception {
        float rate = 8000;
        byte[] samples = new byte[(int) rate * 2 * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(rate, 16, 1, true, false),
                samples.length / 2), AudioFileFormat.Type.WAVE, new File(dir, "tone.wav"));
        assertFalse(play(dir, "tone.wav").contains("Exception"));
        // tone.mp3: the same two-second tone, MPEG layer 3
        assertFalse(play(dir, new File("src/test/resources/tone.mp3").getAbsolutePath()).contains("Exception"));
    }

    @Test
    void aMissingFilePrintsItsErrorAndEnds() throws Exception {
        assertTrue(ProgramRun.run(dir, "H$XMP3", "missing.wav").contains("java.io.FileNotFoundException: missing.wav"));
    }
}
