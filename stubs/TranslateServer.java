// A stand-in for the online translation service that l2w2l2d calls with -NT, for running here
// where that service cannot be reached. It is no translator: the "translation" is the text with
// its Cyrillic letters written in Latin ones by a letter table, every other character kept.
// Start: java stubs/TranslateServer.java [port]   (loopback only, port 8085 by default)
// Answers GET /translate_a/t?client=t&sl=..&tl=..&text=.. with ["<translation>"] in UTF-8.
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TranslateServer {

	// Latin letters for а..я in order.
	private static final String[] LETTERS = { "a", "b", "v", "g", "d", "e", "zh",
			"z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f",
			"kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya" };

	public static String transliterate(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			char lower = Character.toLowerCase(c);
			String latin = lower == '\u0451' ? "yo"
					: lower >= '\u0430' && lower <= '\u044F' ? LETTERS[lower - '\u0430'] : null;
			if (latin == null)
				sb.append(c);
			else if (lower != c && latin.length() > 0)
				sb.append(Character.toUpperCase(latin.charAt(0))).append(
						latin.substring(1));
			else
				sb.append(latin);
		}
		return sb.toString();
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		String text = "";
		String query = exchange.getRequestURI().getRawQuery();
		// Only the text parameter is read: client, sl and tl are ignored, so every language pair
		// gets the same transliteration, whereas the real service translates into the tl language.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("text="))
				text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
		}
		byte[] body = ("[\"" + transliterate(text) + "\"]")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				"application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/translate_a/t", TranslateServer::answer);
		server.start();
		System.out.println("Translation stand-in on http://localhost:" + port
				+ "/translate_a/t?");
	}
}
