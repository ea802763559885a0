import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher -https:PORT with the keystore PGOBRIXX.KSX: only the TLS server listens on that port. */
class HttpsServerTest {
    @TempDir
    File dir;

    @Test
    void aClientThatTrustsTheKeyGetsTheFileAndPlainHttpGetsNoReply() throws Exception {
        Files.write(new File(dir, "PGOBRIXX.HTM").toPath(), "<html>secure</html>".getBytes());
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "30", "-storetype", "JKS", "-keystore", "PGOBRIXX.KSX",
                "-storepass", "KEYSTORE_PASSWORD", "-keypass", "KEYSTORE_PASSWORD")
                .directory(dir).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int port = HttpServerTest.freePort();
        Process server = HttpServerTest.startServer(dir, port, "-https:" + port);
        try {
            KeyStore keys = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(new File(dir, "PGOBRIXX.KSX"))) {
                keys.load(in, "KEYSTORE_PASSWORD".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            String reply;
            try (Socket socket = tls.getSocketFactory().createSocket("localhost", port)) {
                reply = HttpServerTest.send(socket, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
            }
            assertTrue(reply.contains("HTTP/1.1 200 OK\r\n"), reply);
            assertEquals("<html>secure</html>", HttpServerTest.body(reply));
            String plain;
            try (Socket socket = new Socket("localhost", port)) {
                socket.setSoTimeout(5000);
                plain = HttpServerTest.send(socket, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
            } catch (Exception refused) {
                plain = "";
            }
            assertFalse(plain.contains("HTTP/1.1"), plain);
        } finally {
            server.destroyForcibly();
        }
    }
}
