/*
 * Stand-in for the DLNA camera, a device that is not rebuilt: a plain HTTP server on 127.0.0.1 that
 * serves the files of a folder at /<file name>. With ?w=<pixels> it answers a PNG of that width, as
 * the camera's small and medium images; a file that is no image (a video) gets a grey frame.
 */
package ch.renvilia.dlnacamsync.stubs;

import ch.renvilia.dlnacamsync.CameraItemInfo;
import ch.renvilia.dlnacamsync.CameraItemType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class CameraServer {
	public static final int SMALL_WIDTH = 100;
	public static final int MEDIUM_WIDTH = 300;
	private final File folder;
	private final HttpServer server;

	public CameraServer(final File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				String query = exchange.getRequestURI().getQuery();
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = query != null && query.startsWith("w=")
							? scaled(file, Integer.parseInt(query.substring(2))) : Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
	}

	public String url(String fileName) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + fileName;
	}

	// The camera's listing: one item for each file, a movie for video endings.
	public ArrayList<CameraItemInfo> browse() {
		ArrayList<CameraItemInfo> items = new ArrayList<CameraItemInfo>();
		String[] names = folder.list();
		Arrays.sort(names);
		for (String name : names) {
			CameraItemType type = name.toLowerCase().matches(".*\\.(mp4|mov|avi|mts|3gp)")
					? CameraItemType.MOVIE : CameraItemType.IMAGE;
			items.add(new CameraItemInfo(name, type, url(name), url(name) + "?w=" + SMALL_WIDTH, url(name) + "?w=" + MEDIUM_WIDTH));
		}
		return items;
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] scaled(File file, int width) throws IOException {
		BufferedImage image = ImageIO.read(file);
		int height = image == null ? width * 3 / 4 : Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumbnail.createGraphics();
		graphics.setColor(Color.GRAY);
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "png", out);
		return out.toByteArray();
	}
}
