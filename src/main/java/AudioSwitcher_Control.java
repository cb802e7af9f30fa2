/*
 * Runs a Swing control client for a remote audio cue server. A Network menu built from network.txt
 * selects a server. Clicking a row in the Cues tab sends that row's cue ID. The Levels tab holds
 * one fader strip per vGroup, and each strip sends its level, trim, mute and solo changes as
 * one-line text messages through TCPClient. TCPServerThread reads one-line updates and moves the
 * strips to match, while TCPFileServerThread receives cue, config and log files and rebuilds the
 * table and strips from them. The Swing handlers and both threads share tcpSender's address, the
 * table and ascSlider.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Registered on both the row and the column selection models of its own table, so valueChanged is
 * the single entry point for cue clicks.
 */
public class AudioSwitcher_Control implements ListSelectionListener {
	/**
	 * Holds the selected server; its address is null while disconnected, which turns every send
	 * into a no-op.
	 */
	TCPClient tcpSender;
	TCPServerThread tcpReceiver;
	TCPFileServerThread tcpFileReceiver;
	/**
	 * Non-empty, semicolon-free lines of network.txt, one per server menu entry; it must be filled
	 * before ASCMenuBar is built.
	 */
	ArrayList<String> serverData;
	/**
	 * Own IPv4 address; when null, nothing is ever sent, incoming updates are ignored and menu
	 * choices are undone.
	 */
	String myIP;
	/**
	 * Parallel to vGroupNames and to ascSlider: index i in each describes the same fader strip,
	 * and incoming vGroup messages find their strip by searching this array.
	 */
	int[] vGroupIDs;
	String[] vGroupNames;

	GetOwnIP_ipv4 ipGetter;
	GetDateTime dateGetter;
	
	// GUI
	JFrame frame;
	JTable table;
	JPanel levelsPanel;
	JScrollPane cuesScrollPane;
	JScrollPane vGroupsScrollPane;
	JTabbedPane tabbedPane;
	ASCMenuBar ascMenuBar;	

