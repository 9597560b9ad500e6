/*
 * Stand-in for the debug server of the app's positioning (not part of the project, not to be had):
 * a plain HTTP server on this machine that takes the requests of rfid.model.Narrower,
 *   GET <settings_debug_url>reset              a new track begins
 *   GET <settings_debug_url>point;x*100;y*100  the next position of the track
 * and prints one line for each: "reset", or "point n: x=..m y=..m" with the position in metres and
 * its number since the last reset. Each of them is answered 200 with no body; a point whose
 * coordinates are not numbers is answered 400, other paths 404.
 *
 * Start: java stubs/debug/DebugServer.java [port]   (port 0 or none takes a free one; the first
 * line printed names the address). It listens on 127.0.0.1 only. Point the app at it with the
 * setting settings_debug_url=http://127.0.0.1:port/ (Settings screen, "Debug-URL").
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

public class DebugServer {

	private static int points = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", DebugServer::handle);
		server.start();
		System.out.println("debug server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] point = path.split(";");
		int status = 200;
		if (path.equals("/reset")) {
			points = 0;
			System.out.println("reset");
		} else if (point.length == 3 && point[0].equals("/point")) {
			try {
				double x = Double.parseDouble(point[1]) / 100, y = Double.parseDouble(point[2]) / 100;
				System.out.println(String.format(Locale.ROOT, "point %d: x=%.2fm y=%.2fm", ++points, x, y));
			} catch (NumberFormatException e) {
				status = 400;
			}
		} else {
			status = 404;
		}
		ex.sendResponseHeaders(status, -1);
		ex.close();
	}
}
