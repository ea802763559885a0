/*
 * Drives the program's windows and applets on a live display with java.awt.Robot. A window is
 * opened through Dispatcher.meta or a program run, found among the JVM's frames by the start of
 * its title, then clicked and typed into. Its fields or screen are polled until they show the
 * expected result. Polling goes through waitFor, which retries a condition for about ten seconds
 * because results appear only some time after the input. The applet test instead starts
 * stubs/AppletViewer.java in a separate JVM and judges it only by screen captures and its log.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The windows, under Xvfb, driven with java.awt.Robot. */
class WindowsTest {
    @TempDir
    File dir;

    /**
     * Polls up to 100 times, 100 ms apart, which is about ten seconds. startsWith lets a title
     * carry more text after the given prefix; the test fails if no such window shows.
     */
    static Frame frame(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && frame.getTitle().startsWith(title)) {
                    return frame;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Aims at the component's centre in screen coordinates and clicks count times with no pause,
     * so a count of 2 arrives as a double click. waitForIdle lets the events be handled before the
     * caller checks anything.
     */
    static void click(Robot robot, Component component, int count) {
        Point at = component.getLocationOnScreen();
        robot.mouseMove(at.x + component.getWidth() / 2, at.y + component.getHeight() / 2);
        for (int i = 0; i < count; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        robot.waitForIdle();
    }

    /**
     * Newline becomes Enter and every other character its extended key code, pressed without
     * Shift, so letters arrive lower case and only unshifted characters come out as written.
     */
    static void type(Robot robot, String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(code);
            robot.keyRelease(code);
            robot.delay(20);
        }
        robot.waitForIdle();
    }

    /** the terminal's screen as text, a line a row */
    static String screen(H4XBAV terminal) throws Exception {
        // Reads the private screenCells array by reflection. The low byte of each cell is the
        // character and control characters show as blanks; a newline after every 80th cell lays
        // the array out as rows 80 wide.
        Field field = H4XBAV.class.getDeclaredField("screenCells");
        field.setAccessible(true);
        int[] cells = (int[]) field.get(terminal);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            char c = (char) (cells[i] & 0xff);
            text.append(c < ' ' ? ' ' : c);
            if (i % 80 == 79) {
                text.append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Checks up to 100 times, 100 ms apart, then once more for the result, so a condition that
     * turns true during the last sleep still passes.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    void theTerminalEchoesKeysThenTheLineUpperCasedWithoutBlanksAndQuitCloses() throws Exception {
        // meta with #T must bring up a frame titled H4XBAV, whose content pane holds the terminal
        // as its first component.
        new Dispatcher(null).meta(new String[] {"#T"});
        Frame window = frame("H4XBAV");
        H4XBAV terminal = (H4XBAV) ((javax.swing.JFrame) window).getContentPane().getComponent(0);
        Robot robot = new Robot();
        // The click gives the terminal the focus, so the typed keys reach it.
        click(robot, terminal, 1);
        type(robot, "ab c\n");
        // The reflection exceptions are caught here because a BooleanSupplier cannot throw them.
        // The screen must show both the typed "ab c" and ABC, which is the line upper cased with
        // its blank removed.
        assertTrue(waitFor(() -> {
            try {
                String text = screen(terminal);
                return text.contains("ab c") && text.contains("ABC");
            } catch (Exception e) {
                return false;
            }
        }));
        type(robot, "quit\n");
        // A window stops being displayable once it is disposed, which is how the closing after
        // quit is seen.
        assertTrue(waitFor(() -> !window.isDisplayable()));
    }

    @Test
    void theDropWindowCopiesADroppedFileAndShowsItAndPastesTheClipboardOnADoubleClick() throws Exception {
        File dropped = new File(dir, "dropped.txt");
        Files.write(dropped.toPath(), "dropped text".getBytes());
        File dest = new File(dir, "dest.bin");
        // The drop window is expected to copy a dropped file to the path after -drp/.
        new Dispatcher(null).meta(new String[] {"-drp/" + dest.getPath()});
        Frame window = frame("H4XXPI");
        H4XXPI drop = (H4XXPI) window.getComponent(0);

        // A one-element array lets the lambda, which runs on the event thread, hand back the frame
        // it builds.
        JFrame[] source = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            JLabel label = new JLabel("drag me");
            // The source offers the test file as a Java file list for copying, the flavour that
            // file drops carry.
            label.setTransferHandler(new TransferHandler() {
                public int getSourceActions(JComponent c) {
                    return COPY;
                }

                protected Transferable createTransferable(JComponent c) {
                    return new Transferable() {
                        public DataFlavor[] getTransferDataFlavors() {
                            return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                        }

                        public boolean isDataFlavorSupported(DataFlavor flavor) {
                            return DataFlavor.javaFileListFlavor.equals(flavor);
                        }

                        public Object getTransferData(DataFlavor flavor) {
                            return List.of(dropped);
                        }
                    };
                }
            });
            // Swing starts a drag only through exportAsDrag, so the label begins one as soon as
            // the mouse drags over it.
            label.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
                public void mouseDragged(java.awt.event.MouseEvent e) {
                    label.getTransferHandler().exportAsDrag(label, e, TransferHandler.COPY);
                }
            });
            source[0] = new JFrame("source");
            source[0].add(label);
            source[0].setBounds(500, 400, 200, 100);
            source[0].setVisible(true);
        });
        Robot robot = new Robot();
        // Waiting for idle lets the source frame show before its screen location is read.
        robot.waitForIdle();
        Point from = source[0].getContentPane().getLocationOnScreen();
        Point to = drop.getLocationOnScreen();
        robot.mouseMove(from.x + 50, from.y + 50);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moves in 20 steps, 30 ms apart, from 50,50 inside the source to 100,100 inside the drop
        // window, so drag-over events reach the target before the release. For example, step 10 is
        // halfway along each axis.
        for (int i = 1; i <= 20; i++) {
            robot.mouseMove(from.x + 50 + (to.x + 100 - from.x - 50) * i / 20, from.y + 50 + (to.y + 100 - from.y - 50) * i / 20);
            robot.delay(30);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Passes once dest exists and the window's $tx holds the file's text; on failure, $tx
        // becomes the message.
        assertTrue(waitFor(() -> dest.exists() && "dropped text".equals(drop.$tx)), drop.$tx);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(dropped.toPath()), Files.readAllBytes(dest.toPath())));
        source[0].dispose();

        // Puts text on the system clipboard; a double click on the drop window must then take that
        // text into $tx.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("from the clipboard"), null);
        click(robot, drop, 2);
        assertTrue(waitFor(() -> "from the clipboard".equals(drop.$tx)), drop.$tx);
        // Sends WINDOW_CLOSING, as the close button would, so the window's own listener handles
        // the close.
        window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING));
    }

    @Test
    void theModemWindowShowsThePduAndSendsItToThePort() throws Exception {
        File port = new File(dir, "modem.txt");
        // -smt/ takes the port file followed by semicolon-separated fields: the 00, the phone
        // number and the message text.
        new Dispatcher(null).meta(new String[] {"-smt/" + port.getPath() + ";00;+49 171 234567;hellohello"});
        Frame window = frame("H$XSMT");
        H$XSMT modem = (H$XSMT) window.getComponent(0);
        // SMS-SUBMIT, 11 digits (international) 49171234567, validity 4 days, 10 septets of hellohello
        String pdu = "11000B919471214365F70000AA0AE8329BFD4697D9EC37";
        assertTrue(waitFor(() -> pdu.equals(modem.$pu)), modem.$pu);
        // The window must close by itself within 35 seconds, longer than waitFor allows, after
        // writing to the port.
        for (int i = 0; i < 350 && window.isDisplayable(); i++) {
            Thread.sleep(100);
        }
        assertFalse(window.isDisplayable());
        assertTrue(new String(Files.readAllBytes(port.toPath()), "ISO-8859-1")
                .equals("\r\nAT\rATZ\rAT&F0\rAT+CMGF=0\rAT+CMGS=23\r00" + pdu + "\u001a\r"));
    }

    @Test
    void theSessionsWindowOpensWithTestAndClosingItEndsTheProgram() throws Exception {
        new File(dir, "PGO017.BAT").createNewFile();
        Process program = ProgramRun.start(dir, "CloseFirstWindow", "-w:11", "-test");
        // The program must end on its own within 20 seconds; its output is read only after it has
        // ended.
        assertTrue(program.waitFor(20, TimeUnit.SECONDS));
        String output = new String(program.getInputStream().readAllBytes());
        assertTrue(output.contains("closing /pgobrixx services"), output);
    }

    /** how many colours the screen shows where the host puts its window */
    static int colours(Robot robot) {
        BufferedImage shot = robot.createScreenCapture(new Rectangle(0, 0, 640, 600));
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < shot.getHeight(); y += 2) {
            for (int x = 0; x < shot.getWidth(); x += 2) {
                seen.add(shot.getRGB(x, y));
            }
        }
        return seen.size();
    }

    @Test
    void eachAppletRunsInTheAppletHost() throws Exception {
        Robot robot = new Robot();
        for (String applet : new String[] {"H4XBAV", "H4XXPI", "H$XSMT"}) {
            // The area must be back to one colour before each applet, so the last host's window is
            // gone and this host's painting can be told apart.
            assertTrue(waitFor(() -> colours(robot) == 1), "the screen is not clear");
            File log = new File(dir, applet + ".log");
            // Starts the host in a separate JVM by handing the java launcher a source file, with
            // this test's class path and the temporary folder as working directory. Standard
            // output and error both go to the log.
            Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), new File("stubs/AppletViewer.java").getAbsolutePath(), applet)
                    .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
            boolean painted = false;
            boolean alive = false;
            // Only H4XBAV is checked for an echo; for the other applets, echoed starts true.
            boolean echoed = !applet.equals("H4XBAV");
            try {
                // Waits for up to 300 polls, at least 30 seconds, for anything to be painted, or
                // stops early if the host ends.
                for (int i = 0; i < 300 && !painted && host.isAlive(); i++) {
                    painted = colours(robot) > 1;
                    Thread.sleep(100);
                }
                alive = host.isAlive();
                if (painted && !echoed) {
                    // 330,330 lies within the host's 660 by 640 window, so the click gives the
                    // applet the keys.
                    robot.mouseMove(330, 330);
                    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                    type(robot, "ab c\n");
                    echoed = waitFor(() -> { // black text on the terminal's first row, where the line is echoed
                        BufferedImage row = robot.createScreenCapture(new Rectangle(24, 48, 32, 16));
                        for (int x = 0; x < 32; x++) {
                            for (int y = 0; y < 16; y++) {
                                if ((row.getRGB(x, y) & 0xffffff) == 0) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    });
                }
            } finally {
                // The host is killed whatever the outcome. Waiting for it ensures it has ended
                // before its log is read and before the next applet's clear-screen check.
                host.destroyForcibly().waitFor();
            }
            String output = new String(Files.readAllBytes(log.toPath()));
            assertTrue(painted && alive, applet + " painted nothing: " + output);
            assertTrue(echoed, applet + " echoed no typed line: " + output);
            // Any exception printed by the host fails the test, even if the applet painted and
            // echoed.
            assertFalse(output.contains("Exception"), output);
        }
    }
}
