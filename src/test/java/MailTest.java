/*
 * Exercises sending a text file by mail against a GreenMail SMTP server started fresh for each
 * test, both through H4XEMV and through Launcher's -eml/ and -mailto/ stages. The connection is
 * given as one comma-separated string in the order host, user, password, sender, recipient, the
 * same order the window's text fields are filled in. Each test writes an ISO-8859-1 message with
 * umlauts, runs a program, then uses onlyBody to wait for exactly one delivered mail. The replies
 * checked are the SMTP status the program prints: 250 on success, 535 on a refused login and 999
 * when no server answers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/** H4XEMV and Launcher's -eml/ and -mailto/ against a GreenMail server on port 25 of this machine. */
class MailTest {
    /**
     * Both login fields are empty here, which the tests use for sending without logging in.
     */
    static final String INFO = "localhost,,,<a@example.org>,<b@example.org>";

    @TempDir
    File dir;

    GreenMail mail;

    @BeforeEach
    void startServer() throws Exception {
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("b@example.org", "user", "secret"));
        mail.start();
        // The message is 8-bit ISO-8859-1 text, so the umlauts reach the server as single bytes
        // that the body checks expect back intact.
        Files.write(new File(dir, "mail.txt").toPath(),
                ("Subject: Gr\u00fc\u00dfe\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n"
                        + "Content-Transfer-Encoding: 8bit\r\n\r\nSch\u00f6ne Gr\u00fc\u00dfe, \u00e4\u00f6\u00fc\r\n").getBytes("ISO-8859-1"));
    }

    @AfterEach
    void stopServer() {
        mail.stop();
    }

    String onlyBody() throws Exception {
        // Waits up to ten seconds for one mail, then insists that no second one arrived, so a
        // stage that sent the file twice fails here.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        return GreenMailUtil.getBody(received[0]);
    }

    @Test
    void h4xemvSendsTheFileWithItsUmlautsAndPrintsTheLastReply() throws Exception {
        String reply = ProgramRun.run(dir, "H4XEMV", "-d:" + INFO, "-s:mail.txt");
        assertTrue(reply.startsWith("250"), reply);
        assertTrue(onlyBody().startsWith("Sch\u00f6ne Gr\u00fc\u00dfe, \u00e4\u00f6\u00fc"));
    }

    @Test
    void theLoginTakesBase64UserAndPassword() throws Exception {
        // These credentials differ from the accepted pair below only in the password field; the
        // server must reject them with 535 and store nothing.
        String refused = ProgramRun.run(dir, "H4XEMV", "-d:localhost,dXNlcg==,d3Jvbmc=,<a@example.org>,<b@example.org>", "-s:mail.txt");
        assertTrue(refused.startsWith("535"), refused);
        assertEquals(0, mail.getReceivedMessages().length);
        String reply = ProgramRun.run(dir, "H4XEMV", "-d:localhost,dXNlcg==,c2VjcmV0,<a@example.org>,<b@example.org>", "-s:mail.txt");
        assertTrue(reply.startsWith("250"), reply);
        onlyBody();
    }

    @Test
    void withNoServerTheReplyStartsWith999() throws Exception {
        String reply = ProgramRun.run(dir, "H4XEMV", "-d:127.0.0.2,,,<a@example.org>,<b@example.org>", "-s:mail.txt");
        assertTrue(reply.startsWith("999"), reply);
    }

    @Test
    void emlAndMailtoSendTheFileAsOneMail() throws Exception {
        ProgramRun.run(dir, "Launcher", "-eml/" + INFO, "-get:mail.txt");
        assertTrue(onlyBody().contains("Gr\u00fc\u00dfe"));
        // Emptying the mailboxes lets the second onlyBody count only the -mailto/ mail.
        mail.purgeEmailFromAllMailboxes();
        ProgramRun.run(dir, "Launcher", "-mailto/" + INFO, "-get:mail.txt");
        onlyBody();
        // No XXX?????.TMP scratch file may remain in the folder after both runs.
        assertEquals(0, dir.list((folder, name) -> name.matches("XXX.{5}\\.TMP")).length);
    }

    /**
     * Walks the component tree depth first, adding each parent before its children, so fields
     * appear in the order their containers hold them.
     */
    static void collect(Container container, List<Component> found) {
        for (Component component : container.getComponents()) {
            found.add(component);
            if (component instanceof Container) {
                collect((Container) component, found);
            }
        }
    }

    @Test
    void theMailWindowSendsWhenSendIsPressed() throws Exception {
        // the file named on the command line stands in the window's file field
        H4XEMV.main(new String[] {"-s:" + new File(dir, "mail.txt").getPath()});
        // H4XEMV.main runs inside this JVM, so its window can be looked up by its title and driven
        // from here.
        Frame window = WindowsTest.frame("SendMail Client");
        List<Component> parts = new ArrayList<>();
        collect(window, parts);
        List<JTextField> fields = new ArrayList<>();
        JTextArea log = null;
        JButton send = null;
        for (Component part : parts) {
            if (part instanceof JTextField) {
                fields.add((JTextField) part);
            } else if (part instanceof JTextArea) {
                log = (JTextArea) part;
            } else if (part instanceof JButton && ((JButton) part).getText().equals("send")) {
                send = (JButton) part;
            }
        }
        // Only the first five fields found are set, in INFO's order; any later field, such as the
        // file field, keeps what main put there.
        String[] values = {"localhost", "", "", "<a@example.org>", "<b@example.org>"};
        // Text is changed on the event dispatch thread, and invokeAndWait ensures it is done
        // before the button is clicked.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
        Robot robot = new Robot();
        robot.waitForIdle();
        WindowsTest.click(robot, send, 1);
        onlyBody();
        // log is assigned inside the loop, so it is copied into an effectively final local that
        // the lambda can capture.
        JTextArea response = log;
        // The reply reaches the log some time after the mail is received, so the test polls for it
        // rather than checking once.
        assertTrue(WindowsTest.waitFor(() -> response.getText().startsWith("250")), response.getText());
        window.dispose();
    }
}
