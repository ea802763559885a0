import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Launcher's -ftp/URL and -put:-ftp:URL against an Apache FtpServer on loopback. */
class FtpTest {
    @TempDir
    File dir;

    @TempDir
    File home;

    @Test
    void ftpStoresTheFileByteForByteAlsoThroughAPut() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            new File(home, "dir").mkdir();
            byte[] data = new byte[20000];
            new Random(5).nextBytes(data);
            data[0] = 'x';
            Files.write(new File(dir, "in.bin").toPath(), data);
            String url = "user:secret@localhost:" + port + "/dir/";
            ProgramRun.run(dir, "Launcher", "-ftp/ftp://" + url + "one.bin", "-get:in.bin");
            ProgramRun.run(dir, "Launcher", "-put:-ftp:" + url + "two.bin", "-get:in.bin");
            assertArrayEquals(data, Files.readAllBytes(new File(home, "dir/one.bin").toPath()));
            assertArrayEquals(data, Files.readAllBytes(new File(home, "dir/two.bin").toPath()));
        } finally {
            server.stop();
        }
    }
}
