/*
 * Stand-in for the samples server (http://api.samples.example/), which can't be had here: a plain HTTP
 * server for a folder of pictures. It answers POST and GET /index.json with
 * {"imageRoot": "<its own address>/", "samples": [[thumbnail, original], ...]} built from the folder,
 * and serves the files themselves. A picture NAME_thumb.EXT is the thumbnail of NAME.EXT; a picture
 * without one is its own thumbnail; a thumbnail without its picture has an empty original.
 *
 * Start: java stubs/samples/SamplesServer.java FOLDER [PORT]   (port 80 by default, loopback only)
 * The app reaches it with -Djdk.net.hosts.file=stubs/samples/hosts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SamplesServer
{
	public static void main(String[] args) throws IOException
	{
		File folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		System.out.println("Serving " + folder + " on port " + port);
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		String type;
		if (name.equals("index.json"))
		{
			body = index(folder, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/").getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		} else
		{
			File file = new File(folder, name);
			if (name.isEmpty() || name.contains("/") || !file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
			type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png" : "image/jpeg";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static String index(File folder, String root)
	{
		String[] names = folder.list();
		Arrays.sort(names);
		List<String> pictures = Arrays.asList(names);
		List<String> samples = new ArrayList<>();
		for (String name : names)
		{
			int dot = name.lastIndexOf('.');
			if (dot < 0)
				continue;
			String base = name.substring(0, dot), ext = name.substring(dot);
			if (base.endsWith("_thumb"))
			{
				if (!pictures.contains(base.substring(0, base.length() - 6) + ext))
					samples.add(pair(name, ""));
			} else
				samples.add(pair(pictures.contains(base + "_thumb" + ext) ? base + "_thumb" + ext : name, name));
		}
		return "{\"imageRoot\": \"" + root + "\", \"samples\": [" + String.join(", ", samples) + "]}";
	}

	private static String pair(String thumbnail, String original)
	{
		return "[\"" + thumbnail + "\", \"" + original + "\"]";
	}
}
