/*
 * A Swing viewer and editor for the bits of a file. The File menu's Open reads every byte into the
 * shared static list buff and installs an EditPanel that draws each byte as an eight-digit binary
 * box with its character below. A ControlPanel holds a scrollbar and a byte-offset label. Clicking
 * a bit sets a cursor; arrow keys move it, '0' and '1' change that bit in buff, and 's' or the
 * Save items write buff back byte by byte. Scrolling is held in EditPanel.currOffset, the index of
 * the first byte drawn, which both the scrollbar and the key handler change.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class FileTest {
	/**
	 * Whole contents of the open file, one Integer from 0 to 255 per byte; null until an Open
	 * succeeds.
	 */
	static ArrayList<Integer> buff;
	/**
	 * File being edited; Open sets it only after a full read, while Save As replaces it with the
	 * chosen target before writing.
	 */
	static File file;

	public static void main(String[] args) {
		JFrame frame = new JFrame("");
		MenuStuff stuff = new MenuStuff(frame);
		
		frame.setSize(900, 300);
		frame.setLayout(new BorderLayout());

		frame.setJMenuBar(stuff.getMenuBar());
		frame.setVisible(true);
		// Closing the window ends the JVM, as the Exit item does.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	/**
	 * Builds the File menu and routes all four items to one ActionStuff, which tells them apart by
	 * event source.
	 */
	static class MenuStuff {
		public JMenu menu;
		public JMenuBar menubar;
		public JMenuItem openfileitem;
		public JMenuItem savefileitem;
		public JMenuItem saveasfileitem;
		public JMenuItem exititem;
		public JFileChooser openfile;
		public JFileChooser savefile;
		public int fileChooserResult;
		public ActionStuff handle;
		
		public MenuStuff (JFrame frame) {
			// The handler reads the item fields only when a click arrives, and they are all
			// assigned below before the menu bar is returned.
			handle = new ActionStuff(frame);
			
			openfile = new JFileChooser();
			openfile.setFileSelectionMode(JFileChooser.FILES_ONLY); 
			savefile = new JFileChooser();
			savefile.setFileSelectionMode(JFileChooser.FILES_ONLY); 
			
			menu = new JMenu("File");
			menu.setMnemonic('F');

			openfileitem = new JMenuItem("Open");
			openfileitem.addActionListener(handle);
			this.menu.add(openfileitem);

			savefileitem = new JMenuItem("Save");
			savefileitem.addActionListener(handle);
			this.menu.add(savefileitem);

			saveasfileitem = new JMenuItem("Save As");
			saveasfileitem.addActionListener(handle);
			this.menu.add(saveasfileitem);
			
			exititem = new JMenuItem("Exit");
			exititem.addActionListener(handle);
			this.menu.add(exititem);
			
			menubar = new JMenuBar();
			menubar.add(this.menu);
		}
		
		public JMenuBar getMenuBar() {
			return menubar;
		}

		public void setMenu(JMenu m) {
			menu = m;
		}

		/** returns <b>a reference to</b> the File object currently being edited. */
		public File getFile() {
			return file;
		}
		
		/**
		 * Writes the class-wide static field, so it changes what Save and Save As target.
		 */
		public void setFile(File f) {
			file = f;
		}
		
		public class ActionStuff implements ActionListener{
			JFrame frame;
			
			public ActionStuff(JFrame frame) {
				this.frame = frame;
			}
			
			/**
			 * Save and Save As are skipped while no file is open, since both need file and buff.
			 */
			public void actionPerformed(ActionEvent event) {
				//Open File
				if(event.getSource() == openfileitem) {
					// JFileChooser uses the parent directory when given a plain file, so the
					// dialog opens beside the current file.
					if(file!=null) openfile.setCurrentDirectory(file);
		            fileChooserResult = openfile.showOpenDialog(frame);	
		    		
		            // Only a cancel stops the open; any other result goes on to read the selected
		            // file.
		            if(fileChooserResult != JFileChooser.CANCEL_OPTION) {
		            		File chosen = openfile.getSelectedFile();
		            		
		            		ArrayList<Integer> read = new ArrayList<Integer>();
		            		int b;
		            		try {
		            			FileInputStream fr = new FileInputStream(chosen);
								
		            			// read() yields each byte as 0 to 255 and -1 at end of stream, so
		            			// the list holds unsigned values.
		            			while ((b = fr.read()) != -1) {
									read.add(b);
								}
							    fr.close(); 
							} catch (IOException e) {e.printStackTrace(); return;}
		            		// Both shared fields are replaced together, only after the whole file
		            		// was read.
		            		file = chosen; buff = read;
		            		//Add panel to window
		            		frame.setTitle(frame.getTitle()+":"+file.getPath());
		            		// Clearing old panels and key listeners stops keystrokes from reaching
		            		// the previous EditPanel.
		            		frame.getContentPane().removeAll();
		            		for (KeyListener k : frame.getKeyListeners()) frame.removeKeyListener(k);
	            			EditPanel edit = new EditPanel(file.getAbsolutePath());
		            		frame.add(edit, BorderLayout.CENTER);
		            		frame.addKeyListener(new KeyResponder(edit));
		            		// ControlPanel's constructor already reads editPanel's offset and grid
		            		// size, and EditPanel.paintComponent needs controlPanel, so it is
		            		// linked before the frame is validated and painted.
		            		ControlPanel cpan = new ControlPanel(edit);
		            		edit.setControlPanel(cpan);
		            		frame.add(cpan, BorderLayout.NORTH);
		            		
		            		// Lays out the newly added components so they show without a resize.
		            		frame.invalidate();
		            		frame.validate();
		            }
				//Save
				} else if(event.getSource() == savefileitem && file!=null) {
            			// Writes buff back to the same path; write(int) keeps the low eight bits
            			// of each value.
            			try {
            				FileOutputStream fr = new FileOutputStream(file.getPath());
            				for (Integer i : buff) {
							     fr.write(i);
							}
            				fr.close();
						} catch (IOException e) {e.printStackTrace();}
				//Save as
				} else if(event.getSource() == saveasfileitem && file!=null) {
					savefile.setCurrentDirectory(file);
		            fileChooserResult = savefile.showSaveDialog(frame);	
		    		
		            if(fileChooserResult != JFileChooser.CANCEL_OPTION) {
		            		// file is replaced before writing, so later Save goes to the new path.
		            		file = savefile.getSelectedFile();
            			try {
            				FileOutputStream fr = new FileOutputStream(file.getPath());
            				for (Integer i : buff) {
							     fr.write(i);
							}
            				fr.close();
						} catch (IOException e) {e.printStackTrace();}
		            } 
				}
				else if(event.getSource() == exititem) {
					System.exit(0);
				}
			}
		}
	}
	
	
	/**
	 * Scrollbar whose 0 to 300 range stands for the whole file, plus a label with the selected
	 * byte's index.
	 */
	static class ControlPanel extends JPanel {
		JScrollBar hbar;
		EditPanel editPanel;
		/**
		 * Offset chosen on the scrollbar but not yet applied; null means nothing is pending.
		 */
		Integer lastSelectedOffset=null;
		/**
		 * 1 while a mouse button is held on the scrollbar, so dragging only records an offset and
		 * the jump happens on release.
		 */
		int mouseState = 0;
		JLabel byteOffset; 
		
		ControlPanel(EditPanel editPanel) {
			this.editPanel = editPanel;
			// Initial value and extent are placeholders; recalibrate below replaces them at once.
			hbar = new JScrollBar(JScrollBar.HORIZONTAL,0,100,0,300);
			hbar.setPreferredSize(new Dimension(400,15));
			recalibrate();
			add(hbar);
			add(new JLabel("byte offset:"));
			this.add(byteOffset = new JLabel("no bit selected"));
			hbar.addAdjustmentListener(new Listener()); 
			hbar.addMouseListener(new Mouser());
		}
		public void updateByteOffsetDisplay(int offset) { byteOffset.setText(Integer.toString(offset)); }
		/**
		 * Maps currOffset and the visible byte count onto the bar's range with rounding. With 1000
		 * bytes, currOffset 200 and a 20 by 14 grid: value 0.5+200/1000*300 = 60.5, so 60; extent
		 * 0.5+280/1000*300 = 84.5, so 84. Returns true only when something changed, so the caller
		 * repaints only then.
		 */
		public boolean recalibrate() {
			double min = hbar.getMinimum();
			double max = hbar.getMaximum();
			int displayoffset = (int) (0.5 + (double) editPanel.currOffset / buff.size()*(max-min));
			int displaysize = (int) (0.5 + (double) (editPanel.maxRows * editPanel.maxCols) / buff.size() *(max-min)); 
			if(displayoffset!=hbar.getValue() || displaysize!=hbar.getVisibleAmount()) {		
				hbar.setValue(displayoffset);
				hbar.setVisibleAmount(displaysize);
				return true; 
			} else
				return false;
		}
		public class Listener implements AdjustmentListener {
			public void adjustmentValueChanged(AdjustmentEvent event) {
				double min = hbar.getMinimum();
				double max = hbar.getMaximum();
				// Inverse of recalibrate, truncating: value 60 with 1000 bytes gives 60/300*1000 =
				// 200.
				int offset = (int) (event.getValue()/(max-min)*buff.size()); 
				lastSelectedOffset = offset; 
				if(mouseState==0) updateEditPanel();
			}
		}
		/**
		 * Applies a pending offset only if it differs from the current one, then clears it, so a
		 * press and release without dragging leaves the view alone.
		 */
		public void updateEditPanel () {
			if(lastSelectedOffset!=null && lastSelectedOffset!=editPanel.currOffset) {
				editPanel.currOffset=lastSelectedOffset; 
				editPanel.repaint(); 
			}
			lastSelectedOffset=null; 
		}
		public class Mouser extends MouseAdapter {
			public void mousePressed(MouseEvent e) { mouseState=1; }
			public void mouseReleased(MouseEvent e) { mouseState=0; updateEditPanel(); } 
		}
	}
	/**
	 * Draws a grid of maxRows by maxCols bytes starting at currOffset; each byte takes two box
	 * heights, the binary box on top and its character below.
	 */
	static class EditPanel extends JPanel {
		RenderingHints hints;
		String fileName;
		int fontSizeBin;
		double binBoxPadding;
		Color backgroundColor = new Color(240, 235, 236, 255);
		/**
		 * Indexed by byte index parity, so neighbouring bytes alternate colours.
		 */
		Color[] binBoxColor = { new Color(255, 153, 153, 255), new Color(153, 255, 255, 255) };
		Color binColor = new Color(0, 0, 255, 255);
		Color cursorColor = new Color(255, 255, 255, 255);
		/**
		 * Only shifts x in getPos; stays at 0,0.
		 */
		Point2D.Double origin = new Point2D.Double(0, 0);
		float descent, leading;
		double stringHeight;
		double binBoxWidth;
		double binBoxHeight;
		/**
		 * Defaults used before the first paint, for example by ControlPanel's constructor;
		 * recalibrate then derives them from the panel size.
		 */
		int maxRows = 20, maxCols = 14;
		boolean cursorActive = false; // indicates when the bit under cursor has been selected.
		BitPos cursorPos = null; // location of bit cursor (if there is one)
		int currOffset = 0; // starting index of first byte entry in maxRows*maxCols to be displayed
		/**
		 * Must be set before the first paint, since paintComponent calls its recalibrate.
		 */
		ControlPanel controlPanel = null; 
		
		/**
		 * Shows the cursor's byte index; does nothing until a bit has been clicked.
		 */
		public void cursorPosDisplayUpdate() {
			if(cursorActive) { controlPanel.updateByteOffsetDisplay(cursorPos.i); } 
		}
		
		public EditPanel(String fileName) {
			setBackground(backgroundColor);
			this.fileName = fileName;

			fontSizeBin = 12;
			binBoxPadding = 1;

			hints = new RenderingHints(null);
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			addMouseListener(new MouseClickResponder());
		}
		
		public void setControlPanel(ControlPanel c) { controlPanel = c; }
		  
		/**
		 * Measures eight digits in the bold font and adds padding on each side to size one box,
		 * then fits boxes to the panel. For a 70 by 15 string, boxes are 72 by 17, and a 900 by
		 * 250 panel gives 12 columns and 250/34 = 7 rows.
		 */
		void recalibrate(Graphics2D g) {
			// set font
			Font font = new Font("Free Monospaced", Font.BOLD, fontSizeBin);
			g.setFont(font);
			// get display dimensions
			String placeholderString_bin = "00000000";
			FontRenderContext frc = g.getFontRenderContext();
			Rectangle2D bounds = font.getStringBounds(placeholderString_bin, frc);
			LineMetrics metrics = font.getLineMetrics(placeholderString_bin, frc);
			descent = metrics.getDescent();
			leading = metrics.getLeading();

			stringHeight = bounds.getHeight();

			binBoxWidth = bounds.getWidth() + 2 * binBoxPadding;
			binBoxHeight = bounds.getHeight() + 2 * binBoxPadding;

			maxCols = (int) (getWidth() / binBoxWidth);
			// Halved because every byte uses two box heights.
			maxRows = (int) (getHeight() / (2 * binBoxHeight));
		}

		/**
		 * Fills from the last character backwards with n%2, so 5 gives "00000101"; 48 plus the
		 * remainder gives the character '0' or '1'.
		 */
		static String byteToBin(int n) {
			char[] ret = new char[8];

			for (int i = 7; i >= 0; i--) {
				ret[i] = (char) (48 + n % 2);
				n = n / 2;
			}
			return new String(ret);
		}

		/**
		 * Clears the character half; lowerLeft is the top-left corner in screen coordinates, so
		 * this box starts one box height below it.
		 */
		void printASCIIBox(Point2D.Double lowerLeft, Graphics2D g) {
			g.setColor(backgroundColor);

			// draw outer bounding rectangle
			Rectangle2D.Double border = new Rectangle2D.Double(lowerLeft.getX(), lowerLeft.getY() + binBoxHeight,
					binBoxWidth, binBoxHeight);
			g.fill(border);
		}

		/**
		 * Fills only the rectangle; text comes later in printBinBoxText so the cursor highlight
		 * can sit between fill and digits.
		 */
		void printBinBox(String binString, Point2D.Double lowerLeft, Color color, double binBoxWidth,
				double binBoxHeight, double stringHeight, double descent, Graphics2D g) {
			g.setColor(color);

			// draw outer bounding rectangle
			Rectangle2D.Double border = new Rectangle2D.Double(lowerLeft.getX(), lowerLeft.getY(), binBoxWidth,
					binBoxHeight);
			g.fill(border);
		}

		void printBinBoxText(String binString, Point2D.Double lowerLeft, Color color, double binBoxWidth,
				double binBoxHeight, double stringHeight, double descent, Graphics2D g) {
			g.setColor(binColor);

			// The baseline is set at stringHeight minus descent below the top so the digits fall
			// inside the box; the color argument is ignored in favour of binColor.
			g.drawString(binString, (float) (lowerLeft.getX() + binBoxPadding),
					(float) (lowerLeft.getY() + stringHeight - descent + binBoxPadding));
		}

		/**
		 * Turns absolute index n into a cell relative to currOffset. With maxCols 12, currOffset
		 * 24 and n 50: off 26, row 2, col 2, drawn at x 2 box widths and y 4 box heights.
		 */
		public void paintOneBin(Graphics2D g, int n) {
			int off = n - currOffset;
			
			int row = off / maxCols;
			int col = off % maxCols;
			
			Point2D.Double loc = new Point2D.Double(col * binBoxWidth, row * 2 * binBoxHeight);

			// background string box
			printASCIIBox(loc, g);
			// binary string box
			printBinBox(byteToBin(buff.get(n)), loc, binBoxColor[n % 2], binBoxWidth, binBoxHeight, stringHeight, descent,
					g);

			// draw bold cursor where it belongs.
			if (cursorActive && cursorPos.i == n) {
				// Each bit gets an eighth of the inner width; the highlight for bit j covers the
				// full box height.
				double bitwidth = (binBoxWidth - 2 * binBoxPadding) / 8;
				Rectangle2D.Double bold = new Rectangle2D.Double(loc.getX() + binBoxPadding + cursorPos.j * bitwidth,
						loc.getY(), bitwidth, binBoxHeight);
				g.setColor(cursorColor);
				g.fill(bold);
			}
			printBinBoxText(byteToBin(buff.get(n)), loc, binBoxColor[n % 2], binBoxWidth, binBoxHeight, stringHeight,
					descent, g);
			// draw the letter.
			double x = loc.getX() + binBoxWidth / 2;
			double y = loc.getY() + binBoxHeight;

			g.setColor(binColor);

			int ch = buff.get(n);
			// Values outside the printable range 32 to 126 are drawn as one fixed substitute
			// character.
			if (ch < 32 || ch >= 127)
				ch = 183;
			g.drawString("" + ((char) ch), (float) (x + binBoxPadding),
					(float) (y + stringHeight - descent + binBoxPadding));
		}

		/**
		 * Draws a single cell straight onto the component outside the normal paint cycle, for
		 * cursor updates after clicks and key moves, then disposes the graphics context.
		 */
		public void paintOneBin(int n) {
			Graphics2D g = (Graphics2D) getGraphics();
			g.setRenderingHints(hints);
			g.setFont(new Font("Free Monospaced", Font.BOLD, fontSizeBin));

			paintOneBin(g, n);
			g.dispose();
		}

		public void repaintBins() {
			Graphics2D g = (Graphics2D) getGraphics();
			g.setRenderingHints(hints);
			g.setFont(new Font("Free Monospaced", Font.BOLD, fontSizeBin));
			// Redraws the visible cells with the current grid size, without recalibrating.
			for (int i = 0; i < maxRows * maxCols & i + currOffset < buff.size(); i++)
				paintOneBin(g, i + currOffset);
		}

		@Override
		public void paintComponent(Graphics graph) {
			super.paintComponent(graph);
			Graphics2D g = (Graphics2D) graph;

			g.setRenderingHints(hints);

			// Grid size is recomputed from the current panel size before the scrollbar mapping and
			// the drawing loop use it.
			recalibrate(g);
			if(controlPanel.recalibrate()) controlPanel.repaint();
			
			g.setFont(new Font("Free Monospaced", Font.BOLD, fontSizeBin));

			for (int i = 0; i < maxRows * maxCols && i+currOffset < buff.size(); i++)
				paintOneBin(g, i+currOffset);
		}
		
		/**
		 * i is an index into buff; j is the bit from 0, the most significant, to 7.
		 */
		class BitPos {
			public int i, j;

			public BitPos(int n, int b) {
				i = n;
				j = b;
			}

			/**
			 * Steps to bit 7 of the previous byte at a byte edge, and stays put at byte 0 bit 0.
			 */
			public void left() {
				if (j != 0)
					j--;
				else if (i > 0) {
					i--;
					j = 7;
				}
			}

			/**
			 * Steps to bit 0 of the next byte, stopping at the last byte's bit 7.
			 */
			public void right() {
				if (j != 7)
					j++;
				else if (i < buff.size() - 1) {
					i++;
					j = 0;
				}
			}
			/**
			 * Moves one grid row, keeping the bit, and only when the target byte exists.
			 */
			public void up() { 
				int idx = i - maxCols; 
				if(idx >= 0) i = idx; 
			}
			public void down() {
				int idx = i + maxCols; 
				if(idx < buff.size()) i = idx; 
			}
			
			// sets the value of the bit to either 1 or 0
			public void set(int n) {
				// Bit j maps to mask 1<<(7-j), so j 0 is 0x80; clearing uses the inverse, for
				// example j 2 gives mask 0x20 and clears with 0xdf.
				int b = buff.get(i);
				if (n == 1)
					buff.set(i, b | (1 << (7 - j)));
				else
					buff.set(i, b & (0xff ^ (1 << (7 - j))));
			}
		}

		int bitAt(int n, int i) {
			// Extracts bit i with index 0 as the most significant, matching BitPos.j.
			return (n >> (7 - i)) % 2;
		}

		/**
		 * Given y point and x point, return which byte position and which bit position
		 * the point is tangent to
		 *
		 */
		public BitPos getPos(double xx, double yy) {
			// first find out if byte is in the list of bits displayed.
			int rows = (int) (yy / (2 * binBoxHeight));
			double yInRow =  yy - rows*2*binBoxHeight; 
			
			if (rows >= maxRows || yInRow > binBoxHeight)
				return null;
			else {
				double x = xx - origin.getX();
				// find out which column point is in, if at all
				int cols = (int) (x / binBoxWidth);
				// The padding is subtracted before dividing by bit width, so a click in the left
				// padding truncates toward 0 and lands on bit 0; the cap keeps the right padding
				// on bit 7.
				int bit = Math.min(7, (int) ((x - cols * binBoxWidth - binBoxPadding)
						/ ((binBoxWidth - 2 * binBoxPadding) / 8)));

				int n = currOffset + cols+maxCols*rows;
				// Points past the last column or past the end of the file give null.
				return cols >= maxCols || n >= buff.size() ? null : new BitPos(n, bit);
			}
		}
		class MouseClickResponder extends MouseAdapter {
			public void mouseClicked(MouseEvent e) {
				BitPos bp = getPos(e.getX(), e.getY());

				if (bp != null) {
					final int i = bp.i;
					// The previous index is saved before cursorPos is replaced so its highlight
					// can be redrawn away.
					final int prevI = cursorActive ? cursorPos.i : i;
					cursorActive = true;
					cursorPos = bp;
					cursorPosDisplayUpdate(); 
					
					// Redraws the new and old cells later on the event queue, rechecking each
					// index against buff's size first.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							if(i<buff.size()) paintOneBin(i);
							if (prevI != i&& prevI<buff.size()) {
								paintOneBin(prevI);
							}
						}
					});
				}
			}
		}

		class MouseTracker extends MouseMotionAdapter {
			public void mouseMoved(MouseEvent e) {
			}
		}

	}

	/**
	 * Registered on the frame; ignores every key until a bit has been clicked.
	 */
	static class KeyResponder extends KeyAdapter {
		EditPanel panel;

		KeyResponder(EditPanel _panel) {
			panel = _panel;
		}

		public void keyPressed(KeyEvent e) {
			if (panel.cursorActive) {
				// Byte index before the move, used both to scroll by the distance moved and to
				// redraw the old cell.
				int im = panel.cursorPos.i;
				
				if (e.getKeyCode() == KeyEvent.VK_LEFT) { panel.cursorPos.left();  panel.cursorPosDisplayUpdate(); }
				else if (e.getKeyCode() == KeyEvent.VK_RIGHT) { panel.cursorPos.right();  panel.cursorPosDisplayUpdate(); }
				else if (e.getKeyCode() == KeyEvent.VK_UP) { panel.cursorPos.up();  panel.cursorPosDisplayUpdate(); }
				else if (e.getKeyCode() == KeyEvent.VK_DOWN) { panel.cursorPos.down();  panel.cursorPosDisplayUpdate(); }
				else if (e.getKeyChar() == '0') { panel.cursorPos.set(0); }
				else if (e.getKeyChar() == '1') { panel.cursorPos.set(1); }
				else if (e.getKeyChar() == 's') {
        				try {
        					// Writes to the path the panel was created with.
        					FileOutputStream fr = new FileOutputStream(panel.fileName);
        					for (Integer i : buff)
							     fr.write(i);
        					fr.close();
					} catch (IOException e1) {e1.printStackTrace();}
				}
				
				// scroll when the cursor leaves the visible area
				final int i = panel.cursorPos.i;
				boolean afixshouldbemade = false; 
				// Scrolls by the distance moved. With 84 visible bytes, currOffset 0 and the
				// cursor at 80, pressing down moves to 92; 92 is at least 84, so currOffset
				// becomes 12, one row.
				if (i - panel.currOffset >= panel.maxRows * panel.maxCols) {
					panel.currOffset += i - im ;  
					afixshouldbemade = true; 
				}
				// Moving above the first visible byte scrolls back by the same distance.
				if(i - panel.currOffset < 0) { 
					panel.currOffset += i - im ;  
					afixshouldbemade = true; 
				}
				// A shifted view needs a full repaint; otherwise only the new and old cells are
				// redrawn.
				if(afixshouldbemade) {
					panel.repaint();
				}
				else {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							panel.paintOneBin(i);
							if (im != i) panel.paintOneBin(im);
						}
					});
				}
			}
		}
	}
}
