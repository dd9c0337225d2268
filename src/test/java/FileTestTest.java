/*
 * Drives FileTest's window end to end with real Swing components on the event dispatch thread.
 * Each test starts with the static file and buff cleared and a fresh frame carrying a MenuStuff
 * menu bar. Dialogs are replaced by a Chooser that answers at once, menu items are clicked, mouse
 * clicks land at computed bit positions and key presses go straight to the frame's key listeners.
 * Temporary files are written from and read back as unsigned ints, so assertions compare plain
 * numbers such as 255 rather than -1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of FileTest, driven through its own classes joined as main joins them; needs a display. */
public class FileTestTest {
	/**
	 * Each test gets its own directory, removed afterwards, so files written by the save tests
	 * never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	JFrame frame;
	FileTest.MenuStuff stuff;

	/** The user's part of a file dialog: answers at once with the chosen file. */
	static class Chooser extends JFileChooser {
		/**
		 * The value both show methods return, such as APPROVE_OPTION or CANCEL_OPTION; no dialog
		 * appears, so no user input is needed.
		 */
		int answer;

		Chooser(File f, int answer) {
			setSelectedFile(f);
			this.answer = answer;
		}

		public int showOpenDialog(Component parent) { return answer; }

		public int showSaveDialog(Component parent) { return answer; }
	}

	@Before
	public void start() throws Exception {
		// Both fields are static and outlive a test; clearing them stops one test's open file from
		// being saved by the next.
		FileTest.file = null;
		FileTest.buff = null;
		// The 900 by 300 size matches what the first test asserts for main's window, so position
		// helpers such as at see the same layout the program would.
		edt(() -> {
			frame = new JFrame("");
			stuff = new FileTest.MenuStuff(frame);
			frame.setSize(900, 300);
			frame.setLayout(new BorderLayout());
			frame.setJMenuBar(stuff.getMenuBar());
			frame.setVisible(true);
		});
	}

	@After
	public void stop() throws Exception {
		// Disposing matters because the first test finds main's window among all showing frames
		// other than this one.
		edt(() -> frame.dispose());
	}

	/**
	 * invokeAndWait blocks until r has finished and rethrows its failure wrapped, so an assertion
	 * failing inside r still fails the test; it must not be called from the event thread itself.
	 */
	static void edt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/**
	 * Taking ints lets tests write 200 or 255 without casts; the cast keeps the low eight bits, so
	 * 200 is stored as -56 and read returns 200.
	 */
	File file(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return Files.write(tmp.newFile().toPath(), b).toFile();
	}

	/**
	 * Byte i holds i mod 256, e.g. byte 300 holds 44, giving files long enough to need scrolling.
	 */
	File counting(int size) throws Exception {
		int[] b = new int[size];
		for (int i = 0; i < size; i++) b[i] = i % 256;
		return file(b);
	}

	static int[] read(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		int[] r = new int[b.length];
		// Masking undoes sign extension: a stored byte -1 comes back as 255.
		for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xff;
		return r;
	}

	/** File > Open with the file chosen; returns the EditPanel it put into the frame, painted. */
	FileTest.EditPanel open(File f) throws Exception {
		// The menu action only sees this Chooser if it is swapped in before the click.
		stuff.openfile = new Chooser(f, JFileChooser.APPROVE_OPTION);
		edt(stuff.openfileitem::doClick);
		FileTest.EditPanel edit = null;
		for (Component c : frame.getContentPane().getComponents())
			if (c instanceof FileTest.EditPanel) edit = (FileTest.EditPanel) c;
		paint(edit);
		return edit;
	}

	static void paint(FileTest.EditPanel edit) throws Exception {
		edt(() -> edit.paintImmediately(0, 0, edit.getWidth(), edit.getHeight()));
	}

