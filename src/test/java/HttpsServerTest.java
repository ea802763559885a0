/*
 * Checks that Launcher serves PGOBRIXX.HTM over TLS, using a keystore the test makes with the
 * JDK's keytool. keystore writes the page and the keystore into the temporary folder and must run
 * before the server starts. secureGet then loads that same keystore as the client's trust store,
 * so the server's self-signed key is accepted. One test gives an explicit port and expects only
 * TLS there. The other leaves both ports empty, passes the password through the environment, and
 * expects HTTPS on 5048 and plain HTTP on 5047 to serve the same page.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher -https:PORT with the keystore PGOBRIXX.KSX: only the TLS server listens on that port. */
class HttpsServerTest {
    @TempDir
    File dir;

    /** makes PGOBRIXX.KSX with this password, as the README says, and PGOBRIXX.HTM */
    void keystore(String password) throws Exception {
        Files.write(new File(dir, "PGOBRIXX.HTM").toPath(), "<html>secure</html>".getBytes());
        // keytool comes from the running JDK and runs in the temporary folder, so the relative
        // keystore name lands beside PGOBRIXX.HTM; inheritIO lets its messages show in the test
        // output.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "30", "-storetype", "JKS", "-keystore", "PGOBRIXX.KSX",
                "-storepass", password, "-keypass", password)
                .directory(dir).inheritIO().start();
        // A non-zero exit means no keystore was made, so the test stops here instead of failing
        // later at the server.
        assertEquals(0, keytool.waitFor());
    }

    /** GET / from a client that trusts the key */
    String secureGet(int port, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(dir, "PGOBRIXX.KSX"))) {
            keys.load(in, password.toCharArray());
        }
        // Initialising the trust manager from the server's own keystore makes its self-signed
        // certificate the one the client trusts.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers means the client presents no certificate of its own; a null random
        // source selects the default.
        tls.init(null, trust.getTrustManagers(), null);
        try (Socket socket = tls.getSocketFactory().createSocket("localhost", port)) {
            return HttpServerTest.send(socket, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
        }
    }

    @Test
    void aClientThatTrustsTheKeyGetsTheFileAndPlainHttpGetsNoReply() throws Exception {
        keystore("KEYSTORE_PASSWORD");
        int port = HttpServerTest.freePort();
        Process server = HttpServerTest.startServer(dir, port, "-https:" + port);
        try {
            String reply = secureGet(port, "KEYSTORE_PASSWORD");
            assertTrue(reply.contains("HTTP/1.1 200 OK\r\n"), reply);
            assertEquals("<html>secure</html>", HttpServerTest.body(reply));
            String plain;
            try (Socket socket = new Socket("localhost", port)) {
                // The timeout keeps the test from hanging if the TLS server waits for a handshake
                // that plain text never completes; a refused or reset connection is caught below
                // and counts as an empty reply.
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

    @Test
    void withoutPortsBothServersStartOnTheirOwnAndTheKeystorePasswordIsASetting() throws Exception {
        keystore("another password");
        // The password reaches the program only through this environment variable, and it differs
        // from the one used in the first test.
        Process server = HttpServerTest.awaitPort(ProgramRun.start(Map.of("PGOBRIXX_KSX_PASSWORD", "another password"),
                dir, "Launcher", "-http:", "-https:"), 5048);
        try {
            assertEquals("<html>secure</html>", HttpServerTest.body(secureGet(5048, "another password")));
            String plain;
            try (Socket socket = new Socket("localhost", 5047)) {
                plain = HttpServerTest.send(socket, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
            }
            assertEquals("<html>secure</html>", HttpServerTest.body(plain));
        } finally {
            server.destroyForcibly();
        }
    }
}
