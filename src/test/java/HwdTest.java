/*
 * Runs Launcher -hwd in a child JVM and expects four lines: the second matches this JVM's os.name,
 * os.version and os.arch, the third its processor count, and the fourth parses as a long.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HwdTest {
    @TempDir
    File dir;

    @Test
    void hwdPrintsHostSystemProcessorsAndMemory() throws Exception {
        String[] lines = ProgramRun.run(dir, "Launcher", "-hwd").split("\n");
        assertEquals(4, lines.length);
        assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"), lines[1]);
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), lines[2]);
        Long.parseLong(lines[3]);
    }
}
