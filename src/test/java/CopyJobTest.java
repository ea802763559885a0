import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyJobTest {
    @TempDir
    File dir;

    @Test
    void putGetCopiesTheFileByteForByteAndLeavesNoScratchFile() throws Exception {
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        data[0] = 'x';
        Files.write(new File(dir, "in.bin").toPath(), data);

        ProgramRun.run(dir, "Launcher", "-put:out.bin", "-get:in.bin");

        assertArrayEquals(data, Files.readAllBytes(new File(dir, "out.bin").toPath()));
        assertEquals(0, dir.list((folder, name) -> name.matches("XXX.{5}\\.TMP")).length);
    }
}
