/*
 * Stand-in for a browser's applet host, which is not to be had here: it runs one of the program's
 * applets (H4XBAV, H4XXPI, H$XSMT) in a window of its own. It is not part of the program.
 *
 *   java -cp target/program.jar stubs/AppletViewer.java CLASS
 *
 * The code and document base is the working folder; the context answers getAudioClip and getImage.
 * Once the window shows, the applet gets the keyboard focus. Closing the window calls stop() and
 * destroy() and ends the host.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
    private final Applet applet;
    private final URL base;

    AppletViewer(Applet applet) throws Exception {
        this.applet = applet;
        this.base = new File(System.getProperty("user.dir")).toURI().toURL();
    }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletViewer(applet));
        Frame window = new Frame(args[0]);
        window.setSize(660, 640);
        window.add(applet);
        window.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent event) {
                applet.requestFocus(); // as a browser's host does, the applet takes the keys
            }

            public void windowClosing(WindowEvent event) {
                applet.stop();
                applet.destroy();
                window.dispose();
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        window.setVisible(true);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    /**
     * Every name gives null, as for an applet tag without PARAM entries; a browser's host returns
     * the tag's values.
     */
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    /**
     * A resize request is ignored here.
     */
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { System.out.println(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
