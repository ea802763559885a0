/*
 * Runs the program's Launcher in a temporary folder with stage tokens followed by a -get of a
 * written input file, then reads back the file named out. Each test checks an encoding by undoing
 * it, with the JDK's Base64 and Inflater or with the local LZW and ASCII85 decoders. The bytes
 * from a plain -put:out run serve as the reference that encoded output must decode back to. The
 * input field is shared within a test: run fills it with a repeated line of text only when the
 * test has not set it first.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encoding stages -a85 -b64 -dfl -lzw -unc, as tokens, prefixes, chains and H$XPUT puts. */
class StagesTest {
    /**
     * JUnit makes a new folder for each test, so in.txt and out never carry over from one test to
     * the next.
     */
    @TempDir
    File dir;

    /**
     * Null at the start of each test, because JUnit makes a new instance for each test method by
     * default; a test that sets it before calling run encodes its own bytes.
     */
    byte[] input;

    /**
     * Puts -get:in.txt after the given tokens, so stages and the -put are always named before the
     * source; in.txt is rewritten from input on every call.
     */
    byte[] run(String... tokens) throws Exception {
        if (input == null) {
            input = "A line of text to encode, with some repetition: encode, encode, encode.\n".repeat(40).getBytes();
        }
        Files.write(new File(dir, "in.txt").toPath(), input);
        List<String> args = new ArrayList<>(List.of(tokens));
        args.add("-get:in.txt");
        ProgramRun.run(dir, "Launcher", args.toArray(new String[0]));
        return Files.readAllBytes(new File(dir, "out").toPath());
    }