	/** The point in the panel of bit b of byte n. */
	static Point at(FileTest.EditPanel e, int n, int b) {
		// off counts from the first shown byte; off / maxCols is the row and off % maxCols the
		// column.
		int off = n - e.currOffset;
		// The box width less padding on both sides is split into eight equal bit slots.
		double bit = (e.binBoxWidth - 2 * e.binBoxPadding) / 8;
		// With binBoxWidth 100 and binBoxPadding 10, each slot is 10 wide, so bit 0 of the second
		// column sits at x = 100 + 10 + 5 = 115; each row is two box heights tall because a
		// character row sits under the bit boxes.
		return new Point((int) ((off % e.maxCols) * e.binBoxWidth + e.binBoxPadding + (b + 0.5) * bit),
				(int) ((off / e.maxCols) * 2 * e.binBoxHeight + e.binBoxHeight / 2));
	}

	/** A mouse click on the frame at that point of the panel: it goes to the component on top there. */
	void click(FileTest.EditPanel e, Point p) throws Exception {
		edt(() -> {
			// The point is taken into content-pane coordinates to find whichever component is on
			// top there, then into that component's own coordinates, as a real click would arrive.
			Point q = SwingUtilities.convertPoint(e, p, frame.getContentPane());
			Component c = SwingUtilities.getDeepestComponentAt(frame.getContentPane(), q.x, q.y);
			q = SwingUtilities.convertPoint(frame.getContentPane(), q, c);
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, q.x, q.y, 1, false));
		});
		// The queue runs tasks in order, so this empty task waits for anything the handler posted
		// with invokeLater.
		edt(() -> {});
	}

	void key(int code, char ch) throws Exception {
		edt(() -> {
			// Calling keyPressed directly makes focus irrelevant; only the pressed event is sent,
			// never typed or released.
			for (KeyListener k : frame.getKeyListeners())
				k.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
		});
		edt(() -> {});
	}

	void key(int code) throws Exception {
		// Arrow keys carry no character.
		key(code, KeyEvent.CHAR_UNDEFINED);
	}

	/** The cursor is in the view. */
	static void assertShown(FileTest.EditPanel e) {
		int shown = e.cursorPos.i - e.currOffset;
		// The view holds maxRows * maxCols bytes starting at currOffset.
		assertTrue(e.cursorPos.i + " at " + e.currOffset, 0 <= shown && shown < e.maxRows * e.maxCols);
	}

	@Test
	public void startOpensTheWindowWithItsFileMenu() throws Exception {
		FileTest.main(new String[0]);
		JFrame main = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f != frame) main = (JFrame) f;
		// Checked right after main returns, with no painting or waiting in between.
		assertTrue("the menu bar is laid out at once", main.getJMenuBar().getHeight() > 0);
		assertEquals(900, main.getWidth());
		assertEquals(300, main.getHeight());
		JMenu menu = main.getJMenuBar().getMenu(0);
		assertEquals("File", menu.getText());
		String[] items = new String[menu.getItemCount()];
		for (int i = 0; i < items.length; i++) items[i] = menu.getItem(i).getText();
		assertArrayEquals(new String[] { "Open", "Save", "Save As", "Exit" }, items);
		JFrame shown = main;
		edt(() -> shown.dispose());
	}

	@Test
	public void openShowsTheBytesAndCancelChangesNothing() throws Exception {
		File f = file(65, 0, 200);
		FileTest.EditPanel edit = open(f);
		assertEquals(Arrays.asList(65, 0, 200), FileTest.buff);
		assertTrue(frame.getTitle().endsWith(":" + f.getPath()));
		BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
		assertSame(edit, layout.getLayoutComponent(BorderLayout.CENTER));
		assertSame(edit.controlPanel, layout.getLayoutComponent(BorderLayout.NORTH));
		BufferedImage img = new BufferedImage(edit.getWidth(), edit.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> edit.paint(img.createGraphics()));
		// Samples each of the first two boxes at its middle, two pixels above its bottom edge.
		for (int n = 0; n < 2; n++)
			assertEquals("box colour", edit.binBoxColor[n].getRGB(),
					img.getRGB((int) ((n + 0.5) * edit.binBoxWidth), (int) edit.binBoxHeight - 2));

		// A cancelled open must leave buff and the panel untouched.
		stuff.openfile = new Chooser(file(1), JFileChooser.CANCEL_OPTION);
		edt(stuff.openfileitem::doClick);
		assertEquals(Arrays.asList(65, 0, 200), FileTest.buff);
		assertSame(edit, layout.getLayoutComponent(BorderLayout.CENTER));
	}

	@Test
	public void openingASecondFileReplacesTheFirst() throws Exception {
		File first = file(255, 255), second = file(255, 255, 255);
		open(first);
		FileTest.EditPanel edit = open(second);
		// Bit 0 is the most significant, so 0 clears it and 255 becomes 127; S must save only the
		// second, current file.
		click(edit, at(edit, 1, 0));
		key(KeyEvent.VK_0, '0');
		key(KeyEvent.VK_S, 's');
		assertArrayEquals(new int[] { 255, 255 }, read(first));
		assertArrayEquals(new int[] { 255, 127, 255 }, read(second));
	}

	@Test
	public void clickSelectsTheBitUnderItAndNothingOutsideTheBoxes() throws Exception {
		FileTest.EditPanel edit = open(file(1, 2, 3));
		Point last = at(edit, 2, 0);
		// One box width right of the last byte, on the same row, is past the data.
		click(edit, new Point(last.x + (int) edit.binBoxWidth, last.y));
		assertFalse(edit.cursorActive);
		assertEquals("no bit selected", edit.controlPanel.byteOffset.getText());

		click(edit, at(edit, 2, 5));
		assertEquals(2, edit.cursorPos.i);
		assertEquals(5, edit.cursorPos.j);
		assertEquals("2", edit.controlPanel.byteOffset.getText());
	}

	@Test
	public void arrowsMoveTheCursorAndTheViewFollows() throws Exception {
		FileTest.EditPanel edit = open(counting(1000));
		click(edit, at(edit, 0, 7));
		// Right from bit 7 wraps to bit 0 of the next byte; left wraps back.
		key(KeyEvent.VK_RIGHT);
		assertEquals(1, edit.cursorPos.i);
		assertEquals(0, edit.cursorPos.j);
		key(KeyEvent.VK_LEFT);
		assertEquals(0, edit.cursorPos.i);
		assertEquals(7, edit.cursorPos.j);
		key(KeyEvent.VK_DOWN);
		assertEquals(edit.maxCols, edit.cursorPos.i);
		assertEquals(Integer.toString(edit.maxCols), edit.controlPanel.byteOffset.getText());

		// After maxRows downs in all, the cursor is at the first byte below the initial view,
		// which must scroll.
		for (int r = 1; r < edit.maxRows; r++) key(KeyEvent.VK_DOWN);
		assertEquals(edit.maxRows * edit.maxCols, edit.cursorPos.i);
		assertShown(edit);
		paint(edit);
		// The thumb value is expected at three tenths of currOffset, rounded: currOffset 40 gives
		// 12.
		assertEquals((int) (0.5 + edit.currOffset * 0.3), edit.controlPanel.hbar.getValue());
	}

	@Test
	public void keysOneAndZeroSetAndClearTheBit() throws Exception {
		FileTest.EditPanel edit = open(file(0x41));
		click(edit, at(edit, 0, 0));
		key(KeyEvent.VK_1, '1');
		// Setting the most significant bit: 0x41 | 0x80 = 0xC1.
		assertEquals(0xC1, (int) FileTest.buff.get(0));
		key(KeyEvent.VK_0, '0');
		assertEquals(0x41, (int) FileTest.buff.get(0));
	}

	@Test
	public void keySWritesThePanelsFile() throws Exception {
		File f = file(0, 0);
		FileTest.EditPanel edit = open(f);
		click(edit, at(edit, 1, 7));
		// Bit 7 is the least significant, so byte 1 becomes 1.
		key(KeyEvent.VK_1, '1');
		key(KeyEvent.VK_S, 's');
		assertArrayEquals(new int[] { 0, 1 }, read(f));
	}

	@Test
	public void saveWritesTheCurrentFile() throws Exception {
		File none = new File(tmp.getRoot(), "none.bin");
		stuff.savefile = new Chooser(none, JFileChooser.APPROVE_OPTION);
		// Both items must write nothing while no file is open, even with an approving chooser.
		edt(stuff.savefileitem::doClick);
		edt(stuff.saveasfileitem::doClick);
		assertFalse("nothing open, nothing written", none.exists());
		File f = file(1, 2);
		open(f);
		// Changing buff directly shows Save writes buff's contents, not the file's old bytes.
		FileTest.buff.set(1, 9);
		edt(stuff.savefileitem::doClick);
		assertArrayEquals(new int[] { 1, 9 }, read(f));
	}

	@Test
	public void saveAsWritesTheChosenFileWhichBecomesCurrent() throws Exception {
		File f = file(1, 2), copy = new File(tmp.getRoot(), "copy.bin");
		open(f);
		FileTest.buff.set(1, 5);
		stuff.savefile = new Chooser(copy, JFileChooser.CANCEL_OPTION);
		edt(stuff.saveasfileitem::doClick);
		assertArrayEquals("cancel writes nothing", new int[] { 1, 2 }, read(f));
		stuff.savefile = new Chooser(copy, JFileChooser.APPROVE_OPTION);
		edt(stuff.saveasfileitem::doClick);
		assertArrayEquals(new int[] { 1, 5 }, read(copy));

		// After Save As, Save targets the copy and the original keeps its old bytes.
		FileTest.buff.set(0, 7);
		edt(stuff.savefileitem::doClick);
		assertArrayEquals(new int[] { 7, 5 }, read(copy));
		assertArrayEquals(new int[] { 1, 2 }, read(f));
	}

	@Test
	public void scrollBarMovesTheViewAndItsThumbFollows() throws Exception {
		FileTest.EditPanel edit = open(counting(1000));
		edt(() -> edit.controlPanel.hbar.setValue(150));
		// 150 maps to 500, the same three-tenths ratio the arrow test expects.
		assertEquals(500, edit.currOffset);
		paint(edit);
		// The thumb's length is three tenths of one view's byte count, rounded.
		assertEquals(Math.round(edit.maxRows * edit.maxCols * 0.3), edit.controlPanel.hbar.getVisibleAmount());
	}

	@Test
	public void byteToBinWritesEightBitsMostSignificantFirst() {
		assertEquals("00000000", FileTest.EditPanel.byteToBin(0));
		// 0xA5 is 1010 0101, written most significant bit first.
		assertEquals("10100101", FileTest.EditPanel.byteToBin(0xA5));
		assertEquals("11111111", FileTest.EditPanel.byteToBin(255));
	}

	@Test
	public void cursorStopsAtTheFirstAndLastBit() throws Exception {
		FileTest.EditPanel edit = open(file(1, 2, 3));
		click(edit, at(edit, 0, 0));
		// At the very first bit, left and up must leave the cursor where it is; likewise right and
		// down at the last bit.
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_UP);
		assertEquals(0, edit.cursorPos.i);
		assertEquals(0, edit.cursorPos.j);
		click(edit, at(edit, 2, 7));
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_DOWN);
		assertEquals(2, edit.cursorPos.i);
		assertEquals(7, edit.cursorPos.j);
	}

	@Test
	public void getPosFindsNoBitOutsideTheShownBoxes() throws Exception {
		FileTest.EditPanel edit = open(counting(1000));
		Point p = at(edit, 0, 3);
		assertEquals(3, edit.getPos(p.x, p.y).j);
		// x just inside the first box's right edge lies in its padding and still counts as bit 7.
		assertEquals("right padding of a box", 7, edit.getPos(edit.binBoxWidth - 0.5, p.y).j);
		// One box height lower is the character row beneath the boxes.
		assertNull("character row", edit.getPos(p.x, p.y + edit.binBoxHeight));
		assertNull("right of the last column", edit.getPos(edit.maxCols * edit.binBoxWidth + 1, p.y));
		assertNull("below the last row", edit.getPos(p.x, edit.maxRows * 2 * edit.binBoxHeight + 1));
	}

	@Test
	public void viewFollowsTheCursorBackUp() throws Exception {
		FileTest.EditPanel edit = open(counting(1000));
		edt(() -> edit.controlPanel.hbar.setValue(30));
		// Clicking the first shown byte and pressing up puts the cursor a row above the view,
		// which must scroll back to show it.
		click(edit, at(edit, edit.currOffset, 0));
		key(KeyEvent.VK_UP);
		assertShown(edit);
	}
}
