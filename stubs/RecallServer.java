/*
 * RecallServer: a plain stand-in for TalbeTra's ad server, which can't be had here; not the real one.
 * It serves the recalls listed in stubs/recalls.tsv (recall_id, title, answer, ad_url) with the placeholder
 * image stubs/ad.png, and prints each usage log entry that the SDK posts. Start it from the project's root,
 * as root since the SDK's URLs carry no port:  java stubs/RecallServer.java
 * It listens on 127.0.0.1:80; stubs/hosts maps the SDK's host names to it (-Djdk.net.hosts.file).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecallServer {

	private static final String IMAGE_URL = "http://core.mobile.adserver.example/ad.png";

	public static void main(String[] args) throws IOException {
		List<String[]> recalls = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs/recalls.tsv")))
			if (!line.isBlank())
				recalls.add(line.split("\t"));
		byte[] image = Files.readAllBytes(Path.of("stubs/ad.png"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/0.1/get.php", ex -> {
			int count = Integer.parseInt(form(ex.getRequestURI().getRawQuery()).getOrDefault("count", "0"));
			long expire = System.currentTimeMillis() / 1000 + 3600;
			StringBuilder json = new StringBuilder("[");
			for (int i = 0; i < count; i++) {
				String[] r = recalls.get(i % recalls.size());
				json.append(i > 0 ? "," : "").append("{\"recall_id\":\"").append(r[0])
						.append("\",\"title\":\"").append(r[1]).append("\",\"answer\":\"").append(r[2])
						.append("\",\"ad_url\":\"").append(r[3]).append("\",\"ad_image_url\":\"").append(IMAGE_URL)
						.append("\",\"expire\":").append(expire).append('}');
			}
			send(ex, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/ad.png", ex -> send(ex, "image/png", image));
		server.createContext("/0.1/log.php", ex -> {
			String data = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("data");
			List<String> entries = data == null ? null : entries(data);
			if (entries != null)
				entries.forEach(System.out::println);
			String response = "{\"response\":\"" + (entries == null ? "error" : "ok") + "\"}";
			send(ex, "application/json", response.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("RecallServer listening on 127.0.0.1:80");
	}

	// Form or query fields; where a name is given twice, the last value counts
	private static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return fields;
	}

	// The top-level entries of a JSON array, or null where the text is not one
	private static List<String> entries(String json) {
		json = json.trim();
		if (json.length() < 2 || json.charAt(0) != '[' || json.charAt(json.length() - 1) != ']')
			return null;
		List<String> entries = new ArrayList<>();
		int depth = 0, start = 1;
		boolean quoted = false;
		for (int i = 1; i < json.length() - 1; i++) {
			char c = json.charAt(i);
			if (quoted) {
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') quoted = true;
			else if (c == '{' || c == '[') depth++;
			else if ((c == '}' || c == ']') && --depth < 0) return null;
			else if (c == ',' && depth == 0) {
				entries.add(json.substring(start, i).trim());
				start = i + 1;
			}
		}
		String last = json.substring(start, json.length() - 1).trim();
		if (depth != 0 || quoted || (last.isEmpty() && !entries.isEmpty()))
			return null;
		if (!last.isEmpty())
			entries.add(last);
		return entries;
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
