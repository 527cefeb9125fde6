/*
 * Stand-in for the TV box's agent, the host program that the app remote-controls (not to be had
 * here). It speaks the app's wire protocol: it answers CLIENT_INFO discovery broadcasts on UDP
 * port 8880 with AGENT_INFO to the client's port 8881, takes the link on TCP port 9876 in
 * writeUTF frames of "CMD!data|" messages, sends AGENT_HEARTBEAT| every 4 s, serves a small
 * channel list, can push any message to the linked client, and prints every command it receives.
 *
 * Start by hand (after mvn compile): java -cp target/classes agent.TvBoxAgent [protVer [devId [ip]]]
 * Each line typed on its standard input is pushed as typed to the linked client as one frame
 * (e.g. AGENT_AD!...|); it serves until Ctrl-C or the end of its input.
 * Defaults: protocol version 1.0 (the app's: major.minor of its versionName), device ID box1, and
 * this machine's first non-loopback IPv4 address.
 */
package agent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TvBoxAgent {
	static final int DISCOVERY_PORT = 8880;
	static final int CLIENT_PORT = 8881;
	static final int COMMAND_PORT = 9876;
	static final int HEARTBEAT_TIME = 4000;

	final String protVer;
	final String devId;
	final String ip;
	/** Channels as "number`name`url", the form the client's ChannelInfo parses. */
	final List<String> channels = new ArrayList<String>();
	String currentChannel;
	/** Every command received on the link, in order. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	DatagramSocket udp;
	ServerSocket server;
	Socket client;
	DataOutputStream out;
	volatile boolean running;

	public TvBoxAgent(String protVer, String devId, String ip) {
		this.protVer = protVer;
		this.devId = devId;
		this.ip = ip;
		String[] names = {"News", "Sports", "Movies"};
		for (int i = 0; i < names.length; i++) {
			channels.add((i + 1) + "`" + names[i] + "`http://" + ip + "/channel" + (i + 1) + ".mp4");
		}
		currentChannel = "1";
	}

	public static void main(String[] args) throws Exception {
		String ip = args.length > 2 ? args[2] : localAddress();
		TvBoxAgent agent = new TvBoxAgent(args.length > 0 ? args[0] : "1.0", args.length > 1 ? args[1] : "box1", ip);
		agent.start();
		System.out.println("agent on " + ip + "; each line typed is pushed to the linked client; Ctrl-C stops it");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			agent.push(line);
		}
	}

	static String localAddress() throws IOException {
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(intf.getInetAddresses())) {
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
					return a.getHostAddress();
				}
			}
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public void start() throws IOException {
		running = true;
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(DISCOVERY_PORT));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, COMMAND_PORT));
		daemon(this::answerDiscovery);
		daemon(this::acceptLinks);
		daemon(this::heartbeat);
	}

	public void stop() {
		running = false;
		udp.close();
		try {
			server.close();
			closeLink();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the link to the client, as a box going away does. */
	public synchronized void closeLink() throws IOException {
		if (client != null) {
			client.close();
			client = null;
			out = null;
		}
	}

	/** Sends one frame of messages ("CMD!data|...") to the linked client; false when none is linked. */
	public synchronized boolean push(String msgs) {
		if (out == null) {
			return false;
		}
		try {
			out.writeUTF(msgs);
			out.flush();
			return true;
		} catch (IOException e) {
			out = null;
			return false;
		}
	}

	public synchronized boolean linked() {
		return client != null;
	}

	public synchronized String currentChannel() {
		return currentChannel;
	}

	void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	void answerDiscovery() {
		byte[] buf = new byte[1500];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String msg = new String(buf, 0, p.getLength());
				System.out.println("agent " + devId + " received: " + msg);
				String[] parts = msg.split("!");
				if (parts[0].equals("CLIENT_INFO") && parts.length > 1) {
					String clientIp = parts[1].split("[*]")[2];
					byte[] answer = ("AGENT_INFO!" + protVer + "*" + devId + "*" + ip).getBytes();
					DatagramSocket s = new DatagramSocket();
					s.send(new DatagramPacket(answer, answer.length, InetAddress.getByName(clientIp), CLIENT_PORT));
					s.close();
				}
			} catch (IOException | RuntimeException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	void acceptLinks() {
		while (running) {
			try {
				Socket s = server.accept();
				synchronized (this) {
					closeLink();
					client = s;
					out = new DataOutputStream(s.getOutputStream());
				}
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					for (String msg : in.readUTF().split("[|]")) {
						handle(msg);
					}
				}
			} catch (IOException e) {
				if (running) {
					System.out.println("agent " + devId + ": link closed");
				}
			}
		}
	}

	synchronized void handle(String msg) {
		System.out.println("agent " + devId + " received: " + msg);
		received.add(msg);
		String[] parts = msg.split("!");
		switch (parts[0]) {
		case "CLIENT_CURRENT_CHANNEL_INFO":
			push("AGENT_CURRENT_CHANNEL_INFO!" + channel(currentChannel) + "|");
			break;
		case "CLIENT_CHANNEL_LIST":
			push("AGENT_CHANNEL_LIST!" + String.join("*", channels) + "|");
			break;
		case "CLIENT_WATCH_CURRENT_CHANNEL":
			push("AGENT_WATCH_CURRENT_CHANNEL!" + channel(currentChannel) + "|");
			break;
		case "CLIENT_SHOW_CHANNEL_NUM":
			currentChannel = parts[1];
			break;
		}
	}

	String channel(String number) {
		for (String c : channels) {
			if (c.startsWith(number + "`")) {
				return c;
			}
		}
		return "";
	}

	void heartbeat() {
		while (running) {
			try {
				Thread.sleep(HEARTBEAT_TIME);
			} catch (InterruptedException e) {
				return;
			}
			push("AGENT_HEARTBEAT|");
		}
	}
}