	// Slider
	ArrayList<ASCSlider> ascSlider;

	
	public static void main(String[] args) {
	    // NEW GUI 
		final AudioSwitcher_Control gui = new AudioSwitcher_Control();
	    // The shutdown hook is registered only after go returns, so stop runs with tcpSender
	    // already created by initTCP.
	    gui.go(args);
	    
	    // Call stop method before exit
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // Runs on JVM exit, which includes closing the window, since the frame uses
            // EXIT_ON_CLOSE.
            public void run() {gui.stop();
            }
        });
    }
	
	private void go(String[] args) {
		dateGetter = new GetDateTime();
		ipGetter = new GetOwnIP_ipv4();
		myIP = ipGetter.getIP();
		
		// Must come before initGUI because the menu bar's constructor builds one radio item per
		// entry in serverData; dateGetter must already exist for its error path.
		parseNetworkFile();
		
		initGUI();
		// Started last so incoming messages and files never reach a table or slider list that has
		// not been created yet.
		initTCP();
	}
		
	/**
	 * Asks the current server to drop this client; sendToServer does nothing when no server is
	 * selected, so nothing is sent while disconnected.
	 */
	private void stop() {
		// Remove client from server list on close
		if(myIP != null) {
			String messageRemove = "clientRemove " + myIP;
			tcpSender.sendToServer(messageRemove);
		}
	}
	
	/**
	 * Reads network.txt from the working directory, removing every semicolon and surrounding
	 * whitespace and skipping blank lines. A missing or unreadable file ends the program with exit
	 * code 1, since the menu cannot be built without it.
	 */
	private void parseNetworkFile(){
		try {
			FileInputStream fstream = new FileInputStream("network.txt");
			DataInputStream in = new DataInputStream(fstream);             
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			serverData = new ArrayList<String>();
		
			// For example, a line reading "  Stage host; " is stored as "Stage host".
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.replaceAll(";", "");
				strLine = strLine.trim();
		
				if(strLine.length() != 0) {
					serverData.add(strLine);
				}
			}
			in.close();
		} catch (Exception e) {
			System.err.println(dateGetter.getDateTime() + " - *** ERROR: " + e.getMessage() + ". Exiting.");
			System.exit(1);
		}
	}
	
	private void initGUI() {
		frame = new JFrame("AudioSwitcher Control");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setMinimumSize(new Dimension(300,200));
			
		ascMenuBar = new ASCMenuBar();
		
		initTable();
		cuesScrollPane = new JScrollPane(table);
		cuesScrollPane.setPreferredSize(new Dimension(570,336));
		
		levelsPanel = new JPanel(new GridLayout());
		ascSlider = new ArrayList<ASCSlider>();
		vGroupsScrollPane = new JScrollPane(levelsPanel);
		vGroupsScrollPane.setPreferredSize(new Dimension(570,336));
		
		tabbedPane = new JTabbedPane();
		tabbedPane.setFont(new Font("Dialog", Font.BOLD, 16));
		tabbedPane.addTab("Cues", cuesScrollPane);
		// Both tabs start without server data: the table shows 300 numbered blank rows, and the
		// Levels panel has no strips until a config file arrives.
		tabbedPane.addTab("Levels", vGroupsScrollPane);
		
		frame.setJMenuBar(ascMenuBar);
		frame.add(tabbedPane, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}
	
	private void initTCP() {
		// Fixed ports: one for outgoing messages to the server, one for incoming one-line updates,
		// one for incoming files.
		int sendingToServerPort = 7000;
		int listenForServerPort = 7001;
		int listenForFileServerPort = 7002;
		
		tcpSender = new TCPClient(sendingToServerPort);	
		tcpReceiver = new TCPServerThread(listenForServerPort);
		tcpReceiver.start();
		tcpFileReceiver = new TCPFileServerThread(listenForFileServerPort);
		tcpFileReceiver.start();
	}
	
	private void initTable() {
		table = new JTable();
		
		// Non-editable model sized to the same 300-row default that updateCues(null) restores.
		ASCDefaultTableModel m = new ASCDefaultTableModel(300,2);
		table.setModel(m);
		
		// Default JTable model (300 blank cells for now in Cue Name column)
		for(int i=0; i < 300; i++) {
			// Column 0 holds the 1-based row ID as an Integer and column 1 the cue name, so row 0
			// gets ID 1.
			table.setValueAt(i+1, i, 0);
			table.setValueAt("", i, 1);
		}
		
		table.setDragEnabled(false);		
		table.setGridColor(Color.black);
		table.setBorder(BorderFactory.createLineBorder(Color.black));
		table.setRowHeight(30);
		table.setFont(new Font("Dialog", Font.PLAIN, 16));
		table.setSelectionBackground(Color.darkGray);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.getTableHeader().setPreferredSize(
				new Dimension(table.getColumnModel().getTotalColumnWidth(), 30));
		table.getTableHeader().setFont(new Font("Dialog", Font.BOLD, 16));
		table.getTableHeader().setForeground(Color.black);
		table.getTableHeader().setBackground(new Color(210,210,210));
		table.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.black));

		table.getColumnModel().getColumn(0).setHeaderValue("ID");
		table.getColumnModel().getColumn(1).setHeaderValue("Cue Name");
		
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
	    centerRenderer.setHorizontalAlignment( JLabel.CENTER );
	    table.getColumnModel().getColumn(0).setCellRenderer( centerRenderer );
	    
	    // Reordering is disabled below, so the view index resolves to model column 0 here.
	    TableColumn idColumn = table.getColumnModel().getColumn(table.convertColumnIndexToView(0));
	    idColumn.setMinWidth(50);
	    idColumn.setMaxWidth(50);
	    
		// Prevent column drag and resizing
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		 
		// Necessary to detect changed cell selection
		table.getSelectionModel().addListSelectionListener(this);
		// With this second registration, a click that changes only the selected column still
		// triggers valueChanged.
		table.getColumnModel().getSelectionModel().addListSelectionListener(this);
	}

	/**
	 * Once the selection settles, sends the column-0 ID of the selected row as "cue <ID>". It then
	 * clears the selection so the same row can be clicked again. The clearSelection call fires
	 * this method again with row -1, which the row check ignores.
	 */
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		int rowNumber = -1;
		int columnNumber = -1;
		
		if (evt.getSource() == table.getSelectionModel() && table.getRowSelectionAllowed()) {
			rowNumber = table.getSelectedRow();
			columnNumber = table.getSelectedColumn();
		} else if (evt.getSource() == table.getColumnModel().getSelectionModel() && table.getColumnSelectionAllowed()) {
			rowNumber = table.getSelectedRow();
			columnNumber = table.getSelectedColumn();
		}
		
		// Intermediate events during a drag are dropped, so one click sends one cue.
		if (evt.getValueIsAdjusting())
			return;

		if(rowNumber >= 0) {
			if(myIP != null) {
				// The ID is read from the cell rather than taken from the row index, so a loaded
				// cue list sends the server's own IDs even when they are not 1 to n.
				String message = "cue " + table.getValueAt(rowNumber,0);
				tcpSender.sendToServer(message);	
			}
			
			// Clear cell selection
			table.clearSelection();
		}
	}
	
	/**
	 * Returns the client to its disconnected state. It clears the server address and restores the
	 * 300-row blank cue table. It also removes every fader strip, so the next config file builds
	 * the strips from empty.
	 */
	private void resetASC() {
		tcpSender.setAddr(null);
		
		// Update cue JTable to default
		updateCues(null);
		
		// Update vGroup sliders to default
		vGroupIDs = null;
		levelsPanel.removeAll();
		ascSlider.clear();
		// Revalidating from the root pane lays out the whole frame again so the emptied Levels tab
		// updates; the repaint clears the old strips' pixels.
		levelsPanel.getRootPane().revalidate();
		levelsPanel.repaint();
	}
	
	// Process cue list event
	private void updateCues(ArrayList<String> in) {
		// Each entry of in is one raw line from clientCues.txt, and rows are shown in file order
		// with the parsed ID and name. The table never has fewer than 300 rows: a shorter list is
		// padded with blank rows, and a longer one sets the row count to the list size.
		ASCDefaultTableModel m = (ASCDefaultTableModel) table.getModel();
		// If no connection to ASC, reset JTable to default
		if (in == null) {
			// Set JTable model to 300 rows
			m.setRowCount(300);
			// Update cue JTable to reflect default blanks
			for(int i=0; i < 300; i++) {
				table.setValueAt(i+1, i, 0);
				table.setValueAt("", i, 1);
			}
		} else {
			// Populate cue list JTable with text from clientCues.txt 
			// Two element array of strings: cue number and cue name
			String[][] newData = new String[2][in.size()];

			// Get cue number and name out of each server cue string element
			for(int i=0; i < in.size(); i++) {
				String[] s = parseCue(in.get(i));
				newData[0][i] = s[0];
				newData[1][i] = s[1];
			}

			// Update "Cues" tableview with ASC event log content
			// If cue selection is less than 300, create minimum 300 row blank table
			if(newData[0].length < 300) {
				// Example: with 12 cues, rows 0 to 11 show the file's IDs and names, and rows 12
				// to 299 show IDs 13 to 300 with blank names. setRowCount also drops rows left
				// over from a longer earlier list.
				m.setRowCount(300);
				for(int i=0; i < newData[0].length; i++) {
					for(int j=0; j < 2; j++) {
						table.setValueAt(newData[j][i], i, j);
					}
				}
				// Populate cue id with blanks
				for(int i=newData[0].length; i < 300; i++) {
					table.setValueAt(i+1, i, 0);
					table.setValueAt("", i, 1);
				}
			} else {
				// Else cue selection is at least 300 so display entire list of cues
				// Expand table to entire cue list 
				m.setRowCount(in.size());
				// Here the table is exactly as long as the list: 350 cues give 350 rows.
				for(int i=0; i < newData[0].length; i++) {
					for(int j=0; j < 2; j++) {
						table.setValueAt(newData[j][i], i, j);
					}
				}
			}
		}
	}
	
	// Adjusts user cue text output to clean up clientCues.txt display
	private String[] parseCue(String in) {
		// Splits one cue line into {ID, name}. The ID is everything before the first comma,
		// trimmed. The name is the span from the first to the last double quote, quotes included,
		// since the pattern is greedy. Without quotes, the name is the word after a comma. So '12,
		// "Intro Music"' gives 12 and "Intro Music", and '5, Blackout' gives 5 and Blackout.
		String regexCueID = ",.*"; 
		String regexCueNameQuotation = "\".*\"";
		String regexCueNameNoQuotation = ",\\s*[^\\s]+";
		String[] s = {"",""};
		
		// Get the cue id 
		s[0] = Pattern.compile(regexCueID).matcher(in).replaceAll("");
		s[0] = s[0].trim();
		
		// Get the cue name from text in quotations
		Matcher m = Pattern.compile(regexCueNameQuotation).matcher(in);
		while (m.find())
			s[1] = in.substring(m.start(0), m.end(0));
		// If no text contained in quotations, take the word following a comma
		if(s[1].equals("")) {
			m = Pattern.compile(regexCueNameNoQuotation).matcher(in);
			while (m.find())
				s[1] = in.substring(m.start(0), m.end(0));
			// Commas inside the matched word are removed too, so "5, Blackout," gives Blackout;
			// with no match the name stays empty.
			s[1] = s[1].replaceAll(",", "");
			s[1] = s[1].trim();
		}
		
		return s;
	}
	
	// Network class
	private class TCPClient
	{
		/**
		 * Null means no server is selected, and every send is then skipped silently.
		 */
		private String sendAddr = null;
		private int sendPort;
		/**
		 * Built on each setAddr call with a non-null host and reused for every later message.
		 */
		InetSocketAddress address;

		public TCPClient(int sendingToServerPort) {
			sendPort = sendingToServerPort;
		}

		public String getAddr() {
			return sendAddr; 
		}

		/**
		 * Selects a server and checks it with one throwaway connection that must succeed within
		 * one second. On failure, the menu's radio selection is cleared and the address is reset
		 * to null, so the caller's following clientAdd is not sent. Passing null disconnects
		 * without any network traffic.
		 */
		public void setAddr(String in) { 
			sendAddr = in;
			if(sendAddr != null) {
				address = new InetSocketAddress(sendAddr, sendPort);
				
				try {
					Socket echoAddrSocket = new Socket(); 
					echoAddrSocket.connect(address, 1000);
					echoAddrSocket.close();
					System.out.println("\n" + dateGetter.getDateTime() 
							+ " - *** Established connection with server at " + sendAddr + ".");
				} catch (IOException err) {
					// If fail to connect, undo any selections
					ascMenuBar.group.clearSelection();
					System.err.println("\n" + dateGetter.getDateTime() 
							+ " - *** ERROR: Can't establish connection with server at " 
							+ sendAddr + ". " + err.getMessage() + ".");
					sendAddr = null;
				}
			} 
		}

		/**
		 * Opens a new connection for each message and writes the text plus a newline, one byte per
		 * character. The connection closes when the try block ends. Failures are logged and the
		 * message is dropped without a retry.
		 */
		public void sendToServer(String messageContent)
		{
			if(sendAddr != null) {
				
				try(Socket clientSocket = new Socket()) {
					clientSocket.connect(address, 1000);
					DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
					outToServer.writeBytes(messageContent + '\n');
				} catch(IOException err) {
					System.err.println(dateGetter.getDateTime() 
							+ " - *** ERROR: Unable to send message to " + sendAddr + ". " 
							+ err.getMessage() + ".");
				}
			}
		}
	}

	/**
	 * Accepts one connection at a time on the update port and reads a single line from it. The
	 * connection is closed before the line is handled, so every message arrives on its own
	 * short-lived connection.
	 */
	private class TCPServerThread extends Thread
	{
		private ServerSocket welcomeSocket;
		private String  clientMessage;

		public TCPServerThread(int listenForServerPort) {
			try {
				// A port already in use ends the program, since the client cannot receive updates
				// without it.
				welcomeSocket = new ServerSocket(listenForServerPort);
			} catch (IOException err) {
				System.err.println(dateGetter.getDateTime() 
						+ " - *** ERROR: ServerSocket couldn't be established. " 
						+ err.getMessage() + " Exiting.");
				System.exit(1);
			}
		}

		public void run()
		{
			try {
				while(true)
				{
					Socket connectionSocket = welcomeSocket.accept();
					BufferedReader inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
					clientMessage = inFromClient.readLine();
					connectionSocket.close();
					// Messages are ignored when the own IP is unknown, matching the menu, which
					// then refuses to connect.
					if(myIP != null && clientMessage != null) {
						parseReceived(clientMessage);
					}
				}

			} catch (IOException err) {
				System.err.println(dateGetter.getDateTime() 
						+ " - *** ERROR: ServerSocket couldn't be established. " 
						+ err.getMessage() + " Exiting.");
				System.exit(1);
			}
		}

		/**
		 * Handles three kinds of space-separated messages. A notice whose fourth word is
		 * "serverDown" resets the client. A notice whose fourth word is "(cue" or "(subcue" is
		 * echoed to the console. "vGroup <id> <trim|level|mute|solo> <value>" updates the matching
		 * strip. For notices, the first two words are printed as the time stamp; anything else is
		 * ignored.
		 */
		private void parseReceived(String in) {
			String [] args = in.split(" ");

			if(args.length >= 4 && args[3].equals("serverDown")) {
				// Received notice that server went down
				ascMenuBar.group.clearSelection();
				System.out.println(args[0] + " " + args[1] + " - *** Server at " 
						+ tcpSender.getAddr() + " went offline. Disconnected." + "\n");
				resetASC();
			} else if(args.length >= 5 && (args[3].equals("(cue") || args[3].equals("(subcue"))) {
				// Print cue/subcue notices to the console
				System.out.println(in);
			} else if(args.length >= 4 && args[0].equals("vGroup") && vGroupIDs != null) {
				// Set value of vGroup fader to new value if it's different 
				for(int i=0; i<vGroupIDs.length; i++) {
					// Index i in vGroupIDs is also the strip's index in ascSlider, because both
					// are filled in the same order.
					if(Integer.parseInt(args[1]) == vGroupIDs[i]) {

						// Update trim dB
						if(args[2].equals("trim")) {
							// Cleared before the selection changes so the combo's action event is
							// not sent back to the server; ComboBoxListener sets it true again.
							ascSlider.get(i).trimReport = false;
							int trim = Integer.parseInt(args[3]);
							// Positive values round up in size to the next list entry: above 10
							// gives "20", 7 to 10 gives "10", 4 to 6 gives "6", 1 to 3 gives "3".
							// Negative values mirror this, so -8 selects index 7 ("-10").
							if(trim > 10) {
								ascSlider.get(i).trim.setSelectedIndex(0);
							} else if(trim > 6) {
								ascSlider.get(i).trim.setSelectedIndex(1);
							} else if(trim > 3) {
								ascSlider.get(i).trim.setSelectedIndex(2);
							} else if (trim > 0) {
								ascSlider.get(i).trim.setSelectedIndex(3);
							} else if(trim == 0) {
								ascSlider.get(i).trim.setSelectedIndex(4);
							} else if(trim < -10) {
								ascSlider.get(i).trim.setSelectedIndex(8);
							} else if(trim < -6) {
								ascSlider.get(i).trim.setSelectedIndex(7);
							} else if(trim < -3) {
								ascSlider.get(i).trim.setSelectedIndex(6);
							} else if(trim < 0) {
								ascSlider.get(i).trim.setSelectedIndex(5);
							}
						}

						// Update vGroup level dB
						if(args[2].equals("level")) {
							int level = Integer.parseInt(args[3]);
							// setValue with an unchanged value fires no change event, so the flag
							// is cleared only when the value differs; otherwise it would stay
							// false and swallow the user's next move.
							if(ascSlider.get(i).slider.getValue() != level) {
								ascSlider.get(i).sliderReport = false;
								ascSlider.get(i).slider.setValue(level);
							}
						} else if(args[2].equals("mute")) {
							// Update button status
							if(Integer.parseInt(args[3]) != 0 
									&& !ascSlider.get(i).mute.isSelected()) {
								// setSelected on a toggle button fires no action event, so
								// ToggleButtonListener does not run. The bold red styling it would
								// apply is set here instead, and nothing is echoed to the server.
								ascSlider.get(i).mute.setFont(new Font("Dialog", Font.BOLD, 14));
								ascSlider.get(i).mute.setForeground(Color.red);
								ascSlider.get(i).mute.setSelected(true);
								ascSlider.get(i).mute.getModel().setArmed(true);
							} else if (Integer.parseInt(args[3]) == 0 
									&& ascSlider.get(i).mute.isSelected()) {
								ascSlider.get(i).mute.setFont(new Font("Dialog", Font.PLAIN, 13));
								ascSlider.get(i).mute.setForeground(Color.black);
								ascSlider.get(i).mute.setSelected(false);
								ascSlider.get(i).mute.getModel().setArmed(false);
							}
						} else if(args[2].equals("solo")) {
							// Update button status
							if(Integer.parseInt(args[3]) != 0 
									&& !ascSlider.get(i).solo.isSelected()) {
								// Same as mute, with green styling for an active solo.
								ascSlider.get(i).solo.setFont(new Font("Dialog", Font.BOLD, 14));
								ascSlider.get(i).solo.setForeground(new Color(0, 150, 0));
								ascSlider.get(i).solo.setSelected(true);
								ascSlider.get(i).solo.getModel().setArmed(true);
							} else if (Integer.parseInt(args[3]) == 0 
									&& ascSlider.get(i).solo.isSelected()) {
								ascSlider.get(i).solo.setFont(new Font("Dialog", Font.PLAIN, 13));
								ascSlider.get(i).solo.setForeground(Color.black);
								ascSlider.get(i).solo.setSelected(false);
								ascSlider.get(i).solo.getModel().setArmed(false);
							}
						}
					}
				}
			} 
		}
	}

	/**
	 * Receives one file per connection on the file port: a fixed 1024-byte name block, then the
	 * file content until the sender closes the stream.
	 */
	private class TCPFileServerThread extends Thread {
		private ServerSocket welcomeSocket = null;

		public TCPFileServerThread(int listenForFileServerPort) {
			try { 
				InetSocketAddress address = new InetSocketAddress(listenForFileServerPort);
				welcomeSocket = new ServerSocket(); 
				// Address reuse lets the port be bound again soon after a previous run has closed
				// it.
				welcomeSocket.setReuseAddress(true); 
				welcomeSocket.bind(address); 
			} catch (Exception e) { 
				System.out.println(dateGetter.getDateTime() 
						+ " - *** ERROR: ServerSocket couldn't be established. " 
						+ e.getMessage() + " Exiting.");
				System.exit(1); 
			} 
		} 

		public void run() {  
			while(true) { 
				int byteRead;
				byte[] buff;
				FileOutputStream fos;  
				DataInputStream dis; 
				String fileName;

				try { 
					Socket connectionSocket = welcomeSocket.accept();

					// Receive data from socket
					dis = new DataInputStream(connectionSocket.getInputStream());
					// Reset on each connection; after the transfer, fos stays null unless a cue or
					// config file was opened, and that decides below whether a file gets parsed.
					fos = null;
					fileName = null;
				} catch (Exception e) { 
					System.out.println(dateGetter.getDateTime() + " - *** ERROR: Closing socket."); 
					continue;
				} 

				try {
					// Read file name block
					buff = new byte[1024];
					dis.readFully(buff);
					// The whole block is decoded, including the padding after the name, so names
					// are matched with contains rather than equals.
					fileName = new String(buff);	

					// Cue or config file
					if(fileName.contains("clientCues.txt") || fileName.contains("clientConfig.txt")) {		           
						// Only the expected file names are written, into the working directory
						String safeName = fileName.contains("clientCues.txt") ? "clientCues.txt" : "clientConfig.txt";
						String path = new File( "." ).getCanonicalPath() + "/" + safeName;
						// Overwrites any earlier copy; the content is then copied in chunks of up
						// to 1024 bytes until the end of the stream.
						fos = new FileOutputStream(path);

						// Read each cue/vGroup entry and write to disk
						while((byteRead = dis.read(buff)) != -1) {	 
							fos.write(buff, 0, byteRead);
						}		            	
					}

					// Log file
					else if(fileName.contains("AudioSwitcher_Server_Log.txt")) {
						// The log is not saved; each chunk is printed to the console as it
						// arrives.
						try {
							System.out.println(dateGetter.getDateTime() 
									+ " - *** Printing cue/subcue history for server at " 
									+ tcpSender.getAddr() + ".");
							while((byteRead = dis.read(buff)) != -1) {
								// Only the bytes actually read are decoded, since the buffer can
								// still hold leftovers from an earlier, longer read.
								byte[] copy = Arrays.copyOf(buff, byteRead);
								String s = new String(copy);
								// Print results to the console
								System.out.print(s);
							}

							System.out.println(dateGetter.getDateTime() 
									+ " - *** Finished printing cue/subcue history.");

						} catch (Exception e) { 
							System.out.println(dateGetter.getDateTime() 
									+ " - *** ERROR: Problem printing cue/subcue history for server at " 
									+ tcpSender.getAddr() + ".");
						}        			
					}  

				} catch(IOException e) {
					System.out.println(dateGetter.getDateTime() + " - *** ERROR: File write failed.");
				}

				try {
					// The file is closed before parsing, so the parser reads the complete content.
					dis.close();

					if(fos != null) {
						fos.close();
						// fileName is non-null here because fos is opened only after the name
						// block has been read.
						if(fileName.contains("clientCues.txt")) {
							parseCuesFile();
						} else if(fileName.contains("clientConfig.txt")) {
							parseVgroupsFile();
							// Populate vGroup panel with sliders
							if(vGroupIDs != null) {
								for(int j=0; j < vGroupIDs.length; j++) {
									// Each slider runs from 0 to 1000 and starts at 0, shown as
									// -120 dB. Strips are added in config order, so index j
									// matches vGroupIDs[j].
									ASCSlider s = new ASCSlider(JSlider.VERTICAL, 0, 1000, 0, vGroupIDs[j], vGroupNames[j]);
									ascSlider.add(s);
									levelsPanel.add(s.sliderPanel);
								}
							}
							levelsPanel.getRootPane().revalidate();
						}
					}
				} catch(IOException e) {
					System.out.println(dateGetter.getDateTime() + " - *** ERROR: File write failed.");
				} 
			} 
		}

		/**
		 * Reads the saved cue file, removing semicolons and skipping blank lines as for
		 * network.txt, and passes the lines to updateCues. Any error is logged, and then no table
		 * update happens.
		 */
		private void parseCuesFile() {
			try {
				FileInputStream fstream = new FileInputStream("clientCues.txt");
				DataInputStream in = new DataInputStream(fstream);             
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				ArrayList<String> cues = new ArrayList<String>();

				// Read list of cues and remove semicolons
				while ((strLine = br.readLine()) != null) {
					strLine = strLine.replaceAll(";", "");
					strLine = strLine.trim();

					if(strLine.length() != 0) {
						cues.add(strLine);
					}
				}
				updateCues(cues);
				in.close(); 
			} catch (Exception e) {
				System.err.println(dateGetter.getDateTime() + " - *** ERROR: " + e.getMessage());
			}
		}

		/**
		 * Reads the saved config file after removing every semicolon and comma, so "client.vGroups
		 * 1, 2, 3;" becomes the words client.vGroups, 1, 2 and 3. That line replaces vGroupIDs and
		 * fills vGroupNames with single spaces. A client.vGroupNames line is kept aside and
		 * applied at the end, so the two lines may come in either order; other lines are ignored.
		 */
		private void parseVgroupsFile() {
			try {
				FileInputStream fstream = new FileInputStream("clientConfig.txt");
				DataInputStream in = new DataInputStream(fstream);             
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				String [] tag;
				String [] names = null;

				// Read config entries and remove semicolons and commas
				while ((strLine = br.readLine()) != null) {
					strLine = strLine.replaceAll(";", "");
					strLine = strLine.replaceAll(",", "");
					strLine = strLine.trim();

					if(strLine.length() != 0) {
						tag = strLine.split(" ");
						if(tag[0].equals("client.vGroups")) {
							vGroupIDs = new int[tag.length - 1];
							vGroupNames = new String[vGroupIDs.length];
							for(int i=0; i < (tag.length - 1); i++) {
								vGroupIDs[i] = Integer.parseInt(tag[i+1]);
								// Default label for any ID left without a matching name.
								vGroupNames[i] = " ";
							}
						}
						if(tag[0].equals("client.vGroupNames")) {
							names = new String[tag.length - 1];
							for(int i=0; i < (tag.length - 1); i++) {
								names[i] = tag[i+1];
							}
						}
					}
				}
				
				// Names are paired with IDs by position, only as far as the shorter list reaches:
				// with 3 IDs and 2 names, the third strip keeps the blank label, and surplus names
				// are dropped. Each name is one word, because the line is split on spaces.
				if(vGroupIDs != null && names != null) {
					int length;
					if(names.length <= vGroupIDs.length)
						length = names.length;
					else
						length = vGroupIDs.length;
					for(int i=0; i<length; i++)
						vGroupNames[i] = names[i];
				}
				
				in.close(); 
			} catch (Exception e) {
				System.err.println(dateGetter.getDateTime() + " - *** ERROR: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Works like DefaultTableModel except that no cell can be edited, so a double click only
	 * selects a row and never opens an editor.
	 */
	private class ASCDefaultTableModel extends DefaultTableModel {
		public ASCDefaultTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}
		
		@Override 
		public boolean isCellEditable(int row, int column) {
			return false; // Make the entire table non-editable
		}
	}
	
	/**
	 * Network menu with one mutually exclusive radio item per network.txt line and a Disconnect
	 * item; the bar itself is the listener for every item.
	 */
	private class ASCMenuBar extends JMenuBar implements ActionListener {
		private JMenu menu = new JMenu("Network");
		private JMenuItem menuItem;
		private JRadioButtonMenuItem[] rbMenuItems;
		public ButtonGroup group;
		
		public ASCMenuBar() {
			add(menu);
			
			group = new ButtonGroup();  
			// Reads serverData in the constructor, so parseNetworkFile must have run first.
			rbMenuItems = new JRadioButtonMenuItem[serverData.size()];
			for(int i=0; i<rbMenuItems.length; i++) {
				// The item text is the whole network.txt line and doubles as its action command;
				// the word after the first space is used as the server host.
				rbMenuItems[i] = new JRadioButtonMenuItem(serverData.get(i));
				group.add(rbMenuItems[i]);
				menu.add(rbMenuItems[i]);
				rbMenuItems[i].addActionListener(this);
			}
			
			menu.addSeparator();
			menuItem = new JMenuItem("Disconnect");
			menu.add(menuItem);
			menuItem.addActionListener(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Without an own IP the client cannot register, so any choice is undone.
			if(myIP != null) {
				// Removing client from server list on disconnect
				
				if(evt.getActionCommand().equals("Disconnect") == true) {
					group.clearSelection();
					if(tcpSender.getAddr() != null) {
						String messageRemove = "clientRemove " + myIP;
						tcpSender.sendToServer(messageRemove);
						System.out.println(dateGetter.getDateTime() 
								+ " - *** Disconnecting from server at " + tcpSender.getAddr() + "." + "\n");
						resetASC();
					}
				} else {
					// Disconnect from current server
					if(tcpSender.getAddr() != null) {
						String messageRemove = "clientRemove " + myIP;
						tcpSender.sendToServer(messageRemove);
						System.out.println(dateGetter.getDateTime() 
								+ " - *** Disconnecting from server at " + tcpSender.getAddr() + "." + "\n");
					}
					// On a server switch, the old server is told to drop this client and
					// everything is reset. The new address is then probed and a clientAdd is sent.
					// If the probe fails, setAddr clears the address and the clientAdd is skipped.
					// The reset runs even when nothing was connected.
					resetASC();
					
					// Determine selected server IP
					tcpSender.setAddr(evt.getActionCommand().split(" ")[1]);
					// Request connection to new server						
					String messageAdd = "clientAdd " + myIP;
					tcpSender.sendToServer(messageAdd);
				}
			} else
				group.clearSelection();
		}
	}
	
	/**
	 * One fader strip for a vGroup: a name label, a trim list, a vertical level slider with a dB
	 * readout, and mute and solo toggles. All of them sit in sliderPanel, which is what gets added
	 * to the Levels tab.
	 */
	private class ASCSlider extends Component {
		private int vGroup;
		private String name;
		private JPanel sliderPanel;
		private JPanel trimPanel;
		private JPanel togglePanel;
		private JLabel label;
		private JLabel dBLabel;
		private JComboBox trim;
		private JSlider slider;
		private JToggleButton mute;
		private JToggleButton solo;
		private double dB;
		private String dBString;
		private boolean trimReport; // Avoids re-sending of trim value to server on opposite updates
		private boolean sliderReport; // Avoids re-sending of slider value to server on opposite updates
		
		public ASCSlider(int orientation, int min, int max, int init, int vGroupIn, String nameIn) {
			super();
			
			// vGroup assign and label creation
			vGroup = vGroupIn;
			name = nameIn;
			
			// Set default fader dB value and enable reporting on startup
			dB = -120.00;
			trimReport = true;
			sliderReport = true;
			
			sliderPanel = new JPanel();
			sliderPanel.setBackground(Color.white);
			sliderPanel.setBorder(BorderFactory.createLineBorder(Color.black));

			sliderPanel.setLayout(new BoxLayout(sliderPanel,BoxLayout.Y_AXIS));
			sliderPanel.setPreferredSize(new Dimension(95,300));
			
			// Create fader label
			label = new JLabel(name);
			label.setForeground(Color.black);
			label.setFont(new Font("Dialog", Font.BOLD, 16));
			label.setVerticalTextPosition(AbstractButton.BOTTOM);
			label.setHorizontalTextPosition(AbstractButton.CENTER);
			label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			sliderPanel.add(label);

			// Create trim button
			trimPanel = new JPanel();
			trimPanel.setBackground(Color.white);
			trimPanel.setLayout(new BorderLayout());
			trimPanel.setPreferredSize(new Dimension(75,35));
			trimPanel.setMaximumSize(new Dimension(75,35));
			
			// Index 4 ("0") is the default, and parseReceived selects entries by these indexes, so
			// the order must stay as is.
			String[] trimStrings = {"20", "10", "6", "3", "0", "-3", "-6", "-10", "-20"};

			trim = new JComboBox(trimStrings);
			((JLabel) trim.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
			// Selected before the listener is attached, so building a strip sends no trim message.
			trim.setSelectedIndex(4);
			trim.addActionListener(new ComboBoxListener());
			trimPanel.add(trim, BorderLayout.SOUTH);

			sliderPanel.add(trimPanel);
			
			// Create fader slider
			slider = new JSlider(orientation, min, max, init);
			slider.setAlignmentX(JSlider.CENTER_ALIGNMENT);
			slider.addChangeListener(new SliderListener());
			sliderPanel.add(slider);
			
			// Create dB Label
			dBString = "-120.0 dB";
			dBLabel = new JLabel(dBString);
			dBLabel.setForeground(Color.black);
			dBLabel.setFont(new Font("Dialog", Font.PLAIN, 13));
			dBLabel.setVerticalTextPosition(AbstractButton.TOP);
			dBLabel.setHorizontalTextPosition(AbstractButton.CENTER);
			dBLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			sliderPanel.add(dBLabel);

			// Mute/Solo Panel
			togglePanel = new JPanel();
			togglePanel.setBackground(Color.white);
			togglePanel.setLayout(new BoxLayout(togglePanel,BoxLayout.X_AXIS));

			// Create mute button
			mute = new JToggleButton("M", false);
			mute.setFont(new Font("Dialog", Font.PLAIN, 13));
			mute.setAlignmentX(JToggleButton.CENTER_ALIGNMENT);
			mute.setPreferredSize(new Dimension(35,35));
			mute.setMaximumSize(new Dimension(35,35));
			mute.addActionListener(new ToggleButtonListener());
			togglePanel.add(mute);

			// Create solo button
			solo = new JToggleButton("S", false);
			solo.setFont(new Font("Dialog", Font.PLAIN, 13));
			solo.setAlignmentX(JToggleButton.CENTER_ALIGNMENT);
			solo.setPreferredSize(new Dimension(35,35));
			solo.setMaximumSize(new Dimension(35,35));
			solo.addActionListener(new ToggleButtonListener());
			togglePanel.add(solo);

			sliderPanel.add(togglePanel);
		}
		
		private class ToggleButtonListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The action command defaults to the button text, so "M" and "S" tell the two
				// toggles apart.
				if(evt.getActionCommand().equals("M")) {
					if(mute.isSelected()) {
						mute.setFont(new Font("Dialog", Font.BOLD, 14));
						mute.setForeground(Color.red);

						String message = "vGroup " + vGroup + " mute " + 1;
						tcpSender.sendToServer(message);
					} else {
						mute.setFont(new Font("Dialog", Font.PLAIN, 13));
						mute.setForeground(Color.black);

						String message = "vGroup " + vGroup + " mute " + 0;
						tcpSender.sendToServer(message);
					}
					
				} else if(evt.getActionCommand().equals("S")) {
					if(solo.isSelected()) {
						solo.setFont(new Font("Dialog", Font.BOLD, 14));
						solo.setForeground(new Color(0, 150, 0));
						
						String message = "vGroup " + vGroup + " solo " + 1;
						tcpSender.sendToServer(message);
					} else {
						solo.setFont(new Font("Dialog", Font.PLAIN, 13));
						solo.setForeground(Color.black);

						String message = "vGroup " + vGroup + " solo " + 0;
						tcpSender.sendToServer(message);
					}
				}
			}
		}
		
		private class ComboBoxListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Report trim change to server unless it came from a server update
				JComboBox cb = (JComboBox) evt.getSource();
				
				// Sends the selected entry's text, for example "vGroup 3 trim -6".
				String message = "vGroup " + vGroup + " trim " + cb.getSelectedItem();
				
				// A false flag means this event came from a server update. It is consumed without
				// sending, and the flag is restored for the next user change.
				if(trimReport)
					tcpSender.sendToServer(message);
				else
					trimReport = true;
			}
		}
		
		private class SliderListener implements ChangeListener {
			@Override
			public void stateChanged(ChangeEvent evt) {
				// Convert slider value to dB
				dB = -120.0 + 120.0 * Math.pow(slider.getValue()/1000.0, 0.25);
				dBString = String.format("%.1f", dB) + " dB";
				dBLabel.setText(dBString);
				
				// Report slider change to server
				if(sliderReport) {
					// The raw slider value is sent, not the dB figure, for example "vGroup 3 level
					// 500".
					String message =  "vGroup " + vGroup + " level " + slider.getValue();
					tcpSender.sendToServer(message);
				} else {
					// A server-driven change sends nothing and re-arms reporting for the user's
					// next move.
					sliderReport = true;
				}
			}
		}
	}
}
