/*
 * Tests the KRes viewer window end to end by writing small encoded files into a temporary folder,
 * opening a Main on each, and then setting text, clicking controls and reading the results table
 * through Main's private fields. Every interaction goes through onEdt, so Swing state is only
 * touched on the event thread, and start must run first because it sets both file and main.
 * Positions in the expected rows count from the first data byte after the 3-byte header and point
 * at a string's first character, just past its length byte.
 */
package kres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window as a user does, on KRes files written into a temporary folder.
 */
public class MainTest
{
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so tests never share a
	 * file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Set by start; write reuses it, so the reload test overwrites the file the window already has
	 * open.
	 */
	private File file;
	private Main main;
	
	@Test
	public void startListsEveryStringWithItsPosition() throws Throwable
	{
		// "Hallo Welt" takes bytes 1 to 10 after its length byte at 0, so the next length byte is
		// at 11 and "Schwert" starts at 12.
		start("Hallo Welt", "Schwert", "hallo", "ABC", "Zwei\nZeilen");
		assertEquals(Arrays.asList("1 Hallo Welt", "12 Schwert", "20 hallo", "26 ABC", "30 Zwei\nZeilen"), rows());
	}
	
	@Test
	public void startListsExactlyTheStringsWhenTheKeyIsHigh() throws Throwable
	{
		// 4 + 4 + 4 + 165 bytes and 4 length bytes: 181 bytes of data, key 0xb5
		start("Eins", "Zwei", "Drei", "x".repeat(165));
		assertEquals(4, rows().size());
	}
	
	@Test
	public void lookupShowsTextAndHexRows() throws Throwable
	{
		start("Hallo Welt", "Schwert", "hallo", "ABC", "Zwei\nZeilen");
		type("txtID", "30");
		String value = this.<JTextArea>field("txtValue").getText();
		assertTrue(value, value.startsWith("Plain:\nZwei\nZeilen\n\nHEX:\nZwei.Zeile   5a 77 65 69 "));
		assertTrue(value, value.endsWith("\nn            6e "));
		
		// no number, and a position outside the data whose cache slot holds "Hallo Welt", twice
		for(String id : new String[] {"abc", "257", "257"})
		{
			type("txtID", id);
			assertEquals("", this.<JTextArea>field("txtValue").getText());
		}
	}
	
	@Test
	public void searchFiltersByCaseExactAndRegex() throws Throwable
	{
		start("Hallo Welt", "Schwert", "hallo", "ABC", "Zwei\nZeilen");
		type("txtSearch", "hallo");
		assertEquals(Arrays.asList("1 Hallo Welt", "20 hallo"), rows());
		click("cbExact");
		assertEquals(Arrays.asList("20 hallo"), rows());
		click("cbExact");
		type("txtSearch", "Hallo");
		click("cbCaseSensitive");
		assertEquals(Arrays.asList("1 Hallo Welt"), rows());
		click("cbCaseSensitive");
		
		// Without the regex option "^h" is searched as literal text, so nothing matches; with it
		// on, only the lower-case "hallo" is expected.
		type("txtSearch", "^h");
		assertEquals(0, rows().size());
		click("cbRegex");
		assertEquals(Arrays.asList("20 hallo"), rows());
		// An unclosed bracket must leave an empty table rather than throw, since onEdt would
		// rethrow any exception as a failure.
		type("txtSearch", "[");
		assertEquals(0, rows().size());
	}
	
