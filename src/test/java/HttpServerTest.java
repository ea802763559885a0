import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plain HTTP server started by Launcher -http:PORT: GET, form commands (H$XMPG) and exchange POSTs. */
class HttpServerTest {
    @TempDir
    static File dir;

    static int port;
    static Process server;

    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** starts Launcher with the tokens and waits until PORT accepts connections */
    static Process startServer(File folder, int port, String... tokens) throws Exception {
        return awaitPort(ProgramRun.start(folder, "Launcher", tokens), port);
    }

    static Process awaitPort(Process process, int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return process;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        process.destroyForcibly();
        throw new AssertionError("server did not start");
    }

    static String send(Socket socket, String request) throws Exception {
        socket.setSoTimeout(30000);
        socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
        socket.getOutputStream().flush();
        InputStream in = socket.getInputStream();
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    /** the whole reply to a raw request */
    static String request(String request) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            return send(socket, request);
        }
    }

    static String get(String path) throws Exception {
        return request("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
    }

    static String post(String path, String type, String body) throws Exception {
        byte[] bytes = body.getBytes("ISO-8859-1");
        return request("POST " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\n\r\n" + body);
    }

    static final String[] names = {"Q$", "Q0", "Q1", "Q2", "Q3", "Q4", "Q5", "Q6"};

    /** posts Q$, Q0 … Q6 as a browser posts the form */
    static String form(String... values) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            body.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(i < values.length ? values[i] : "", "UTF-8")).append('&');
        }
        return post("/", "application/x-www-form-urlencoded", body + "QQ=");
    }

    /** posts Q$, Q0 … Q6 in the text/plain line form */
    static String lines(String... values) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            body.append(names[i]).append('=').append(i < values.length ? values[i] : "").append("\r\n");
        }
        return post("/", "text/plain", body + "QQ=\r\n");
    }

    /** the script's answers, as "(code,'text')" strings joined */
    static String answers(String reply) {
        Matcher m = Pattern.compile("parent\\.PGOFFIOX(\\(.*?\\));").matcher(reply);
        StringBuilder all = new StringBuilder();
        while (m.find()) {
            all.append(m.group(1));
        }
        return all.toString();
    }

    static String body(String reply) {
        return reply.substring(reply.lastIndexOf("\r\n\r\n") + 4);
    }

    static void write(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @BeforeAll
    static void start() throws Exception {
        write("PGOBRIXX.HTM", "<html>home</html>".getBytes());
        write("U0/F.TXT", "in U0".getBytes());
        write("ALICE/F.TXT", "in Alice's folder".getBytes());
        byte[] record = new byte[256];
        java.util.Arrays.fill(record, (byte) ' ');
        System.arraycopy("ALICE".getBytes(), 0, record, 16, 5);
        System.arraycopy("./ALICE/".getBytes(), 0, record, 128, 8);
        write("PGOBRIXX.NEC", record);
        port = freePort();
        server = startServer(dir, port, "-http:" + port);
    }

    @AfterAll
    static void stop() {
        server.destroyForcibly();
    }

    @Test
    void getServesFilesAndTheHomePageAsHtmlAndAnswers404ForAMissingFile() throws Exception {
        for (String path : new String[] {"/PGOBRIXX.HTM", "/"}) {
            String reply = get(path);
            assertTrue(reply.contains("HTTP/1.1 200 OK\r\n"), reply);
            assertTrue(reply.contains("Content-Type: text/html\r\n"), reply);
            assertEquals("<html>home</html>", body(reply));
        }
        assertEquals("<html>home</html>", body(get("/PGOBRIXX.HTM?x=1")));
        assertTrue(get("/MISSING.TXT").contains("HTTP/1.1 404 Not Found\r\n"));
    }

    @Test
    void aDeflatedJsModuleComesBackInflatedAndAPlainOneUnchanged() throws Exception {
        byte[] module = "function f() { return 1; }\n".repeat(20).getBytes();
        Deflater deflater = new Deflater();
        deflater.setInput(module);
        deflater.finish();
        byte[] packed = new byte[2000];
        write("PACKED.JS", java.util.Arrays.copyOf(packed, deflater.deflate(packed)));
        write("PLAIN.JS", "var plain = 1;\n".getBytes());
        assertEquals(new String(module), body(get("/PACKED.JS?v=3")));
        assertEquals("var plain = 1;\n", body(get("/PLAIN.JS")));
        write("ZLIBLIKE.JS", "x = 5;\n".getBytes());
        assertEquals("x = 5;\n", body(get("/ZLIBLIKE.JS")));
    }

    @Test
    void anHtabPathGivesTheTabSeparatedLinesAsAnHtmlTable() throws Exception {
        write("T.TXT", "name\tvalue\na<b\t2\n".getBytes());
        String reply = get("/htab:///T.TXT");
        assertTrue(reply.contains("Content-Type: text/html\r\n"), reply);
        assertEquals("<table>\n<tr><td>name</td><td>value</td></tr>\n<tr><td>a&lt;b</td><td>2</td></tr>\n</table>\n", body(reply));
    }

    static String openSession(String user) throws Exception {
        Matcher key = Pattern.compile("\\(\\([0-9A-Z]+\\)\\)").matcher(answers(form(user, "B")));
        assertTrue(key.find());
        return key.group();
    }

    @Test
    void aSessionPathServesFromTheSessionsFolderOrFromU0() throws Exception {
        String key = openSession("ALICE");
        assertEquals("in Alice's folder", body(get("//U0" + key + "/F.TXT")));
        assertEquals("in U0", body(get("//U0((NOSUCHKEY))/F.TXT")));
    }

    @Test
    void formCommandsOpenKeepPostAndDropSessionEntries() throws Exception {
        String key = openSession("BOB");
        assertEquals("(0,'\\x09\\x09\\x09\\x09\\x09')", answers(form(key, "C")));
        assertEquals("(000,'')", answers(form(key, "E", "./U0/ORDER", "", "", "4711")));
        assertEquals("(-11,'DOM')", answers(lines(key, "E", "./U0/ORDER", "", "", "4711")));
        assertEquals("(000,'')", answers(form(key, "D", "./U0/ORDER", "", "", "4711")));
        assertEquals("(000,'')", answers(lines(key, "E", "./U0/ORDER", "", "", "4711")));
        assertEquals("(-12,'WHO')", answers(form("((NOSUCHKEY))", "E", "./U0/ORDER", "", "", "1")));
    }

    @Test
    void theFileServiceWorksOnTheSessionsFolder() throws Exception {
        String key = openSession("ALICE");
        assertEquals("(000,'OK')", answers(form(key, "F", "./U0/NEW/A$1.TXT", "", "I", "", "", "one ")));
        assertEquals("(000,'OK')", answers(form(key, "F", "./U0/NEW/A$1.TXT", "", "A", "", "", "two")));
        assertEquals("one two", new String(read("ALICE/NEW/A$1.TXT")));
        assertEquals("(000,'OK')", answers(form(key, "F", "./U0/NEW/A$1.TXT", "", "M", "./U0/NEW/A$2.TXT")));
        assertEquals("(000,'\tA$2.TXT')", answers(form(key, "F", "./U0/NEW/A$2.TXT", "", "V")));
        assertEquals("(000,'\\x6F\\x6E\\x65\\x20\\x74\\x77\\x6F')", answers(form(key, "F", "./U0/NEW/A$2.TXT", "", "L")));
        assertTrue(answers(form(key, "F", "", "", "O")).matches("\\(000,'.*XXX.{5}\\.TMP'\\)"));
        assertEquals("(000,'OK')", answers(form(key, "F", "./U0/NEW/A$2.TXT", "", "E")));
        assertFalse(new File(dir, "ALICE/NEW/A$2.TXT").exists());
    }

    @Test
    void gReadsBytesAtAnOffset() throws Exception {
        write("U0/G.TXT", "0123456789".getBytes());
        assertEquals("(4,'2345')(0,'')", answers(lines("", "G", "./U0/G.TXT", "", "%00%00%00%02%00%00%00%04")));
    }

    @Test
    void oRunsALauncherPipelineOnTheServer() throws Exception {
        String reply = form("", "O", "", "", "", "", "", "-put:U0/COPY.TXT\t-b64\t-get:U0/F.TXT");
        assertEquals("(0)", answers(reply));
        assertEquals("aW4gVTA=", new String(read("U0/COPY.TXT")));
    }

    static byte[] recordFile(String... names) throws Exception {
        byte[] file = new byte[256 + names.length * 16];
        file[1] = (byte) 0x90;
        file[47] = 16;
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes();
            System.arraycopy(name, 0, file, 256 + 16 * i, name.length);
        }
        write("U0/REC.DAT", file);
        return file;
    }

    /** the query program: field at offset 0, five bytes equal to BRAVO */
    static final String BRAVO = "%01%00%00%00%80%00%00%05BRAVO";

    @Test
    void sFindsTheRecordsTheQueryProgramMatches() throws Exception {
        recordFile("ALPHA", "BRAVO", "CHARLIE");
        assertEquals("(4,'BRAVO\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00')(0,'')",
                answers(lines("", "S", "./U0/REC.DAT", "", BRAVO)));
        // a field past the end of the records: the client still gets a status
        assertEquals("(-12,'')", answers(lines("", "S", "./U0/REC.DAT", "", "%01%00%FF%FF%80%00%00%05BRAVO")));
        // byte 0 matches R and byte 1 matches L, or byte 1 matches H: each pattern condition keeps its own pattern
        recordFile("XH", "RX", "RL");
        String zeros = "\\x00".repeat(14);
        assertEquals("(4,'XH" + zeros + "')(4,'RL" + zeros + "')(0,'')", answers(lines("", "S", "./U0/REC.DAT", "",
                "%01%00%00%00%F0%00%00%01R%A0%00%00%01%F0%00%00%01L%C0%00%00%01%F0%00%00%01H")));
    }

    @Test
    void wPatchesTheMatchingRecordsAndCountsThem() throws Exception {
        byte[] file = recordFile("ALPHA", "BRAVO", "CHARLIE");
        String reply = lines("", "W", "./U0/REC.DAT", "", BRAVO, "", "%00%00%00%0A%20%00%00%03XYZ");
        assertEquals("(0,'\\x09\\x09\\x09\\x09\\x09\\x091\\x09\\x09\\x09')", answers(reply));
        System.arraycopy("XYZ".getBytes(), 0, file, 256 + 16 + 10, 3);
        assertArrayEquals(file, read("U0/REC.DAT"));

        // 100-byte records over more than the 128 KiB read at once: one starts before that boundary and ends past it
        byte[] big = new byte[256 + 100 * 1400];
        big[1] = (byte) 0x90;
        big[47] = 100;
        int record = 256 + 100 * 1308;
        System.arraycopy("BRAVO".getBytes(), 0, big, record, 5);
        System.arraycopy("TAIL".getBytes(), 0, big, record + 50, 4);
        write("U0/BIG.DAT", big);
        reply = lines("", "W", "./U0/BIG.DAT", "", BRAVO, "", "%00%00%00%0A%20%00%00%03XYZ");
        assertEquals("(0,'\\x09\\x09\\x09\\x09\\x09\\x091\\x09\\x09\\x09')", answers(reply));
        System.arraycopy("XYZ".getBytes(), 0, big, record + 10, 3);
        assertArrayEquals(big, read("U0/BIG.DAT"));
    }

    /** plays the PGX peer: answers each Q$ request file of the folder with an R$ reply file */
    static Thread peer(File folder) {
        Thread peer = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    for (File request : folder.listFiles((d, n) -> n.matches("Q\\$\\w{6}\\.PGO"))) {
                        File reply = new File(folder, "R" + request.getName().substring(1));
                        if (!reply.exists()) {
                            byte[] question = Files.readAllBytes(request.toPath());
                            Files.write(new File(folder, "R$reply.tmp").toPath(), ("REPLY " + new String(question, "ISO-8859-1")).getBytes("ISO-8859-1"));
                            new File(folder, "R$reply.tmp").renameTo(reply);
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (Exception stopped) {
            }
        });
        peer.start();
        return peer;
    }

    @Test
    void exchangePostsWriteTheirRequestAndAnswerWithThePeersReply() throws Exception {
        new File(dir, "EX").mkdir();
        Thread u0 = peer(new File(dir, "U0"));
        Thread ex = peer(new File(dir, "EX"));
        try {
            String bmw = "<dms xmlns:bmw=\"http://www.bmw.com/SRP\">order</dms>";
            String snapOn = "<x xmlns=\"http://snaponbusinesssolutions.com/\">parts</x>";
            String xmlmsg = "<MESSAGE DTD=\"XMLMSG\" VERSION=\"1.4.1\">stock</MESSAGE>";
            assertTrue(body(post("/EX/", "text/xml", bmw)).matches("(?s)REPLY PG\\('\\.{6}H2DE00R\\$WB1.*POST /EX/ .*" + Pattern.quote(bmw) + ".*"));
            assertTrue(body(post("/", "text/xml", snapOn)).matches("(?s)REPLY PG.*R\\$SNO.*" + Pattern.quote(snapOn) + ".*"));
            assertTrue(body(post("/", "text/xml", xmlmsg)).matches("(?s)REPLY PG.*R\\$WV1.*" + Pattern.quote(xmlmsg) + ".*"));
            assertTrue(body(request("$H MSI request\r\nline\r\nQUIT\r\n")).matches("(?s)REPLY PG.*R\\$SZM.*line\nQUIT.*"));
            assertEquals(0, new File(dir, "EX").list((d, n) -> n.matches("[QR]\\$\\w{6}\\.PGO")).length);
        } finally {
            u0.interrupt();
            ex.interrupt();
        }
    }

    @Test
    void anExchangeNoPeerAnswersGetsOne404() throws Exception {
        new File(dir, "NOPEER").mkdir();
        String reply = post("/NOPEER/", "text/xml", "<dms xmlns:bmw=\"http://www.bmw.com/SRP\">order</dms>");
        assertEquals(1, reply.split("HTTP/1.1 404 Not Found", -1).length - 1, reply);
    }
}
