import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The program binds its ports once, so it is started once for all tests, in target/test-run
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AudioSwitcher_ControlTest {
	static JFrame frame;
	static JTable table;
	static JMenu menu;
	static Container levelsPanel;

	@BeforeClass
	public static void startProgram() throws Exception {
		FileWriter network = new FileWriter("network.txt");
		network.write("Local 127.0.0.1;\n\nUnreachable 127.0.0.2;\n");
		network.close();
		AudioSwitcher_Control.main(new String[0]);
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

	@Test
	public void test1StartShowsEmptyWindow() throws Exception {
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
}
