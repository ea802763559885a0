/*
 * Starts a program in a child JVM with its marker file present and checks how long it keeps
 * running. The first test does this twice, once through Launcher and once through SessionApplet,
 * creating the marker afresh each round because the previous round deleted it. The second test
 * leaves the marker in place and ends the program by creating PGOBRIXX.NEW instead.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-on -w:NAME and -sv$:NAME: the program runs while its PGOnnn.BAT marker exists (NAME 11 gives PGO017.BAT). */
class SignOnTest {
    @TempDir
    File dir;

    @Test
    void theProgramEndsSoonAfterItsMarkerIsGone() throws Exception {
        File marker = new File(dir, "PGO017.BAT");
        // through Launcher, and the service started alone
        for (String[] start : new String[][] {{"Launcher", "-w:11"}, {"SessionApplet", "-sv$:11"}}) {
            assertTrue(marker.createNewFile());
            Process program = ProgramRun.start(dir, start[0], start[1]);
            try {
                // Still running after three seconds counts as staying up; once the marker is
                // deleted, the program must end within five.
                assertTrue(!program.waitFor(3, TimeUnit.SECONDS), start[0] + " ended while its marker exists");
                assertTrue(marker.delete());
                assertTrue(program.waitFor(5, TimeUnit.SECONDS), start[0] + " still running without its marker");
            } finally {
                program.destroyForcibly();
            }
        }
    }

    @Test
    void withNoSessionAPgobrixxNewFileEndsIt() throws Exception {
        assertTrue(new File(dir, "PGO017.BAT").createNewFile());
        Process program = ProgramRun.start(dir, "Launcher", "-sv$:11");
        try {
            assertTrue(!program.waitFor(1, TimeUnit.SECONDS), "ended too soon");
            assertTrue(new File(dir, "PGOBRIXX.NEW").createNewFile());
            assertTrue(program.waitFor(5, TimeUnit.SECONDS), "still running beside PGOBRIXX.NEW");
        } finally {
            program.destroyForcibly();
        }
    }
}
