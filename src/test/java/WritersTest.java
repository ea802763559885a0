/*
 * Runs Launcher with a writer token ahead of -get sources, in a temporary folder, and reads the
 * result back with the JDK's GZIP and ZIP readers to check that the bytes come through unchanged.
 * The zip test also compares the entry names as a List, so their order counts as well as their
 * names.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The writers -gzip:OUT and -zip:OUT. */
class WritersTest {
    @TempDir
    File dir;

    @Test
    void gzipWritesWhatGunzipsToTheInput() throws Exception {
        byte[] text = "text to gzip, text to gzip\n".repeat(50).getBytes();
        Files.write(new File(dir, "in.txt").toPath(), text);
        // The writer token names the output file and the -get token supplies the input.
        ProgramRun.run(dir, "Launcher", "-gzip:out.gz", "-get:in.txt");
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "out.gz")))) {
            assertArrayEquals(text, in.readAllBytes());
        }
    }

    @Test
    void zipHoldsAnEntryForEachFileUnderItsLeafName() throws Exception {
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/one.txt").toPath(), "first file".getBytes());
        Files.write(new File(dir, "two.bin").toPath(), new byte[] {0, 1, 2, (byte) 0xff});
        ProgramRun.run(dir, "Launcher", "-zip:out.zip", "-get:sub/one.txt", "-get:two.bin");
        try (ZipFile zip = new ZipFile(new File(dir, "out.zip"))) {
            // sub/one.txt must be stored as one.txt, with the folder part of its path dropped, and
            // the entries follow the order of the -get tokens.
            assertEquals(List.of("one.txt", "two.bin"), SourcesTest.entries(new File(dir, "out.zip")));
            assertEquals("first file", new String(zip.getInputStream(zip.getEntry("one.txt")).readAllBytes()));
            // Bytes 0 and 0xff check that binary content passes through unaltered.
            assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, zip.getInputStream(zip.getEntry("two.bin")).readAllBytes());
        }
    }
}
