/*
 * Stand-in for the vehicle's communication server (not part of the project): a plain TCP server on
 * this machine that speaks the frames the app's CommunicationClient reads. It sends a heartbeat
 * "<HB-n>" every few seconds and answers each request line of the client (EW take bus, VG stop
 * request, NH next stop, AW leave bus) with "<code-A>" (accepted) and "<code-S>" (success); NH also
 * gets the next stop as "<NH-name>". Boarding twice, leaving without boarding or an unknown code
 * is answered "<code-D>" (denied). Every line received and frame sent is printed.
 *
 * Start: java stubs/vehicle/VehicleServer.java [port] [heartbeat-seconds] [stop ...]
 * (port 0 takes a free one; the first line printed names the address). It listens on 127.0.0.1
 * only. Point the app at it with the setting settings_vehicle_server=127.0.0.1:port (Settings
 * screen, "Fahrzeug-Server").
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehicleServer {

	private final List<String> stops;
	private int stopIndex = 0;
	private boolean aboard = false;
	private boolean stopRequested = false;

	VehicleServer(List<String> stops) {
		this.stops = stops;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 17323;
		long heartbeatMillis = (long) ((args.length > 1 ? Double.parseDouble(args[1]) : 2) * 1000);
		List<String> stops = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
				: Arrays.asList("Jakominiplatz", "Hauptbahnhof", "Lendplatz");
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		System.out.println("vehicle server listening on 127.0.0.1:" + server.getLocalPort());
		System.out.flush();
		VehicleServer vehicle = new VehicleServer(new ArrayList<>(stops));
		while (true) {
			Socket client = server.accept();
			System.out.println("client " + client.getRemoteSocketAddress());
			new Thread(() -> vehicle.serve(client, heartbeatMillis)).start();
		}
	}

	void serve(Socket client, long heartbeatMillis) {
		try (Socket s = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			Thread heartbeat = new Thread(() -> {
				try {
					for (int n = 1; !s.isClosed(); n++) {
						send(out, "<HB-" + n + ">");
						Thread.sleep(heartbeatMillis);
					}
				} catch (InterruptedException e) {
					// connection ended
				}
			});
			heartbeat.setDaemon(true);
			heartbeat.start();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				System.out.println("received " + line);
				if (line.startsWith("<HB-")) continue;
				for (String frame : answer(line)) {
					send(out, frame);
				}
			}
			heartbeat.interrupt();
		} catch (IOException e) {
			System.out.println("connection closed: " + e.getMessage());
		}
		System.out.println("client gone");
	}

	private static void send(PrintWriter out, String frame) {
		synchronized (out) {
			out.print(frame);
			out.flush();
		}
		System.out.println("sent " + frame);
	}

	/**
	 * The frames that answer one request, after the vehicle's state has been changed by it.
	 */
	synchronized List<String> answer(String code) {
		boolean ok;
		switch (code) {
		case "EW":
			ok = !aboard;
			aboard = true;
			break;
		case "AW":
			// the passenger leaves at the next stop, where the vehicle then stands
			ok = aboard;
			aboard = false;
			if (ok) {
				stopIndex++;
				stopRequested = false;
			}
			break;
		case "VG":
			ok = true;
			stopRequested = true;
			break;
		case "NH":
			ok = true;
			break;
		default:
			ok = false;
		}
		List<String> frames = new ArrayList<>();
		if (!ok) {
			frames.add("<" + code + "-D>");
			return frames;
		}
		frames.add("<" + code + "-A>");
		frames.add("<" + code + "-S>");
		if (code.equals("NH")) {
			frames.add("<NH-" + stops.get(stopIndex % stops.size()) + (stopRequested ? " (Halt angefordert)" : "") + ">");
		}
		return frames;
	}
}
