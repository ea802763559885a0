import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The outgoing XML and SOAP clients -tcp:, -seat: and -vwa: against a JDK HTTP server on loopback. */
class ClientsTest {
    @TempDir
    File dir;

    HttpServer server;
    List<String> received = new CopyOnWriteArrayList<>();

    static void reply(HttpExchange exchange, String text, boolean close) throws java.io.IOException {
        byte[] bytes = text.getBytes("UTF-8");
        if (close) {
            exchange.getResponseHeaders().add("Connection", "close");
        }
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            received.add(exchange.getRequestHeaders().getFirst("SOAPAction") + "|" + body);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/tcp")) {
                reply(exchange, "<html>got " + body.length() + " chars</html>", true);
            } else if (path.equals("/seat")) {
                String answer = body.contains("<loginRequest") ? "<sessionID>S-" + received.size() + "</sessionID>" : "done " + received.size();
                reply(exchange, "<?xml version='1.0'?><soapenv:Envelope><soapenv:Body><answer>" + answer
                        + "</answer></soapenv:Body></soapenv:Envelope>", false);
            } else {
                reply(exchange, "<MESSAGE>ack " + received.size() + "</MESSAGE>", false);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    String run(String client, String request) throws Exception {
        Files.write(new File(dir, "request.xml").toPath(), request.getBytes("ISO-8859-1"));
        ProgramRun.run(dir, "Launcher", "-put:out.txt", client, "-get:request.xml");
        return new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "UTF-8");
    }

    @Test
    void tcpPostsTheXmlAndKeepsTheReply() throws Exception {
        String out = run("-tcp:" + url("/tcp"), "<order>\n  <item>1</item>\n</order>\n");
        assertEquals(List.of("\"\"|<order>  <item>1</item></order>"), received);
        assertTrue(out.startsWith("HTTP/1.1 200 OK"), out);
        assertTrue(out.endsWith("<html>got 31 chars</html>"), out);
    }

    @Test
    void tcpReadsASoapReplyOnAKeptAliveConnectionToItsEnd() throws Exception {
        long start = System.nanoTime();
        String out = run("-tcp:" + url("/seat"), "<aRequest/>");
        assertTrue(System.nanoTime() - start < 10_000_000_000L, "waited for the server to drop the connection");
        assertTrue(out.endsWith("<answer>done 1</answer></soapenv:Body></soapenv:Envelope>"), out);
    }

    @Test
    void seatSendsEachRequestInTheEnvelopeWithTheSessionOfTheFirstReply() throws Exception {
        String out = run("-seat:-d2037/" + url("/seat"),
                "<loginRequest><user>u</user></loginRequest>\n<orderRequest><item>1</item></orderRequest>\n");
        assertEquals(2, received.size());
        String host = "https://localhost/seat";
        assertEquals("\"\"|<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"" + host + "\"><soapenv:Header/><soapenv:Body><orderRequest xmlns:mob=\"" + host + "\">"
                + "<sessionID>S-1</sessionID><item>1</item></orderRequest></soapenv:Body></soapenv:Envelope>", received.get(1));
        assertTrue(out.contains("<sessionID>S-1</sessionID>") && out.contains("done 2"), out);

        received.clear();
        run("-seat:-d2038/" + url("/seat"), "<orderRequest><item>2</item></orderRequest>");
        assertTrue(received.get(0).contains(" xmlns:bes=\"" + host + "/Bestellung\""), received.get(0));
        assertTrue(received.get(0).contains("<orderRequest><item>2</item></orderRequest>"), received.get(0));
    }

    @Test
    void vwaPostsEachMessageAndKeepsTheReplies() throws Exception {
        String out = run("-vwa:-xml/" + url("/vwa"),
                "<MESSAGE DTD=\"XMLMSG\" VERSION=\"1.4.1\">one</MESSAGE>\n<MESSAGE DTD=\"XMLMSG\" VERSION=\"1.4.1\">two</MESSAGE>\n");
        assertEquals(List.of("\"\"|<MESSAGE DTD=\"XMLMSG\" VERSION=\"1.4.1\">one</MESSAGE>",
                "\"\"|<MESSAGE DTD=\"XMLMSG\" VERSION=\"1.4.1\">two</MESSAGE>"), received);
        assertTrue(out.contains("<MESSAGE>ack 1</MESSAGE>") && out.endsWith("<MESSAGE>ack 2</MESSAGE>"), out);
    }

    @Test
    void latin1InputArrivesAsUtf8AndTheNextRequestOnTheConnectionStaysIntact() throws Exception {
        run("-tcp:" + url("/tcp"), "<a>M\u00fcller</a>");
        run("-seat:-d2037/" + url("/seat"), "<aRequest>M\u00fcller</aRequest>\n<bRequest>Gr\u00f6\u00dfe</bRequest>\n");
        run("-vwa:-xml/" + url("/vwa"), "<MESSAGE>M\u00fcller</MESSAGE>\n<MESSAGE>Gr\u00f6\u00dfe</MESSAGE>\n");
        // the server reads Content-Length bytes: a body cut short or run on into the next request shows here
        assertEquals(5, received.size(), received.toString());
        assertEquals("\"\"|<a>M\u00fcller</a>", received.get(0));
        assertTrue(received.get(1).endsWith(">M\u00fcller</aRequest></soapenv:Body></soapenv:Envelope>"), received.get(1));
        assertTrue(received.get(2).endsWith(">Gr\u00f6\u00dfe</bRequest></soapenv:Body></soapenv:Envelope>"), received.get(2));
        assertEquals(List.of("\"\"|<MESSAGE>M\u00fcller</MESSAGE>", "\"\"|<MESSAGE>Gr\u00f6\u00dfe</MESSAGE>"), received.subList(3, 5));
    }

    @Test
    void withNoServerEachClientSaysWhyAndEnds() throws Exception {
        int port = HttpServerTest.freePort();
        Files.write(new File(dir, "request.xml").toPath(), "<MESSAGE>m</MESSAGE><aRequest>r</aRequest>".getBytes());
        for (String client : new String[] {"-tcp:", "-seat:-d2037/", "-vwa:-xml/"}) {
            String output = ProgramRun.run(dir, "Launcher", "-put:out.txt", client + "http://localhost:" + port + "/x", "-get:request.xml");
            assertTrue(output.contains("java.net.ConnectException") && !output.contains("NullPointerException"), client + output);
            assertTrue(new File(dir, "out.txt").delete(), client + " made no out.txt");
        }
    }
}
