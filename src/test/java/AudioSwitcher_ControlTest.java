/*
 * Drives the running AudioSwitcher_Control window end to end through its Swing components and its
 * ports 7001 and 7002, while AudioSwitcher_Server from stubs records on port 7000 what the client
 * sends. Every chunk written to System.out is also copied into the shared buffer out, and mark
 * records where the current step's output begins. act and send move mark forward before acting,
 * waitFor polls a condition, and received returns what was printed up to a unique sync line. The
 * tests depend on the state earlier tests leave behind, such as the connection, the control values
 * and the server's client list and cue history.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The program binds its ports once, so it is started once for all tests, in target/test-run,
// with the server stand-in from stubs/ as its server; the tests run in name order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioSwitcher_ControlTest {
	static StringBuffer out = new StringBuffer();
	/**
	 * Offset into out where the latest act or send began; waitFor prints the text from here when
	 * it times out.
	 */
	static int mark;
	static JFrame frame;
	static JTable table;
	static JMenu menu;
	/**
	 * View of the second tab, holding one panel per vGroup while connected; its component count is
	 * how tests tell connected from reset.
	 */
	static Container levelsPanel;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Keep what the program and the stand-in print
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out) {
			public void write(byte[] b, int off, int len) throws IOException {
				// Bytes still reach the real stdout; each chunk is also decoded with the default
				// charset and appended to out.
				super.write(b, off, len);
				out.append(new String(b, off, len));
			}
		}, true));
		// The server's main loops forever accepting, so it gets its own thread; the path is
		// relative to the target/test-run working directory.
		new Thread(() -> {
			try {
				AudioSwitcher_Server.main(new String[] {"../../stubs"});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The server binds before it prints this line, so port 7000 accepts once the line appears.
		waitFor(() -> out.indexOf("Server stand-in listening") >= 0);

		// test1 expects the first two entries of this file to become menu items 0 and 1, with item
		// 3 reading Disconnect.
		FileWriter network = new FileWriter("network.txt");
		network.write("Local 127.0.0.1;\n\nUnreachable 127.0.0.2;\n");
		network.close();
		AudioSwitcher_Control.main(new String[0]);
		// If no frame has this title, frame stays null and the next statement throws.
		for(Frame f : Frame.getFrames()) {
			if(f.getTitle().equals("AudioSwitcher Control")) {
				frame = (JFrame) f;
			}
		}
		menu = frame.getJMenuBar().getMenu(0);
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		table = (JTable) ((JScrollPane) tabs.getComponentAt(0)).getViewport().getView();
		levelsPanel = (Container) ((JScrollPane) tabs.getComponentAt(1)).getViewport().getView();
	}

	/**
	 * Depth-first in component order, with a match listed before its own children; tests index
	 * into this order, e.g. toggle buttons 0 and 1 are the first group's and 2 is the second
	 * group's.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for(Component child : c.getComponents()) {
			if(type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if(child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 polls 50 ms apart, about 5 seconds, before failing.
		for(int i=0; i < 100; i++) {
			if(condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out; printed since last action:\n" + out.substring(mark));
	}

	// Does something in the window as a user would, on the event thread
	static void act(Runnable r) throws Exception {
		mark = out.length();
		SwingUtilities.invokeAndWait(r);
	}

	// Sends to the program's ports as its server does: a line, or a file after its name block
	static void send(int port, String data) throws Exception {
		mark = out.length();
		// Nothing is read back; closing ends the stream, so the receiver's read loop can finish.
		Socket socket = new Socket("127.0.0.1", port);
		socket.getOutputStream().write(data.getBytes());
		socket.close();
	}

	// What the stand-in received since the last action: the client sends before act() returns,
	// so it is all in before a line that the test sends after it
	static String received() throws Exception {
		// send moves mark, so the start is kept and restored, and the result covers the whole step
		// since the last action.
		int from = mark;
		// nanoTime makes each sync line unique, so a match left over from an earlier call can't
		// count.
		String sync = "sync " + System.nanoTime();
		send(7000, sync + "\n");
		mark = from;
		waitFor(() -> out.indexOf(sync, from) >= 0);
		return out.substring(from, out.lastIndexOf("\n", out.indexOf(sync, from)) + 1);
	}

	static void connect() throws Exception {
		act(() -> menu.getItem(0).doClick());
		// Connected means three vGroup panels and cue 1's name, with its quotes, from the server's
		// cue file.
		waitFor(() -> levelsPanel.getComponentCount() == 3 && "\"House Open\"".equals(table.getValueAt(0, 1)));
	}

	static void assertReset() throws Exception {
		// Reset means no panels, empty names, 300 rows numbered from integer 1 and no network item
		// selected.
		waitFor(() -> levelsPanel.getComponentCount() == 0 && "".equals(table.getValueAt(0, 1)));
		assertEquals(300, table.getRowCount());
		assertEquals(1, table.getValueAt(0, 0));
		assertFalse(menu.getItem(0).isSelected() || menu.getItem(1).isSelected());
	}

	@Test
	public void test1StartShowsEmptyWindow() throws Exception {
		// An empty task run on the event thread lets events queued during startup finish first.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(frame.isShowing());
		assertEquals("Network", menu.getText());
		assertEquals(4, menu.getItemCount());
		assertEquals("Local 127.0.0.1", menu.getItem(0).getText());
		assertEquals("Unreachable 127.0.0.2", menu.getItem(1).getText());
		assertEquals("Disconnect", menu.getItem(3).getText());
		assertEquals(300, table.getRowCount());
		for(int i=0; i < 300; i++) {
			assertEquals(i+1, table.getValueAt(i, 0));
			assertEquals("", table.getValueAt(i, 1));
		}
		assertEquals(0, find(levelsPanel, JSlider.class).size());
	}

	@Test
	public void test2ConnectShowsServerCuesAndFaders() throws Exception {
		// Item 1 points at an address with no server, so the item stays unselected and the server
		// logs nothing.
		act(() -> menu.getItem(1).doClick());
		assertFalse(menu.getItem(1).isSelected());
		assertFalse(received().contains("Received from"));

		connect();
		assertTrue(received().contains("Received from 127.0.0.1: clientAdd "));
		assertTrue(menu.getItem(0).isSelected());
		// Rows filled from the cue file hold string numbers; row 6, which the file doesn't list,
		// keeps integer 6 and an empty name.
		assertEquals("1", table.getValueAt(0, 0));
		assertEquals("Thunder", table.getValueAt(2, 1));
		assertEquals(6, table.getValueAt(5, 0));
		assertEquals("", table.getValueAt(5, 1));
		String[] names = {"Music", "FX", "Voice"};
		for(int i=0; i < 3; i++) {
			assertEquals(names[i], ((JLabel) ((JPanel) levelsPanel.getComponent(i)).getComponent(0)).getText());
		}
	}

	@Test
	public void test3SelectingRowFiresCue() throws Exception {
		// Selecting a row sends its cue; the program then clears the selection and prints the cue
		// notice the server passes back.
		act(() -> table.setRowSelectionInterval(1, 1));
		assertTrue(received().contains(": cue 2\n"));
		waitFor(() -> out.indexOf(" - (cue 2) Preshow Music", mark) >= 0);
		assertEquals(-1, table.getSelectedRow());
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void test4FaderTrimMuteSoloAreSent() throws Exception {
		JSlider slider = find(levelsPanel, JSlider.class).get(0);
		JComboBox trim = find(levelsPanel, JComboBox.class).get(0);
		List<JToggleButton> buttons = find(levelsPanel, JToggleButton.class);
		act(() -> slider.setValue(500));
		assertTrue(received().contains(": vGroup 1 level 500\n"));
		assertEquals("-19.1 dB", ((JLabel) slider.getParent().getComponent(3)).getText());
		act(() -> trim.setSelectedItem("6"));
		assertTrue(received().contains(": vGroup 1 trim 6\n"));
		act(() -> buttons.get(0).doClick());
		assertTrue(received().contains(": vGroup 1 mute 1\n"));
		act(() -> buttons.get(0).doClick());
		assertTrue(received().contains(": vGroup 1 mute 0\n"));
		act(() -> buttons.get(1).doClick());
		assertTrue(received().contains(": vGroup 1 solo 1\n"));
		act(() -> buttons.get(1).doClick());
		assertTrue(received().contains(": vGroup 1 solo 0\n"));
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void test5ServerNoticesMoveControlsWithoutReportingBack() throws Exception {
		JSlider slider = find(levelsPanel, JSlider.class).get(1);
		JComboBox trim = find(levelsPanel, JComboBox.class).get(1);
		JToggleButton mute = find(levelsPanel, JToggleButton.class).get(2);
		// Kept so the final received check covers all three notices.
		int start = out.length();
		send(7001, "vGroup 2 level 500\n");
		waitFor(() -> slider.getValue() == 500);
		send(7001, "vGroup 2 trim 5\n");
		waitFor(() -> "6".equals(trim.getSelectedItem()));
		// An empty connection doesn't stop the program, and it closes each notice's connection
		send(7001, "");
		Socket notice = new Socket("127.0.0.1", 7001);
		notice.getOutputStream().write("vGroup 2 mute 1\n".getBytes());
		// With this timeout a program that never closes the connection fails the test instead of
		// blocking it.
		notice.setSoTimeout(5000);
		// read returns -1 only once the program has closed its end.
		assertEquals(-1, notice.getInputStream().read());
		notice.close();
		waitFor(() -> mute.isSelected());
		// mark moves back to start so nothing about vGroup 2 may have gone to the server since the
		// first notice.
		mark = start;
		assertFalse(received().contains(": vGroup 2 "));
	}

	@Test
	public void test6ServerDownResetsBothTabs() throws Exception {
		// A serverDown notice on port 7001 resets both tabs, as the server's shutdown hook would
		// cause.
		send(7001, "2026/12/12 10:00:00 - serverDown\n");
		assertReset();
		waitFor(() -> out.indexOf("Server at 127.0.0.1 went offline", mark) >= 0);
	}

	@Test
	public void test7DisconnectAndSwitchRemoveClient() throws Exception {
		connect();
		act(() -> menu.getItem(3).doClick());
		assertTrue(received().contains(": clientRemove "));
		assertReset();

		connect();
		// Switching directly to another network removes the client from the current server; the
		// unreachable one never gets a clientAdd.
		act(() -> menu.getItem(1).doClick());
		String r = received();
		assertTrue(r.contains(": clientRemove "));
		assertFalse(r.contains(": clientAdd "));
		assertReset();
	}

	@Test
	public void test8ConnectPrintsCueHistory() throws Exception {
		connect();
		// The fired cue joins the server's history, which it sends back as a log file on the next
		// clientAdd for the client to print.
		act(() -> table.setRowSelectionInterval(2, 2));
		waitFor(() -> out.indexOf(" - (cue 3) Thunder", mark) >= 0);
		connect();
		waitFor(() -> out.indexOf("Finished printing cue/subcue history", mark) >= 0);
		String history = out.substring(out.indexOf("Printing cue/subcue history", mark));
		assertTrue(history.indexOf(" - (cue 3) Thunder\n") < history.indexOf("Finished printing"));
	}

	@Test
	public void test9CueListOf300OrMoreGrowsTable() throws Exception {
		StringBuilder cues = new StringBuilder("clientCues.txt");
		// Pads with NUL chars to 1024, so the file lines start right after a name block in the
		// server's sendFile layout.
		cues.setLength(1024);
		for(int i=1; i <= 305; i++) {
			cues.append(i + ", Cue" + i + ";\n");
		}
		send(7002, cues.toString());
		// The program fills the rows after it sets their count
		waitFor(() -> table.getRowCount() == 305 && "Cue305".equals(table.getValueAt(304, 1)));
		assertEquals("305", table.getValueAt(304, 0));
		assertEquals("Cue305", table.getValueAt(304, 1));

		// The name block may come in pieces; the file saved is what follows it
		Socket file = new Socket("127.0.0.1", 7002);
		// No-delay and the 200 ms pause make the name block arrive in two pieces.
		file.setTcpNoDelay(true);
		file.getOutputStream().write("clientCues.txt".getBytes());
		Thread.sleep(200);
		// "clientCues.txt" is 14 chars, so the remaining 1010 padding chars complete the 1024 byte
		// block.
		file.getOutputStream().write((cues.substring("clientCues.txt".length(), 1024) + "1, One;\n").getBytes());
		file.close();
		// The one-cue file shrinks the table back to 300 rows, and rows the file doesn't list get
		// integer numbers and empty names.
		waitFor(() -> table.getRowCount() == 300 && "".equals(table.getValueAt(299, 1)));
		assertEquals("1, One;\n", new String(Files.readAllBytes(Paths.get("clientCues.txt"))));
		assertEquals("One", table.getValueAt(0, 1));
		assertEquals(300, table.getValueAt(299, 0));
	}
}
