/*
 * Runs Launcher with a source stage and a -put or -zip destination in a temporary folder, then
 * reads back what was written. write and read work on files relative to that folder, and entries
 * lists a zip's entry names in the order the archive stores them, so the tests check both
 * membership and order. Together the tests expect -get to unpack a gzip file and -raw to copy it
 * as-is, a zip's entries to become separate members, and -acc to append to the previous member.
 * They also expect -dir to list a folder sorted by name, a missing file to give empty output, and
 * -std/ to redirect later sources to one scratch file.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sources of Launcher's file pipeline: -get (with gzip and zip unpacking), -raw, -acc, -dir, -std/. */
class SourcesTest {
    @TempDir
    File dir;

    byte[] write(String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates folders such as d for names like d/a.txt; the bytes read back are returned so
        // that tests compare against exactly what is on disk.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        return Files.readAllBytes(file.toPath());
    }

    byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    @Test
    void getUnpacksAGzipFile() throws Exception {
        byte[] text = "gzipped text\n".getBytes("ISO-8859-1");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "in.gz")))) {
            out.write(text);
        }
        ProgramRun.run(dir, "Launcher", "-put:out.txt", "-get:in.gz");
        assertArrayEquals(text, read("out.txt"));
    }

    @Test
    void getSendsAZipFilesEntriesAsMembers() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "in.zip")))) {
            out.putNextEntry(new ZipEntry("one.txt"));
            out.write("first".getBytes());
            out.putNextEntry(new ZipEntry("two.txt"));
            out.write("second".getBytes());
        }
        ProgramRun.run(dir, "Launcher", "-zip:out.zip", "-get:in.zip");
        try (ZipFile zip = new ZipFile(new File(dir, "out.zip"))) {
            assertEquals(List.of("one.txt", "two.txt"), entries(new File(dir, "out.zip")));
            // Reading one entry back checks its contents as well as the names.
            assertEquals("second", new String(zip.getInputStream(zip.getEntry("two.txt")).readAllBytes()));
        }
    }

    @Test
    void rawLeavesAnArchiveUnchanged() throws Exception {
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "in.gz")))) {
            out.write("still packed".getBytes());
        }
        ProgramRun.run(dir, "Launcher", "-put:out.gz", "-raw:in.gz");
        assertArrayEquals(read("in.gz"), read("out.gz"));
    }

    @Test
    void accAddsToTheMemberBeforeIt() throws Exception {
        write("a.txt", "head ");
        write("b.txt", "tail");
        ProgramRun.run(dir, "Launcher", "-zip:out.zip", "-get:a.txt", "-acc:b.txt");
        try (ZipFile zip = new ZipFile(new File(dir, "out.zip"))) {
            // b.txt never becomes an entry of its own; its bytes follow a.txt's inside the same
            // entry.
            assertEquals(List.of("a.txt"), entries(new File(dir, "out.zip")));
            assertEquals("head tail", new String(zip.getInputStream(zip.getEntry("a.txt")).readAllBytes()));
        }
    }

    @Test
    void dirSendsEachFileOrEachMatchingFile() throws Exception {
        write("d/a.txt", "a");
        write("d/B.TXT", "b");
        write("d/c.dat", "c");
        ProgramRun.run(dir, "Launcher", "-zip:all.zip", "-dir:d");
        ProgramRun.run(dir, "Launcher", "-zip:txt.zip", "-dir:d/*.TXT");
        // The expected order puts B.TXT before a.txt, as an ordinal sort does, since uppercase
        // letters precede lowercase ones. The pattern *.TXT also takes a.txt, so matching ignores
        // case.
        assertEquals(List.of("B.TXT", "a.txt", "c.dat"), entries(new File(dir, "all.zip")));
        assertEquals(List.of("B.TXT", "a.txt"), entries(new File(dir, "txt.zip")));
    }

    @Test
    void aMissingInputMakesAnEmptyOutput() throws Exception {
        ProgramRun.run(dir, "Launcher", "-put:out.txt", "-get:missing.txt");
        // The output file must exist with zero length rather than be missing, since readAllBytes
        // would throw on a missing file.
        assertEquals(0, read("out.txt").length);
    }

    @Test
    void stdSendsWhatFollowsToTheDefaultScratchFile() throws Exception {
        byte[] a = write("a.txt", "to the put");
        byte[] b = write("b.txt", "to the default destination");
        ProgramRun.run(dir, "Launcher", "-put:out.txt", "-get:a.txt", "-std/", "-get:b.txt");
        assertArrayEquals(a, read("out.txt"));
        // -std/ switches the sources after it to a scratch file named XXX, then five characters,
        // then .TMP. Exactly one such file must appear and hold b.txt's bytes, while out.txt keeps
        // only a.txt's.
        String[] scratch = dir.list((folder, name) -> name.matches("XXX.{5}\\.TMP"));
        assertEquals(1, scratch.length);
        assertArrayEquals(b, read(scratch[0]));
    }
}