	@Test
	public void ansehenShowsTheRightClickedStringInTheFirstTab() throws Throwable
	{
		start("Hallo Welt", "Schwert", "hallo", "ABC", "Zwei\nZeilen");
		// Searching "a" leaves rows 1, 20 and 26, because "ABC" also matches without case
		// sensitivity, so row 2 is "ABC".
		type("txtSearch", "a");
		onEdt(() ->
		{
			// the popup opens only on a window that is shown; row 0 is selected, row 2 right-clicked
			this.<JTabbedPane>field("tabControl").setSelectedIndex(1);
			main.setVisible(true);
			JTable table = field("tblResults");
			table.setRowSelectionInterval(0, 0);
			Rectangle cell = table.getCellRect(2, 1, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 1, true, MouseEvent.BUTTON3));
			((AbstractButton)this.<JPopupMenu>field("searchMenu").getComponent(0)).doClick();
			main.dispose();
		});
		assertEquals(0, this.<JTabbedPane>field("tabControl").getSelectedIndex());
		// Position 26 belongs to row 2, so the right-clicked row wins over the selected row 0.
		assertEquals("26", this.<JTextField>field("txtID").getText());
		assertTrue(this.<JTextArea>field("txtValue").getText().startsWith("Plain:\nABC\n"));
	}
	
	@Test
	public void reloadShowsWhatTheFileHoldsNow() throws Throwable
	{
		start("Alpha", "Beta", "Gamma");
		type("txtID", "7");
		// The new strings sit at 1, 7, 12 and 18: "Omega" ends at 5, its successor's length byte
		// is at 6, and so on.
		write("Omega", "Zeta", "Sigma", "Neu");
		onEdt(() -> main.getJMenuBar().getMenu(0).getItem(0).doClick());
		// An empty search lists every string again, so the rows show what the reload read.
		type("txtSearch", "");
		assertEquals(Arrays.asList("1 Omega", "7 Zeta", "12 Sigma", "18 Neu"), rows());
	}
	
	/** Writes a KRes file: the data length in 3 bytes, then each string's length byte and bytes, XOR-ed with its low byte. */
	private void write(String... strings) throws Throwable
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for(String s : strings)
		{
			// Only the low 8 bits of the length are written.
			data.write(s.length());
			data.write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		byte[] bytes = data.toByteArray();
		byte[] out = new byte[bytes.length + 3];
		out[0] = (byte)(bytes.length >> 16);
		out[1] = (byte)(bytes.length >> 8);
		out[2] = (byte)bytes.length;
		for(int i = 0; i < bytes.length; i++)
			out[i + 3] = (byte)(bytes[i] ^ out[2]);
		Files.write(file.toPath(), out);
	}
	
	private void start(String... strings) throws Throwable
	{
		file = new File(folder.getRoot(), "za.class");
		write(strings);
		onEdt(() -> main = new Main(new String[] {file.getPath()}));
	}
	
	private void type(String name, String text) throws Throwable
	{
		onEdt(() ->
		{
			JTextField field = field(name);
			field.setText(text);
			// setText raises no key event, so every key listener gets a synthetic release, as
			// typing would send.
			for(KeyListener l : field.getKeyListeners())
				l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
		});
	}
	
	private void click(String name) throws Throwable
	{
		onEdt(() -> this.<AbstractButton>field(name).doClick());
	}
	
	private List<String> rows() throws Throwable
	{
		List<String> rows = new ArrayList<>();
		// invokeAndWait blocks until the table has been read, so the list is complete when it is
		// returned.
		onEdt(() ->
		{
			JTable table = field("tblResults");
			for(int i = 0; i < table.getRowCount(); i++)
				rows.add(table.getValueAt(i, 0) + " " + table.getValueAt(i, 1));
		});
		return rows;
	}
	
	@SuppressWarnings("unchecked")
	private <T> T field(String name)
	{
		try
		{
			// Reads Main's private field by name; the unchecked cast only fails where the caller
			// uses the value as the wrong type.
			Field f = Main.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T)f.get(main);
		}
		catch(ReflectiveOperationException ex)
		{
			// Wrapping as an unchecked exception lets this helper be called inside the Runnable
			// lambdas that onEdt takes.
			throw new IllegalStateException(ex);
		}
	}
	
	/** Runs on the event thread and rethrows what the window's code threw there. */
	private void onEdt(Runnable r) throws Throwable
	{
		try
		{
			EventQueue.invokeAndWait(r);
		}
		catch(InvocationTargetException ex)
		{
			// Unwrapping keeps assertion errors and exceptions raised on the event thread in their
			// own type.
			throw ex.getCause();
		}
	}
}