    /**
     * A default Inflater expects a zlib header and checksum. A step that yields no bytes while
     * asking for more input means the stream stopped before its end; without this check the loop
     * would spin forever.
     */
    static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && inflater.needsInput()) {
                throw new AssertionError("truncated zlib data");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** LZW decoding as PDF's LZWDecode does it, early change 1 */
    static byte[] lzwDecode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<byte[]> table = new ArrayList<>();
        // Codes are read most significant bit first. bits collects whole bytes and count says how
        // many of its low bits are still unread. For example, with 9-bit codes two bytes make
        // count 16, the code is the top 9 of them, and 7 bits are left over.
        int width = 9, bits = 0, count = 0, pos = 0;
        byte[] previous = null;
        // Relies on the data opening with clear code 256, because only that code fills the table
        // and sets previous; the loop ends only on code 257.
        while (true) {
            while (count < width) {
                bits = bits << 8 | (data[pos++] & 0xff);
                count += 8;
            }
            int code = (bits >> (count - width)) & ((1 << width) - 1);
            count -= width;
            if (code == 257) {
                return out.toByteArray();
            }
            if (code == 256) {
                table.clear();
                // Holds the 256 single bytes plus two entries at 256 and 257, so the first added
                // string gets code 258, as in the encoder.
                for (int i = 0; i < 258; i++) {
                    table.add(new byte[] {(byte) i});
                }
                width = 9;
                previous = null;
                continue;
            }
            byte[] entry;
            // A code one past the end of the table is the one the encoder is adding at that very
            // moment; that entry is previous followed by its own first byte.
            if (code < table.size()) {
                entry = table.get(code);
            } else {
                entry = java.util.Arrays.copyOf(previous, previous.length + 1);
                entry[previous.length] = previous[0];
            }
            out.write(entry, 0, entry.length);
            // Every code after the first one since a clear adds previous plus the first byte of
            // the current entry, so the table stays one entry behind the encoder's.
            if (previous != null) {
                byte[] added = java.util.Arrays.copyOf(previous, previous.length + 1);
                added[previous.length] = entry[0];
                table.add(added);
            }
            previous = entry;
            // Early change 1: the width grows one code before the table fills it. For example,
            // once the table holds 511 entries, size + 1 is 512 and the next code is read with 10
            // bits; the width never exceeds 12.
            width = table.size() + 1 >= 2048 ? 12 : table.size() + 1 >= 1024 ? 11 : table.size() + 1 >= 512 ? 10 : 9;
        }
    }

    @Test
    void b64IsBase64OfTheInput() throws Exception {
        byte[] plain = run("-put:out");
        // The default JDK encoder adds padding and no line breaks, so the stage's output must be
        // one unbroken string to match.
        assertEquals(Base64.getEncoder().encodeToString(plain), new String(run("-put:out", "-b64")));
    }

    @Test
    void dflInflatesBackToTheInput() throws Exception {
        // Because the helper expects the zlib wrapper, a raw deflate stream from -dfl would fail
        // here.
        assertArrayEquals(run("-put:out"), inflate(run("-put:out", "-dfl")));
    }

    @Test
    void lzwDecodesBackThroughEveryCodeWidthAndATableClear() throws Exception {
        // 60000 bytes drawn from 20 letters with a fixed seed fill the table past 511, 1023 and
        // 2047 entries, so the decoder reads codes of every width from 9 to 12 bits.
        byte[] text = new byte[60000];
        Random random = new Random(3);
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ('a' + random.nextInt(20));
        }
        input = text;
        assertArrayEquals(text, lzwDecode(run("-put:out", "-lzw")));
    }

    @Test
    void theStageAfterLzwGetsTheWholeMember() throws Exception {
        // The output is inflated first and LZW-decoded second, so the bytes were LZW-encoded and
        // then deflated, and the deflate stage must have received the complete LZW output.
        assertArrayEquals(run("-put:out"), lzwDecode(inflate(run("-put:out", "-dfl", "-lzw"))));
    }

    @Test
    void uncInflatesDeflatedDataAndPassesPlainBytes() throws Exception {
        byte[] plain = run("-put:out");
        // With -dfl added, -unc still gives the plain bytes; on its own it leaves the plain text
        // as it is.
        assertArrayEquals(plain, run("-put:out", "-unc", "-dfl"));
        assertArrayEquals(plain, run("-put:out", "-unc"));
        input = "x^2 + y^2 = r^2".getBytes(); // starts like a zlib header
        assertArrayEquals(input, run("-put:out", "-unc"));
    }

    @Test
    void a85DecodesBackToTheInputWithAShortLastGroup() throws Exception {
        // The second text is the first plus seven zero bytes. Its groups are 'elev', 'en c', 'har'
        // with one zero, four zeros, and a last group of two zeros, so it yields a z group and a
        // short last group.
        for (String text : new String[] {"eleven char", "eleven char\0\0\0\0\0\0\0"}) {
            input = text.getBytes();
            // In ASCII85, z stands for four zero bytes, so it is expanded to five '!' characters,
            // each worth digit 0, before the groups of five are decoded.
            String code = new String(run("-put:out", "-a85")).replace("z", "!!!!!");
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            for (int i = 0; i < code.length(); i += 5) {
                // a last group of n + 1 characters is padded with 'u' and gives n octets
                int n = Math.min(5, code.length() - i) - 1;
                long value = 0;
                for (int j = 0; j < 5; j++) {
                    // Each group is read as a base-85 number, with each character minus 33 giving
                    // one digit.
                    value = value * 85 + ((i + j < code.length() ? code.charAt(i + j) : 'u') - 33);
                }
                // Writes the n high-order bytes of the 32-bit value. For "eleven char", the last
                // group holds 3 bytes as 4 characters, so n is 3 and j runs 3, 2, 1.
                for (int j = 3; j >= 4 - n; j--) {
                    decoded.write((int) (value >> (8 * j)));
                }
            }
            assertArrayEquals(input, decoded.toByteArray());
        }
    }

    @Test
    void aPrefixChainsStagesInTheOrderWritten() throws Exception {
        byte[] plain = run("-put:out");
        // Base64 is decoded before the inflate, so in -b64/-dfl the deflated bytes are what Base64
        // encodes.
        assertArrayEquals(plain, inflate(Base64.getDecoder().decode(run("-put:out", "-b64/-dfl"))));
    }

    @Test
    void putWithAPrefixSendsTheFileThroughItsStage() throws Exception {
        byte[] plain = run("-put:out");
        // Here the prefix sits on the put target itself, and the file's bytes must still come out
        // as Base64.
        assertEquals(Base64.getEncoder().encodeToString(plain), new String(run("-put:-b64/out")));
        // No file named XXX plus five characters and .TMP may be left in the folder after the run.
        assertEquals(0, dir.list((folder, name) -> name.matches("XXX.{5}\\.TMP")).length);
    }
}
