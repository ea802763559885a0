import java.awt.Frame;
import java.awt.event.WindowEvent;

/** Runs Launcher with the arguments, then closes its first window as a user would; prints the title. */
final class CloseFirstWindow {

    public static void main(String[] args) throws Exception {
        Launcher.main(args);
        for (int i = 0; i < 100; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()) {
                    System.out.println("closing " + frame.getTitle());
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                    return;
                }
            }
            Thread.sleep(100);
        }
    }
}
