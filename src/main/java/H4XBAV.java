/*
 * Emulates an 80 by 32 character terminal inside a Swing applet or its own frame, drawing a grid
 * of encoded cells over randomly placed circles. Key events from the applet, its root pane, the
 * frame and a temporary text field all go to three handlers. These turn keys into tagged integer
 * codes and queue them in a small ring buffer, and text left in a closed input field is replayed
 * ahead of that buffer. echo, type and scan take those codes under the lock on screenCells, and
 * processCode applies them to the cells and cursor, scrolling through wrapCursor, while paint
 * redraws under the same lock. AnimationThread re-randomises the circles once a second, and
 * running, set by the lifecycle methods and by meta, decides whether it continues and whether it
 * repaints.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JTextField;

public final class H4XBAV extends JApplet
{
	/**
	 * Status text shown in the frame title; the lifecycle methods set it to short tags such as
	 * construct, init, strt, stop and term.
	 */
	public String			$tx				= "appl";
	/**
	 * Replaced in meta by the text after a leading # argument, and shown in the frame title.
	 */
	public String			$mx				= "00";
	
	/**
	 * Created by startRunner and sent -run/ there; terminate sends it -end/.
	 */
	private ConsoleReader			metaRunner		= null;
	/**
	 * Read by AnimationThread: below zero ends it, zero keeps it alive without new colours or
	 * repaints, above zero animates. Set to 1 by start and startRunner, 0 by stop, and -1 by
	 * destroy, endSession and -end/.
	 */
	int						running			= 0;
	/**
	 * Turned on by a -test argument to meta; each later argument is then printed, and -test is
	 * passed on to the ConsoleReader.
	 */
	private boolean			testMode		= false;
	
	/**
	 * paintScreen updates the frame title only in mode 1, and initialize adds a toolkit-wide key
	 * listener only in mode 9.
	 */
	private int				mode			= 0;									// 0=applet, 1=frame
	private String			codeBaseUrl		= "";
	private JFrame			frame			= null;
	
	/**
	 * Screen position of the window built by createFrame.
	 */
	private int				frameX			= 80;
	private int				frameY			= 240;
	
	/**
	 * Pixel width of one character cell; the initializers below derive the other layout values
	 * from it, so changing it rescales the grid.
	 */
	private int				cellWidth		= 8;
	private int				cellHeight		= cellWidth * 2;
	private int				fontSize		= cellHeight - 4;						// 12
	private int				originX			= cellWidth * 3;						// 24
	private int				originY			= cellWidth * 6;						// 48
	private int				rightMargin		= cellWidth * 3;						// 24
	private int				bottomMargin	= cellWidth * 6;						// 48
	
	/**
	 * Written only by paintScreen when it draws the cursor overlay, so processCode can repaint
	 * that cell first and erase the old overlay.
	 */
	private int				cursorPos		= 0;									// encoded row (hi word), column (lo word)
	/**
	 * screenCells holds columns * rows ints in row-major order, so cell (r, c) sits at r * columns
	 * + c; row 1 column 5 is index 85.
	 */
	private int				columns			= 80;
	private int				rows			= 32;
	String					soundFile		= "H4XBAV.MID";
	AudioClip				clip			= null;
	/**
	 * Toggled by the Pause and Scroll Lock keys; while it is non-zero, the next press of either
	 * key stops the clip.
	 */
	int						soundState		= 0;									// 0=stopped, 1=played, 2=looped
	
	private int				pointX			= 0;
	private int				pointY			= 0;
	private int				cursorX			= 0;
	private int				cursorY			= 0;
	/**
	 * Next character of inputText to replay; echo and scan use up inputText before reading the key
	 * ring.
	 */
	private int				inputIndex		= 0;
	private String			inputText		= "";
	/**
	 * Width in cells of the open input field, or 0 when none is open; the key handlers defer to
	 * the field while this is positive.
	 */
	private int				inputLength		= 0;
	private Font			inputFont;
	private JTextField		inputField;
	/**
	 * Cell column and row of the input field, kept after it closes so beginInput can repaint the
	 * area it covered.
	 */
	private int				inputX			= 40;
	private int				inputY			= 10;
	
	/**
	 * Each cell packs the character in the low 16 bits (only the low byte is drawn) and the
	 * foreground index in bits 16 to 17. Any of bits 24 to 29 turns on a background fill, with bit
	 * 24 picking its colour. Bits 30 to 31 hold a bevel shape: 0x40000000 left end, 0x80000000
	 * middle, 0xC0000000 right end. The array also serves as the lock for the key ring, the cells
	 * and painting.
	 */
	private int[]			screenCells;
	/**
	 * High-word bits merged into each data character written by processCode; 0x00030000 selects
	 * foreground colour 3.
	 */
	private int				attributes		= 0;
	private int				highlight		= 0;
	/**
	 * Current write position; it can step outside the grid until wrapCursor brings it back.
	 */
	private int				cursorCol		= 0;
	private int				cursorRow		= 0;
	
	private java.awt.Color[]	bevelColors;
	private java.awt.Color[]	bgColors;
	private java.awt.Color[]	fgColors;
	/**
	 * One-byte drawing buffer for drawBytes; only index 3 is used.
	 */
	private byte[]			charBuf;
	Circle[]				circles;
	Color					circleColor;
	
	/**
	 * Ring of queued codes. queueKey and the readers advance their positions before using them, so
	 * with both at 0 the first key lands in slot 1.
	 */
	int[]					keyBuffer;
	int						keyBufferSize	= 32;
	/**
	 * Volatile so echo and scan can test it outside the lock before they enter it.
	 */
	volatile int			keyCount		= 0;
	int						keyWritePos		= 0;
	int						keyReadPos		= 0;
	
	/**
	 * Passes key events from whatever component it is attached to into the shared handlers, so the
	 * applet, root pane and each input field feed one queue.
	 */
	class KeyForwarder implements KeyListener
	{
		public void keyPressed(KeyEvent e)
		{
			onKeyPressed(e);
		}
		
		public void keyReleased(KeyEvent e)
		{
			onKeyReleased(e);
		}
		
		public void keyTyped(KeyEvent e)
		{
			onKeyTyped(e);
		}
	}
	
	/**
	 * One backdrop disc; radius is passed to fillOval as both width and height.
	 */
	class Circle
	{
		int	x, y, radius;
	}
	
	/**
	 * Setting running to -1 stops AnimationThread at its next check; the frame is disposed only if
	 * one was made.
	 */
	private final void endSession()
	{
		running = -1;
		if (frame != null) frame.dispose();
	}
	
	/**
	 * Builds the grid, colours, font and listeners, storing mode first. The cells end up all 'P'
	 * except a block from index 800 holding character codes 0 to 255 in foreground colour 3, plus
	 * two six-cell bevelled fields at rows 6 and 11.
	 */
	private final void initialize(int mode)
	{
		this.mode = mode;
		
		circles = new Circle[7];
		for (int cc = 0; cc < circles.length; cc++)
		{
			circles[cc] = new Circle();
		}
		
		keyBuffer = new int[keyBufferSize];
		
		screenCells = new int[columns * rows];
		// Blank the grid to spaces; the loop further down then overwrites every cell.
		for (int cc = 0; cc < screenCells.length; cc++)
		{
			screenCells[cc] = 32;
		}
		
		bevelColors = new java.awt.Color[3];
		bevelColors[0] = new java.awt.Color(0.0f, 0.0f, 0.0f, 1.0f);
		bevelColors[1] = new java.awt.Color(0.6f, 0.6f, 0.6f, 1.0f);
		bevelColors[2] = new java.awt.Color(1.0f, 1.0f, 1.0f, 1.0f);
		
		bgColors = new java.awt.Color[2];
		bgColors[0] = new java.awt.Color(0.8f, 0.8f, 0.8f, 1.0f);
		bgColors[1] = new java.awt.Color(1.0f, 1.0f, 1.0f, 1.0f);
		
		fgColors = new java.awt.Color[4];
		fgColors[0] = new java.awt.Color(0.0f, 0.0f, 0.0f, 1.0f);
		fgColors[1] = new java.awt.Color(0.7f, 0.0f, 0.0f, 1.0f);
		fgColors[2] = new java.awt.Color(0.0f, 0.5f, 0.0f, 1.0f);
		fgColors[3] = new java.awt.Color(0.0f, 0.0f, 0.7f, 1.0f);
		
		charBuf = new byte[4];
		
		for (int cc = 0; cc < screenCells.length; cc++)
		{
			screenCells[cc] = 'P';
		}
		// Cells 800 to 1055 span rows 10 to 13 of the 80-column grid; 0x30000 picks foreground
		// colour 3.
		for (int cc = 0; cc < 256; cc++)
		{
			screenCells[800 + cc] = 0x30000 | (cc);
		}
		// Cells 480 to 485 (row 6, columns 0 to 5) become a bevelled field: left end, four
		// middles, right end, each with foreground colour 3 ORed in.
		screenCells[480] |= 0x40030000;
		screenCells[481] |= 0x80030000;
		screenCells[482] |= 0x80030000;
		screenCells[483] |= 0x80030000;
		screenCells[484] |= 0x80030000;
		screenCells[485] |= 0xC0030000;
		
		// The same field shape at row 11; ORing 0x00020000 into cells that already carry
		// 0x00030000 leaves the foreground index at 3.
		screenCells[880] |= 0x40020000;
		screenCells[881] |= 0x80020000;
		screenCells[882] |= 0x80020000;
		screenCells[883] |= 0x80020000;
		screenCells[884] |= 0x80020000;
		screenCells[885] |= 0xC0020000;
		
		// A null layout lets beginInput place the input field by pixel position with setSize and
		// setLocation.
		getContentPane().setLayout(null);
		
		setBackground(bgColors[0]);
		
		// If the requested family does not resolve, which shows as the font name not containing
		// it, the logical monospaced font is used instead.
		String fontFamily = "Lucida Console";
		java.awt.Font font = new java.awt.Font(fontFamily, Font.PLAIN, fontSize);
		if (font.getFontName().indexOf(fontFamily) < 0)
		{
			font = new java.awt.Font("monospaced", Font.PLAIN, fontSize);
		}
		
		FontMetrics fontMetrics = getFontMetrics(font);
		AffineTransform transform = font.getTransform();
		// Scales horizontally so that 'i' is exactly cellWidth pixels wide; with a 7-pixel 'i' the
		// factor is 8/7, about 1.14. Height stays at fontSize.
		transform.setToScale((float) cellWidth / fontMetrics.charWidth('i'), 1.0);
		
		// The input field gets the same scaled font as the grid.
		inputFont = font.deriveFont(transform);
		setFont(font.deriveFont(transform));
		
		// Beeps when the pointer enters or leaves the applet; the other mouse, motion and focus
		// callbacks here do nothing.
		MouseListener mouseListener = new MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
			}
			
			public void mouseEntered(MouseEvent e)
			{
				Toolkit.getDefaultToolkit().beep();
			}
			
			public void mouseExited(MouseEvent e)
			{
				Toolkit.getDefaultToolkit().beep();
			}
			
			public void mousePressed(MouseEvent e)
			{
			}
			
			public void mouseReleased(MouseEvent e)
			{
			}
			
		};
		
		addMouseListener(mouseListener);
		
		MouseMotionListener mouseMotionListener = new MouseMotionListener()
		{
			public void mouseDragged(MouseEvent e)
			{
			}
			
			public void mouseMoved(MouseEvent e)
			{
			}
			
		};
		
		addMouseMotionListener(mouseMotionListener);
		
		FocusListener focusListener = new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}
			
			public void focusLost(FocusEvent e)
			{
			}
			
		};
		
		addFocusListener(focusListener);
		
		// Listeners sit on both the applet and its root pane, because startRunner and a closing
		// input field move focus to the root pane.
		addKeyListener(new KeyForwarder());
		
		getRootPane().addKeyListener(new KeyForwarder());
		
		// In mode 9, key events from every component are also delivered through the toolkit to the
		// same handlers.
		if (mode == 9)
		{
			getToolkit().addAWTEventListener(new AWTEventListener()
			{
				public void eventDispatched(AWTEvent e)
				{
					switch (e.getID())
					{
						case KeyEvent.KEY_PRESSED:
							onKeyPressed((KeyEvent) e);
						break;
						case KeyEvent.KEY_RELEASED:
							onKeyReleased((KeyEvent) e);
						break;
						case KeyEvent.KEY_TYPED:
							onKeyTyped((KeyEvent) e);
						break;
						default:
						break;
					}
				}
			}, AWTEvent.KEY_EVENT_MASK);
		}
	}
	
	/**
	 * Re-places all seven circles inside a 400 by 200 area with a radius below 50. Only while
	 * running is positive does it pick a new random colour and repaint the 450 by 250 corner,
	 * which covers every circle since x + radius stays below 450 and y + radius below 250.
	 */
	void animate()
	{
		if (running > 0)
		{
			circleColor = new Color((int) (255.0 * Math.random()), (int) (255.0 * Math.random()), (int) (255.0 * Math.random()));
		}
		for (int cc = 0; cc < circles.length; cc++)
		{
			circles[cc].x = (int) (400.0 * Math.random());
			circles[cc].y = (int) (200.0 * Math.random());
			circles[cc].radius = (int) (50.0 * Math.random());
		}
		if (running > 0) repaint(0, 0, 450, 250);
	}
	
	/**
	 * Brings cursorCol and cursorRow back inside the grid after a move, scrolling when the row
	 * leaves it. Column checks run before row checks, so overflowing the last row also scrolls:
	 * column 80 on row 31 becomes row 32 column 0, the grid scrolls up one line, and the cursor
	 * ends at row 31 column 0.
	 */
	private final void wrapCursor(int mode)
	{
		if (cursorCol >= columns)
		{
			cursorRow++;
			cursorCol = 0;
		}
		if (cursorRow >= rows)
		{
			cursorRow = 0;
			attributes = 0;
			// Scroll up: each row is copied from the one below, top down so every source row is
			// read before it is overwritten, and then the last row is blanked. cursorRow is zeroed
			// first because it seeds the loop.
			for (int rr = cursorRow, cc = 0; rr + 1 < rows; rr++)
			{
				while (cc < columns)
				{
					screenCells[rr * columns + cc] = screenCells[rr * columns + columns + cc];
					cc++;
				}
				repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
				cc = 0;
			}
			for (int rr = rows - 1, cc = 0; cc < columns; cc++)
			{
				screenCells[rr * columns + cc] = ' ';
			}
			repaint(originX, originY + (rows - 1) * cellHeight, cellWidth * columns, cellHeight);
			cursorRow = rows - 1;
		}
		if (cursorCol < 0)
		{
			cursorRow--;
			cursorCol = columns - 1;
		}
		if (cursorRow < 0)
		{
			cursorRow = 0;
			attributes = 0;
			// Scroll down: each row is copied from the one above, bottom up for the same reason,
			// and then row 0 is blanked.
			for (int rr = rows - 1, cc = 0; rr > cursorRow; rr--)
			{
				while (cc < columns)
				{
					screenCells[rr * columns + cc] = screenCells[rr * columns - columns + cc];
					cc++;
				}
				repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
				cc = 0;
			}
			for (int rr = cursorRow, cc = 0; cc < columns; cc++)
			{
				screenCells[rr * columns + cc] = ' ';
			}
			repaint(originX, originY + (0) * cellHeight, cellWidth * columns, cellHeight);
			cursorRow = 0;
		}
		// Repainting the cursor's new cell makes paintScreen draw the overlay there and record it
		// in cursorPos.
		repaint(originX + cursorCol * cellWidth, originY + cursorRow * cellHeight, cellWidth, cellHeight);
	}
	
	/**
	 * Applies one code to the screen. The high 16 bits choose the kind: 0 is a character to store,
	 * 0xc0000000 a control character, 0xe0000000 a key code, and any other high word only rechecks
	 * the cursor. Every caller here holds the lock on screenCells.
	 */
	private final void processCode(int code)
	{
		{
			// Repaints the cell where the cursor overlay was last drawn, so the overlay is erased
			// whatever this code does.
			final int tempPos = this.cursorPos;
			final int rr = (tempPos >> 16) & 0xffff;
			final int cc = tempPos & 0xffff;
			if (cc >= 0 && cc < columns && rr >= 0 && rr < rows)
			{
				repaint(originX + cc * cellWidth, originY + rr * cellHeight, cellWidth, cellHeight);
			}
		}
		switch (code & 0xffff0000)
		{
			// ----- control codes (the low byte is then also handled as key code below)
			case 0xc0000000:
				// After this switch the low byte is matched again as a key code, so 0x13 (Ctrl-S)
				// also homes the cursor through the VK_PAUSE case, and 0x7f resets attributes
				// twice.
				switch (code & 0xff)
				{
					// 0x01 homes the cursor; 0x02 and 0x04 reset attributes and highlight; 0x05
					// selects foreground colour 3 for the characters that follow.
					case 0x01:
						cursorCol = 0;
						cursorRow = 0;
					break;
					case 0x02:
						attributes = 0;
						highlight = 0;
					break;
					case 0x03:
						highlight = 1;
					break;
					case 0x04:
						attributes = 0;
						highlight = 0;
					break;
					case 0x05:
						attributes = 0x00030000;
					break;
					case 0x06:
						// 0x06 and 0x09 step right, 0x08 steps left and 0x0a steps down. The
						// closing wrapCursor handles leaving the grid, so 0x08 at column 0 moves
						// to the last column of the previous row.
						cursorCol++;
					break;
					case 0x07:
						Toolkit.getDefaultToolkit().beep();
					break;
					case 0x08:
						cursorCol--;
					break;
					case 0x09:
						cursorCol++;
					break;
					case 0x0a:
						cursorRow++;
					break;
					case 0x0b:
						cursorCol = 0;
						cursorRow++;
					break;
					case 0x0c:
						// clear screen
						attributes = 0;
						cursorCol = 0;
						cursorRow = 0;
						// The loop starts from the cursor that was just zeroed, so the whole grid
						// is blanked.
						for (int rr = cursorRow, cc = cursorCol; rr < rows; rr++)
						{
							while (cc < columns)
							{
								screenCells[rr * columns + cc] = ' ';
								cc++;
							}
							repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
							cc = 0;
						}
					break;
					// Enter arrives here as 0x0d, because onKeyReleased maps line feed to carriage
					// return; it only returns to column 0 and does not change the row.
					case 0x0d: // cr
						cursorCol = 0;
					break;
					case 0x14:
						// insert line at cursor row
						attributes = 0;
						cursorCol = 0;
						// Rows below the cursor shift down by one, bottom up so each row is copied
						// before it is overwritten; the last row is lost and the cursor row is
						// then blanked.
						for (int rr = rows - 1, cc = 0; rr > cursorRow; rr--)
						{
							while (cc < columns)
							{
								screenCells[rr * columns + cc] = screenCells[rr * columns - columns + cc];
								cc++;
							}
							repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
							cc = 0;
						}
						for (int rr = cursorRow, cc = 0; cc < columns; cc++)
						{
							screenCells[rr * columns + cc] = ' ';
						}
						repaint(originX, originY + cursorRow * cellHeight, cellWidth * columns, cellHeight);
					break;
					case 0x15:
						// delete line at cursor row
						attributes = 0;
						cursorCol = 0;
						// Rows from the cursor row onward shift up by one, top down, and then the
						// last row is blanked.
						for (int rr = cursorRow, cc = 0; rr + 1 < rows; rr++)
						{
							while (cc < columns)
							{
								screenCells[rr * columns + cc] = screenCells[rr * columns + columns + cc];
								cc++;
							}
							repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
							cc = 0;
						}
						for (int rr = rows - 1, cc = 0; cc < columns; cc++)
						{
							screenCells[rr * columns + cc] = ' ';
						}
						repaint(originX, originY + (rows - 1) * cellHeight, cellWidth * columns, cellHeight);
					break;
					case 0x17:
						// clear to end of line
						for (int rr = cursorRow, cc = cursorCol; cc < columns; cc++)
						{
							screenCells[rr * columns + cc] = ' ';
						}
						repaint(originX, originY + cursorRow * cellHeight, cellWidth * columns, cellHeight);
					break;
					case 0x18:
						// clear to end of screen
						for (int rr = cursorRow, cc = cursorCol; rr < rows; rr++)
						{
							while (cc < columns)
							{
								screenCells[rr * columns + cc] = ' ';
								cc++;
							}
							repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
							cc = 0;
						}
					break;
					case 0x19:
						// home and clear all cells carrying attributes
						cursorCol = 0;
						cursorRow = 0;
						for (int rr = cursorRow, cc = cursorCol; rr < rows; rr++)
						{
							while (cc < columns)
							{
								// Bits 16 to 29 mark a cell as carrying attributes; a cell with
								// only bevel bits 30 and 31 set keeps its contents.
								if ((screenCells[rr * columns + cc] & 0x3fff0000) != 0)
								{
									screenCells[rr * columns + cc] = ' ';
								}
								cc++;
							}
							repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
							cc = 0;
						}
					break;
					case 0x1a:
						// 0x1a moves up a row; above row 0, wrapCursor scrolls the grid down.
						cursorRow--;
					break;
					case 0x7f:
						attributes = 0;
					break;
					default:
					break;
				}
			break;
			
			// ----- key codes
			case 0xe0000000:
			// Key codes have no action in this first stage; the key-code switch below handles
			// them.
			break;
			
			// ----- data
			case 0x00000000:
				// Stores the character with the current attribute high word, keeping only the low
				// 16 bits of the code, then advances and wraps the cursor. The early return keeps
				// a character from also being matched as a key code.
				screenCells[cursorRow
					* columns
					+ cursorCol] = (attributes & 0xffff0000) | code & 0xffff;
				repaint(originX + cursorCol * cellWidth, originY + cursorRow * cellHeight, cellWidth, cellHeight);
				cursorCol++;
				wrapCursor(1);
			return;
			
			default:
				// Codes with any other high word change nothing but still put the cursor back
				// inside the grid.
				wrapCursor(1);
			return;
		}
		// The low byte is read as a virtual key code, for both key codes and control codes. For
		// example, VK_END sets the column to columns, and the closing wrapCursor turns that into
		// column 0 of the next row.
		switch (code & 0xff)
		{
			case KeyEvent.VK_PAUSE:
				cursorCol = 0;
				cursorRow = 0;
			break;
			case KeyEvent.VK_PAGE_UP:
				cursorRow = 0;
			break;
			case KeyEvent.VK_PAGE_DOWN:
				cursorRow = rows - 1;
			break;
			case KeyEvent.VK_END:
				cursorCol = columns;
			break;
			case KeyEvent.VK_HOME:
				cursorCol = 0;
			break;
			case KeyEvent.VK_LEFT:
				cursorCol--;
			break;
			case KeyEvent.VK_UP:
				cursorRow--;
			break;
			case KeyEvent.VK_RIGHT:
				cursorCol++;
			break;
			case KeyEvent.VK_DOWN:
				cursorRow++;
			break;
			case KeyEvent.VK_F8:
				// home and clear all cells carrying attributes
				cursorCol = 0;
				cursorRow = 0;
				for (int rr = cursorRow, cc = cursorCol; rr < rows; rr++)
				{
					while (cc < columns)
					{
						if ((screenCells[rr * columns + cc] & 0x3fff0000) != 0)
						{
							screenCells[rr * columns + cc] = ' ';
						}
						cc++;
					}
					repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
					cc = 0;
				}
			break;
			case KeyEvent.VK_F9:
				// clear to end of line
				for (int rr = cursorRow, cc = cursorCol; cc < columns; cc++)
				{
					screenCells[rr * columns + cc] = ' ';
				}
				repaint(originX, originY + cursorRow * cellHeight, cellWidth * columns, cellHeight);
			break;
			case KeyEvent.VK_F10:
				// clear to end of screen
				for (int rr = cursorRow, cc = cursorCol; rr < rows; rr++)
				{
					while (cc < columns)
					{
						screenCells[rr * columns + cc] = ' ';
						cc++;
					}
					repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
					cc = 0;
				}
			break;
			case KeyEvent.VK_F11:
				// insert line at cursor row
				attributes = 0;
				cursorCol = 0;
				for (int rr = rows - 1, cc = 0; rr > cursorRow; rr--)
				{
					while (cc < columns)
					{
						screenCells[rr * columns + cc] = screenCells[rr * columns - columns + cc];
						cc++;
					}
					repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
					cc = 0;
				}
				for (int rr = cursorRow, cc = 0; cc < columns; cc++)
				{
					screenCells[rr * columns + cc] = ' ';
				}
				repaint(originX, originY + cursorRow * cellHeight, cellWidth * columns, cellHeight);
			break;
			case KeyEvent.VK_F12:
				// delete line at cursor row
				attributes = 0;
				cursorCol = 0;
				for (int rr = cursorRow, cc = 0; rr + 1 < rows; rr++)
				{
					while (cc < columns)
					{
						screenCells[rr * columns + cc] = screenCells[rr * columns + columns + cc];
						cc++;
					}
					repaint(originX, originY + rr * cellHeight, cellWidth * columns, cellHeight);
					cc = 0;
				}
				for (int rr = rows - 1, cc = 0; cc < columns; cc++)
				{
					screenCells[rr * columns + cc] = ' ';
				}
				repaint(originX, originY + (rows - 1) * cellHeight, cellWidth * columns, cellHeight);
			break;
			case KeyEvent.VK_DELETE:
				attributes = 0;
			break;
			// Scroll Lock and Print Screen move to the bottom-right cell.
			case KeyEvent.VK_SCROLL_LOCK:
			case KeyEvent.VK_PRINTSCREEN:
				cursorCol = columns - 1;
				cursorRow = rows - 1;
			break;
			// Insert opens a 20-cell input field at the cursor; foreground colour 3 is selected
			// for the characters its text later replays as data.
			case KeyEvent.VK_INSERT:
				attributes = 0x00030000;
				beginInput(cursorCol, cursorRow, 20);
			break;
			default:
			break;
		}
		// Every key-code case ends here, so any cursor move is brought back inside the grid.
		wrapCursor(1);
	}
	
	/**
	 * Keys with no character become 0xe0000000 codes queued here; printable and control characters
	 * are queued later by onKeyTyped and onKeyReleased. While an input field is open, modifier and
	 * editing keys are left to it, and any other key first closes it, which moves its text into
	 * inputText for replay. Every event not left to the field is consumed.
	 */
	void onKeyPressed(KeyEvent e)
	{
		int keyCode = e.getKeyCode();
		char keyChar = e.getKeyChar();
		if (keyChar == KeyEvent.CHAR_UNDEFINED)
		{
			// ----- non-ascii, handle locally or buffer keycode
			if (inputLength > 0)
			{
				switch (keyCode & 0xff)
				{
					case KeyEvent.VK_SHIFT:
					case KeyEvent.VK_CONTROL:
					case KeyEvent.VK_ALT:
					case KeyEvent.VK_CAPS_LOCK:
					case KeyEvent.VK_END:
					case KeyEvent.VK_HOME:
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_INSERT:
						return; // ignore, let handle by input control
					default:
						beginInput(0, 0, 0);
						// close input control and use default handler
					break;
				}
			}
			switch (keyCode & 0xff)
			{
				// Pause toggles one-shot playback and Scroll Lock toggles looping, and either
				// stops a clip in any playing state. The key code is still queued afterwards.
				case KeyEvent.VK_PAUSE:
				{
					if (clip != null)
					{
						if (soundState == 0)
						{
							clip.play();
							soundState = 1;
						}
						else
						{
							clip.stop();
							soundState = 0;
						}
					}
				}
				break;
				
				case KeyEvent.VK_SCROLL_LOCK:
				{
					if (clip != null)
					{
						if (soundState == 0)
						{
							clip.loop();
							soundState = 2;
						}
						else
						{
							clip.stop();
							soundState = 0;
						}
					}
				}
				break;
			}
			
			// The low byte of the key code is tagged with 0xe0000000; the Left arrow, 0x25,
			// becomes 0xe0000025.
			queueKey(0xe0000000 | (keyCode & 0xff));
		}
		else if ((keyChar & 0x00ffffff) >= 0x20 && (keyChar & 0x00ffffff) != 0x7f)
		{
			// ----- ascii, do nothing here
			if (inputLength > 0)
			{
				return; // leave to input control
			}
		}
		else
		{
			// ----- control code, handle locally
			if (inputLength > 0)
			{
				switch (keyChar & 0xff)
				{
					case KeyEvent.VK_BACK_SPACE:
					case KeyEvent.VK_DELETE:
						return; // ignore, let handle by input control
					default:
						beginInput(0, 0, 0);
						// close input control and use default handler
					break;
				}
			}
		}
		e.consume();
		return;
	}
	
	/**
	 * Queues control characters on release as 0xc0000000 codes, after the same deferrals to an
	 * open input field as onKeyPressed, but it never closes the field. Keys with no character and
	 * printable characters queue nothing here.
	 */
	void onKeyReleased(KeyEvent e)
	{
		int keyCode = e.getKeyCode();
		char keyChar = e.getKeyChar();
		if (keyChar == KeyEvent.CHAR_UNDEFINED)
		{
			// ----- non-ascii, handle locally
			if (inputLength > 0)
			{
				switch (keyCode & 0xff)
				{
					case KeyEvent.VK_SHIFT:
					case KeyEvent.VK_CONTROL:
					case KeyEvent.VK_ALT:
					case KeyEvent.VK_CAPS_LOCK:
					case KeyEvent.VK_END:
					case KeyEvent.VK_HOME:
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_INSERT:
						return; // ignore, let handle by input control
				}
			}
		}
		else if ((keyChar & 0x00ffffff) >= 0x20 && (keyChar & 0x00ffffff) != 0x7f)
		{
			// ----- ascii, do nothing here
			if (inputLength > 0)
			{
				return; // leave to input control
			}
		}
		else
		{
			// ----- control code, buffer it
			if (inputLength > 0)
			{
				switch (keyChar & 0xff)
				{
					case KeyEvent.VK_BACK_SPACE:
					case KeyEvent.VK_DELETE:
						return; // ignore, let handle by input control
				}
			}
			// A line feed is stored as a carriage return, so an Enter that produces 0x0a is queued
			// as 0xc000000d.
			if ((keyChar & 0x00ffffff) == 0x0a) keyChar = 0x0d;
			queueKey(0xc0000000 | (keyChar & 0xff));
		}
		e.consume();
		return;
	}
	
	/** Queues a key code under the screen lock; when the ring holds keyBufferSize entries the key is dropped. */
	private final void queueKey(int code)
	{
		synchronized (screenCells)
		{
			if (keyCount < keyBufferSize)
			{
				// The position advances before the store, and readers advance the same way; after
				// slot 31, slot 0 comes next.
				keyWritePos++;
				if (keyWritePos >= keyBufferSize) keyWritePos = 0;
				keyBuffer[keyWritePos] = code;
				keyCount++;
			}
		}
	}
	
	/**
	 * Queues printable characters as plain data codes with a zero high word. While an input field
	 * is open, a printable character goes to the field if it has room; if the field is full, the
	 * event is consumed and the character is dropped.
	 */
	void onKeyTyped(KeyEvent e)
	{
		int keyCode = e.getKeyCode();
		char keyChar = e.getKeyChar();
		if (keyChar == KeyEvent.CHAR_UNDEFINED)
		{
			// ----- non-ascii, handle locally
			if (inputLength > 0)
			{
				switch (keyCode & 0xff)
				{
					case KeyEvent.VK_SHIFT:
					case KeyEvent.VK_CONTROL:
					case KeyEvent.VK_ALT:
					case KeyEvent.VK_CAPS_LOCK:
					case KeyEvent.VK_END:
					case KeyEvent.VK_HOME:
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_INSERT:
						return; // ignore, let handle by input control
				}
			}
		}
		else if ((keyChar & 0x00ffffff) >= 0x20 && (keyChar & 0x00ffffff) != 0x7f)
		{
			// ----- ascii, buffer character
			if (inputLength > 0)
			{
				if (inputField.getText().length() < inputLength) return; // room left, leave to input control
			}
			else
			{
				queueKey(keyChar & 0xffff);
			}
		}
		else
		{
			// ----- control code, handle locally
			if (inputLength > 0)
			{
				switch (keyChar & 0xff)
				{
					case KeyEvent.VK_BACK_SPACE:
					case KeyEvent.VK_DELETE:
						return; // ignore, let handle by input control
				}
			}
		}
		e.consume();
		return;
	}
	
	/**
	 * Closes any open input field, then opens a new one when length is positive; beginInput(0, 0,
	 * 0) only closes.
	 */
	void beginInput(int x, int y, int length)
	{
		if (inputLength > 0)
		{
			int lx = inputLength;
			inputLength = 0;
			inputIndex = 0;
			inputText = inputField.getText();
			getContentPane().remove(inputField);
			getRootPane().grabFocus();
			repaint(originX + this.inputX * cellWidth, originY + this.inputY * cellHeight, cellWidth * lx, cellHeight);
		}
		if (length > 0)
		{
			inputField = new JTextField(length);
			inputX = x;
			inputY = y;
			inputField.setBackground(bgColors[1]);
			inputField.setForeground(fgColors[3]);
			inputField.setFont(inputFont);
			inputField.addKeyListener(new KeyForwarder());
			// The width is 2 + cellWidth * length + 1 pixels, so length 20 gives 163; the field is
			// placed 2 pixels left of its first cell.
			inputField.setSize(2 + cellWidth * length + 1, cellHeight * 1);
			inputField.setLocation(originX - 2 + cellWidth * inputX, originY + cellHeight * inputY);
			getContentPane().add(inputField);
			inputLength = length;
			// The field takes focus; its KeyForwarder still passes each event to the handlers,
			// which decide what the field keeps.
			inputField.grabFocus();
		}
	}
	
	/**
	 * Redraws the whole applet area: background, circles, a 30% translucent square, every cell,
	 * and then the cursor overlay. It is called from paint, which holds the screenCells lock.
	 */
	void paintScreen(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(bgColors[0]);
		g2d.fillRect(0, 0, originX + columns * cellWidth + rightMargin, originY + rows * cellHeight + bottomMargin);
		g2d.setColor(circleColor);
		for (int cc = 0; cc < circles.length; cc++)
		{
			g2d.fillOval(circles[cc].x, circles[cc].y, circles[cc].radius, circles[cc].radius);
		}
		if (mode == 1)
		{
			// In frame mode the title is refreshed from $mx and $tx on every paint.
			frame.setTitle("H4XBAV title.." + $mx + ": " + $tx);
		}
		g2d.setPaint(fgColors[0]);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
		g2d.fillRect(100, 100, 100, 100);
		g2d.setColor(fgColors[0]);
		// Full opacity is restored before the cells are drawn, so they are not blended.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		for (int rr = 0; rr < rows; rr++)
		{
			// Columns are drawn right to left, so a glyph that spills rightward is not covered by
			// its right neighbour's fill.
			for (int xx = columns - 1; xx >= 0; xx--)
			{
				int indent = 0;
				// Any of bits 24 to 29 turns on a background fill, and bit 24 picks between the
				// two background colours.
				switch (screenCells[rr * columns + xx] & 0x3f000000)
				{
					case 0x00000000:
					break;
					default:
						// output of bg color
						g2d.setColor(bgColors[(screenCells[rr * columns + xx] & 0x01000000) >> 24]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight, cellWidth, cellHeight);
					break;
				}
				switch (screenCells[rr * columns + xx] & 0xc0000000)
				{
					// Each bevel fills the cell white, then black one pixel lower, then grey one
					// pixel shorter, leaving a white top and a black bottom edge. The left end
					// also keeps a white left edge and the right end a black right edge; indent
					// shifts the glyph right inside the field.
					case 0x80000000:
						// bevelled field, middle cell
						g2d.setColor(bevelColors[2]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight, cellWidth, cellHeight);
						g2d.setColor(bevelColors[0]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight + 1, cellWidth, cellHeight - 1);
						g2d.setColor(bevelColors[1]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight + 1, cellWidth, cellHeight - 2);
						indent = 2;
					break;
					case 0xc0000000:
						// bevelled field, right end cell
						g2d.setColor(bevelColors[2]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight, cellWidth, cellHeight);
						g2d.setColor(bevelColors[0]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight + 1, cellWidth, cellHeight - 1);
						g2d.setColor(bevelColors[1]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight + 1, cellWidth - 1, cellHeight - 2);
						indent = 1;
					break;
					case 0x40000000:
						// bevelled field, left end cell
						g2d.setColor(bevelColors[2]);
						g2d.fillRect(originX + xx * cellWidth, originY + rr * cellHeight, cellWidth, cellHeight);
						g2d.setColor(bevelColors[0]);
						g2d.fillRect(originX + xx * cellWidth + 1, originY + rr * cellHeight + 1, cellWidth - 1, cellHeight - 1);
						g2d.setColor(bevelColors[1]);
						g2d.fillRect(originX + xx * cellWidth + 1, originY + rr * cellHeight + 1, cellWidth - 1, cellHeight - 2);
						indent = 2;
					break;
				}
				// Only the low byte of the cell is drawn, through drawBytes; spaces are skipped,
				// so blank cells show only their fills. The baseline sits fontSize pixels below
				// the top of the cell.
				charBuf[3] = (byte) screenCells[rr * columns + xx];
				if (charBuf[3] != ' ')
				{
					g2d.setColor(fgColors[(screenCells[rr * columns + xx] & 0x00030000) >> 16]);
					g2d.drawBytes(charBuf, 3, 1, originX + xx * cellWidth + indent, originY + rr * cellHeight + fontSize);
				}
			}
		}
		// While an input field is open it draws itself, and no cursor overlay is painted.
		if (inputLength > 0)
		{
			inputField.repaint();
		}
		else if (cursorCol >= 0 && cursorCol < columns && cursorRow >= 0 && cursorRow < rows)
		{
			// Records where the overlay is drawn so the next processCode can repaint that cell;
			// row 3 column 10 gives 0x0003000A.
			cursorPos = (cursorRow << 16) & 0xffff0000 | (cursorCol & 0x0000ffff);
			g2d.setPaint(fgColors[0]);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2d.fillRect(originX + cursorCol * cellWidth, originY + cursorRow * cellHeight + 1, cellWidth - 1, cellHeight - 2);
		}
	}
	
	/**
	 * Applies every replayed inputText character and then every queued key to the screen. Each
	 * code is taken and applied under the lock one at a time, so painting and the key handlers can
	 * interleave. Replayed characters are masked to their low byte, which makes them data codes.
	 */
	void echo()
	{
		while (keyCount > 0 || inputIndex < inputText.length())
		{
			synchronized (screenCells)
			{
				if (inputIndex < inputText.length())
				{
					processCode(inputText.charAt(inputIndex++) & 0xff);
				}
				else
				{
					keyReadPos++;
					if (keyReadPos >= keyBufferSize) keyReadPos = 0;
					processCode(keyBuffer[keyReadPos]);
					keyCount--;
				}
			}
		}
	}
	
	/**
	 * Sends -end/, plus -test in test mode, to the ConsoleReader if startRunner made one.
	 */
	final void terminate()
	{
		$tx = "term";
		if (metaRunner != null)
		{
			metaRunner.meta(new String[] { testMode ? "-test" : "", "-end/" });
		}
	}
	
	final void halt()
	{
		$tx = "stop";
	}
	
	private final void resume()
	{
		$tx = "strt";
	}
	
	/**
	 * running is set to 1 before the thread starts, so a session ended earlier with -1 does not
	 * stop the new thread at once, and its animate calls repaint. A ConsoleReader is then created
	 * and sent -run/.
	 */
	private final void startRunner()
	{
		$tx = "init";
		getRootPane().grabFocus();
		running = 1;
		new AnimationThread(this).start();
		metaRunner = new ConsoleReader(this);
		metaRunner.meta(new String[] { testMode ? "-test" : "", "-run/" });
	}
	
	/**
	 * Painting holds the same lock as the key ring and cell updates, so a frame never shows a
	 * half-applied code.
	 */
	public final void paint(Graphics g)
	{
		synchronized (screenCells)
		{
			paintScreen(g);
		}
	}
	
	public final void redraw()
	{
		repaint();
	}
	
	/**
	 * Ends the session in order: the animation flag, the status tags, the ConsoleReader's -end/,
	 * and then the frame.
	 */
	public final void destroy()
	{
		running = -1;
		halt();
		terminate();
		endSession();
	}
	
	/**
	 * Stops colour changes and repaints in animate and stops the sound; AnimationThread keeps
	 * running.
	 */
	public final void stop()
	{
		$tx = "stop";
		running = 0;
		if (clip != null)
		{
			clip.stop();
		}
	}
	
	/**
	 * Resumes animation and loops the sound clip when one was loaded.
	 */
	public final void start()
	{
		$tx = "strt";
		running = 1;
		if (clip != null)
		{
			clip.loop();
		}
	}
	
	/**
	 * Applet entry point: builds the screen in applet mode, starts the runner, then loads the
	 * sound from the code base.
	 */
	public final void init()
	{
		$tx = "construct";
		
		initialize(0);
		$tx = "init";
		codeBaseUrl = "" + getCodeBase() + "";
		
		startRunner();
		clip = getAudioClip(getCodeBase(), soundFile);
	}
	
	/**
	 * With the default layout the window is 24 + 640 + 24 = 688 by 48 + 512 + 48 = 608 pixels, and
	 * the applet becomes its content. A key listener on the frame feeds the same handlers.
	 */
	private final void createFrame()
	{
		frame = new JFrame();
		frame.setTitle("H4XBAV title.." + $mx);
		frame.setBounds(frameX, frameY, originX + columns * cellWidth + rightMargin, originY + rows * cellHeight + bottomMargin);
		frame.setResizable(true);
		frame.setState(Frame.NORMAL);
		frame.setIconImage(java.awt.Toolkit.getDefaultToolkit().getImage("H$$ACK.IMG"));
		
		frame.addWindowListener(new WindowCloseListener(this));
		frame.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				onKeyPressed(e);
			}
			
			public void keyReleased(KeyEvent e)
			{
				onKeyReleased(e);
			}
			
			public void keyTyped(KeyEvent e)
			{
				onKeyTyped(e);
			}
			
		});
		
		frame.getContentPane().add(this);
		frame.setVisible(true);
	}
	
	/**
	 * Processes the arguments in order and always returns an empty string. -test turns on test
	 * mode and printing; -end/ ends the session. An argument starting with # stores the rest as
	 * $mx, loads the sound from the working directory, and builds the frame before initialising in
	 * mode 1 and starting the runner.
	 */
	final String meta(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String arg1 = args[i];
			if (arg1.toLowerCase().equals("-test")) testMode = true;
			if (testMode) System.out.println("V" + arg1);
			if (arg1.toLowerCase().startsWith("#"))
			{
				$mx = arg1.substring(1);
				// The working directory as a file URL, on Windows and elsewhere.
				codeBaseUrl = new java.io.File(System.getProperty("user.dir")).toURI().toString();
				try
				{
					// If loading fails, clip keeps its earlier value, and the sound keys and start
					// skip a null clip.
					clip = Applet.newAudioClip(new URL(codeBaseUrl + soundFile));
				}
				catch (Exception ex)
				{
				}
				createFrame();
				initialize(1);
				startRunner();
				resume();
			}
			if (arg1.toLowerCase().startsWith("-end/"))
			{
				running = -1;
				endSession();
			}
		}
		return "";
	}
	
	/**
	 * Applies one code directly under the screen lock, bypassing the key ring.
	 */
	final void type(int chr)
	{
		synchronized (screenCells)
		{
			processCode(chr);
		}
	}
	
	/**
	 * Returns the next pending code without applying it: replayed input characters first, then
	 * queued keys, or -1 when nothing is pending. The emptiness test is made before the lock is
	 * taken.
	 */
	final int scan(int pos)
	{
		if (keyCount > 0 || inputIndex < inputText.length())
		{
			synchronized (screenCells)
			{
				if (inputIndex < inputText.length())
				{
					return inputText.charAt(inputIndex++) & 0xff;
				}
				else
				{
					keyReadPos++;
					if (keyReadPos >= keyBufferSize) keyReadPos = 0;
					keyCount--;
					return keyBuffer[keyReadPos];
				}
			}
		}
		else
		{
			return -1;
		}
	}
}
