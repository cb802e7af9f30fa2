// STAND-IN for the cue and level server that AudioSwitcher_Control controls. The real server is a
// host program that plays cues and mixes vGroups on sound hardware and can't be had here. This one
// plays no audio: it listens on 127.0.0.1:7000, keeps the clients and the cue history, sends its
// cue and config files, and passes cue and vGroup notices on, as the client expects.
// Start: java -cp target/AudioSwitcher_Control.jar stubs/AudioSwitcher_Server.java [folder of its files]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class AudioSwitcher_Server {
	static String filesDir;
	static Set<String> clients = new LinkedHashSet<String>();
	static ArrayList<String> history = new ArrayList<String>();
	static GetDateTime dateGetter = new GetDateTime();

	public static void main(String[] args) throws IOException {
		filesDir = args.length > 0 ? args[0] : "stubs";
		ServerSocket welcomeSocket = new ServerSocket();
		welcomeSocket.bind(new InetSocketAddress("127.0.0.1", 7000));
		System.out.println(dateGetter.getDateTime() + " - *** Server stand-in listening on 127.0.0.1:7000.");

		// Tell every client that the server goes down
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				sendToClients(dateGetter.getDateTime() + " - serverDown", null);
			}
		});

		while(true) {
			Socket connectionSocket = welcomeSocket.accept();
			String sender = connectionSocket.getInetAddress().getHostAddress();
			String line = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream())).readLine();
			connectionSocket.close();
			// A connection without a line only checks that the server is there
			if(line != null) {
				received(sender, line);
			}
		}
	}

	static void received(String sender, String line) {
		System.out.println(dateGetter.getDateTime() + " - Received from " + sender + ": " + line);
		String[] args = line.split(" ");

		if(args[0].equals("clientAdd")) {
			clients.add(sender);
			sendFile(sender, "clientCues.txt", readFile("clientCues.txt"));
			sendFile(sender, "clientConfig.txt", readFile("clientConfig.txt"));
			sendFile(sender, "AudioSwitcher_Server_Log.txt", String.join("", history).getBytes());
		} else if(args[0].equals("clientRemove")) {
			clients.remove(sender);
		} else if(args[0].equals("cue") && args.length >= 2) {
			String name = cueName(args[1]);
			if(name != null) {
				String notice = dateGetter.getDateTime() + " - (cue " + args[1] + ") " + name;
				history.add(notice + "\n");
				sendToClients(notice, null);
			}
		} else if(args[0].equals("vGroup")) {
			sendToClients(line, sender);
		}
	}

	// Name of a cue in the cue file: lines <id>, "<name>"; or <id>, <word>;
	static String cueName(String id) {
		for(String cue : new String(readFile("clientCues.txt")).split("\n")) {
			String[] s = cue.replaceAll(";", "").split(",", 2);
			if(s.length == 2 && s[0].trim().equals(id)) {
				return s[1].replaceAll("\"", "").trim();
			}
		}
		return null;
	}

	static byte[] readFile(String name) {
		try {
			return Files.readAllBytes(Paths.get(filesDir, name));
		} catch (IOException e) {
			System.err.println(dateGetter.getDateTime() + " - *** ERROR: Can't read " + name + ". " + e.getMessage());
			return new byte[0];
		}
	}

	// Notice to every client but the one it came from, on the client's port 7001
	static void sendToClients(String notice, String except) {
		for(String client : new ArrayList<String>(clients)) {
			if(!client.equals(except)) {
				send(client, 7001, (notice + "\n").getBytes());
			}
		}
	}

	// File to a client's port 7002: a 1024 byte block with its name, zero-padded, then its bytes
	static void sendFile(String client, String name, byte[] content) {
		byte[] data = new byte[1024 + content.length];
		System.arraycopy(name.getBytes(), 0, data, 0, name.length());
		System.arraycopy(content, 0, data, 1024, content.length);
		send(client, 7002, data);
	}

	static void send(String client, int port, byte[] data) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(client, port), 1000);
			OutputStream out = socket.getOutputStream();
			out.write(data);
			socket.close();
		} catch (IOException e) {
			System.err.println(dateGetter.getDateTime() + " - *** ERROR: Unable to send to " + client + ":" + port + ". " + e.getMessage() + ".");
		}
	}
}
