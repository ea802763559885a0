/*
 * A display panel that redraws seven randomly coloured, randomly placed discs once a second,
 * paints a destination path and a status/text line over them, and reacts to a double-click (shows
 * clipboard text) and to a file drop (copies the dropped file to the destination path and shows
 * its start). `parseArguments` reads options into `debugMode` and `dst`, then `createWindow` puts
 * the panel in a frame and calls `initialize`, which starts the redraw thread and registers the
 * drop and mouse listeners. `running` is shared between that thread and the close handlers, and
 * `$tx` is shared by every handler as the text shown by `paint`.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class H4XXPI extends Applet
	implements DropTargetListener {

	/**
	 * Any negative value stops the redraw loop; volatile so the write from `destroy` or the close
	 * handler is seen by the background thread.
	 */
	volatile int running = 0;
	private boolean debugMode = false;
	Frame window = null;
	/**
	 * Text drawn at (100,100): a lifecycle marker ("init", "strt", "stop", "term"), clipboard
	 * text, or the start of a dropped file.
	 */
	public String $tx = "";
	/**
	 * Copy destination for dropped files, set by "-drp/" and drawn at (100,50); `drop` falls back
	 * to a fixed path when it is empty.
	 */
	public String dst = "";

	class Circle {
		int centerX;
		int centerY;
		int radius;
	}

	Circle[] circles = new Circle[7];

	Color color;

	public H4XXPI() {
		for (int i = 0; i < circles.length; ++i)
			circles[i] = new Circle();

		$tx = new String("construct");
	}

	/**
	 * Discs are drawn first, so both text lines appear on top of them.
	 */
	public final void paint(Graphics g) {
		g.setColor(color);
		for (int i = 0; i < circles.length; ++i)
			g.fillOval(
				circles[i].centerX,
				circles[i].centerY,
				circles[i].radius,
				circles[i].radius);
		g.drawString(dst, 100, 50);
		g.drawString($tx, 100, 100);
	}
	//------------------------------------------------
	// super-simple utility, takes no argument, and returns no data
	//------------------------------------------------
	public final void redraw() {
		repaint();
	}

	/**
	 * Set new circle positions, radii and a new color choice..
	 */
	final void randomizeCircles() {
		// Each channel is (int)(255*random), so components run 0..254.
		color =
			new Color(
				(int) (255.0 * Math.random()),
				(int) (255.0 * Math.random()),
				(int) (255.0 * Math.random()));
		for (int i = 0; i < circles.length; ++i) {
			// `fillOval` treats these as the top-left corner, and `radius` as both width and
			// height, so each disc is at most 49 pixels across.
			circles[i].centerX = (int) (400.0 * Math.random());
			circles[i].centerY = (int) (200.0 * Math.random());
			circles[i].radius = (int) (50.0 * Math.random());
		}
	}

	final void pasteFromClipboard() {
		Transferable data = getToolkit().getSystemClipboard().getContents(this);

		// A null clipboard shows a message, repaints and beeps, without reading anything.
		if (data == null) {
			$tx = "empty clipboard..";
			repaint();
			getToolkit().beep();
			return;
		}

		try {
			// Only plain-text content is shown; any other content type gets the "who knows.."
			// message and a beep.
			if (data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				$tx =
					(String) (data.getTransferData(DataFlavor.stringFlavor));
				repaint();
			} else {
				$tx = "who knows..";
				repaint();
				getToolkit().beep();
			}
		} catch (UnsupportedFlavorException ufe) {
			getToolkit().beep();
		} catch (IOException ioe) {
			getToolkit().beep();
		}
	}
	public final void dragEnter(DropTargetDragEvent dtde) {
		// Only file-list drags are accepted here; other drags are left unanswered.
		if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
	}

	public final void dragExit(DropTargetEvent dte) {
	}

	public final void drop(DropTargetDropEvent dtde) {
		$tx = "drop";

		if (dst.equals(""))
			dst = "C:/PGOPHOTO.XXX";

		Transferable tr = dtde.getTransferable();

		Image image = null;

		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// The drop must be accepted before `getTransferData` is called.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			try {
				java.util.List fileList =
					(java.util.List) tr.getTransferData(
						DataFlavor.javaFileListFlavor);

				// Only the first dropped file is copied; the rest of the list is ignored.
				File file = (File) fileList.get(0);
				$tx = file.getName();
				$tx = file.getAbsolutePath();

				// An existing file at `dst` is overwritten.
				OutputStream fos = new FileOutputStream(dst);
				OutputStream bos = new BufferedOutputStream(fos);

				OutputStream dos = null;

				InputStream fis = new FileInputStream(file);
				InputStream is = new BufferedInputStream(fis);

				StringBuffer text = new StringBuffer(256);

				// copy the dropped file to the destination, keeping at most
				// the first 100 KB of it as display text
				boolean reading = true;
				while (reading) {
					// Each byte is written to the destination whole, while the display text gets
					// it widened to a char: one char per byte. Text stops growing at 1024*100 =
					// 102400 chars, but copying continues to end of file.
					int c = is.read();
					reading = c != -1;
					if (reading) {
						if (text.length() < 1024 * 100)
							text.append((char) (c));

						bos.write((byte) c);
					}
				}

				// The buffered stream must be flushed and closed, or its last bytes may never
				// reach `dst`.
				bos.flush();
				bos.close();
				is.close();

				$tx = text.toString();

				repaint();

				dtde.dropComplete(true);
			} catch (Exception e) {
				dtde.dropComplete(false);
			}
		} else {
			dtde.rejectDrop();
		}
	}
	public final void dragOver(DropTargetDragEvent dtde) {
	}

	public final void dropActionChanged(DropTargetDragEvent dtde) {
	}

	final void markTerminated() {
		$tx = "term";
	}

	final void markStopped() {
		$tx = "stop";
	}

	private final void markStarted() {
		$tx = "strt";
	}

	private final void initialize() {
		$tx = "init";
		// The thread re-randomizes and repaints every second; an interrupt also ends it.
		Thread newThread = new Thread() {
			public void run() {
				// The loop runs until running becomes negative, which the window-close handler
				// and destroy() do. It then exits after the current one-second sleep.
				while (running >= 0) {
					randomizeCircles();
					redraw();
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ioe) {
						break;
					}
				}
			}
		};
		newThread.start();

		// Registers this panel as both the drop component and its listener, so `dragEnter` and
		// `drop` receive drags over it.
		setDropTarget(new DropTarget(this, this));

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// Only a double-click pastes; single clicks are ignored.
				if (me.getClickCount() == 2) {
					pasteFromClipboard();
					me.consume();
				}
			}
		});

	}
	//------------------------------------------------
	// super-simple utility, takes no argument, and returns no data
	//------------------------------------------------
	public final void destroy() {
		running = -1; // ends the redraw thread
		markTerminated();
	} // 'destroy()'
	//------------------------------------------------
	// super-simple utility, takes no argument, and returns no data
	//------------------------------------------------
	public final void stop() {
		markStopped();
	} // 'stop()'
	//------------------------------------------------
	// super-simple utility, takes no argument, and returns no data
	//------------------------------------------------
	public final void start() {
		// marks string in graphics param passed to 'paint()',
		markStarted();
	} // 'start()'
	//------------------------------------------------
	// super-simple utility, takes no argument, and returns no data
	//------------------------------------------------
	public final void init() {
		// Adds a separate, fresh instance as a child component, which is not itself initialized
		// here.
		add(new H4XXPI());

		initialize();

	}

	private final void createWindow() {
		window = new Frame();
		window.setTitle("H4XXPI title..");
		window.setSize(400, 300);
		window.setResizable(true);
		window.setState(Frame.NORMAL);
		window.setIconImage(
			Toolkit.getDefaultToolkit().getImage("H$$ACK.IMG"));

		// Hardcoded..
		int monoSpaceFontPixelWidth = 8;
		// With a width of 8, the font height is 2*8-4 = 12.
		int monoSpaceFontPixelHeight = 2 * monoSpaceFontPixelWidth - 4;
		String monoSpaceFontName = "Lucida Console";

		Font defaultFont =
			new Font(monoSpaceFontName, Font.PLAIN, monoSpaceFontPixelHeight);
		// If the requested font is not available, the returned font's name lacks it, and the
		// generic monospaced font is used instead.
		if (defaultFont.getFontName().indexOf(monoSpaceFontName) < 0)
			defaultFont =
				new Font(
					"monospaced",
					Font.PLAIN,
					monoSpaceFontPixelHeight);

		FontMetrics fontMetrics = window.getFontMetrics(defaultFont);

		AffineTransform defaultAffineTransform = defaultFont.getTransform();
		// Horizontal scale is 8 divided by the width of 'i'. For example, a 6-pixel 'i' gives 8/6
		// ≈ 1.33, so each glyph's width comes out near 8 pixels.
		defaultAffineTransform.setToScale(
			(float) monoSpaceFontPixelWidth / fontMetrics.charWidth('i'),
			1.0);

		defaultFont = defaultFont.deriveFont(defaultAffineTransform);

		window.setFont(defaultFont);

		WindowListener windowListener = new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				// Stops the redraw thread before the frame is disposed; the two markers leave
				// `$tx` as "term".
				running = -1;
				markStopped();
				markTerminated();
				window.dispose();
			}
		};

		window.addWindowListener(windowListener);

		window.setLayout(new GridLayout(0, 1));
		window.add(this);

		window.setVisible(true);

		// Must follow adding the panel to the frame; it starts the redraw thread and the input
		// listeners.
		initialize();

		// marks string in graphics param passed to 'paint()',
		markStarted();
	}

	//------------------------------------------------
	// reads the command line options, then opens the window
	//------------------------------------------------
	final String parseArguments(String[] args) {
		String result = "";
		for (int i = 0; i < args.length; i++) {
			String s = args[i];
			// The flag is set before the echo, so "-test" itself and every later argument are
			// printed.
			if (s.toLowerCase().equals("-test"))
				debugMode = true;
			if (debugMode)
				System.out.println(s);

			// Everything after the five-character prefix becomes the destination, for example
			// "-drp/D:/out.bin" gives "D:/out.bin". A later "-drp/" replaces an earlier one.
			if (s.toLowerCase().startsWith("-drp/"))
				dst = s.substring(5);
		}
		if (debugMode)
			System.out.println("Hallohohoho");

		createWindow();

		// `result` is never changed, so this always returns an empty string.
		return result;
	}

} // 'H4XXPI()'
  // (end of 'H4XXPI' class definition)
