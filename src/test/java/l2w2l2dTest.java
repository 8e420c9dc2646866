/*
 * Tests the l2w2l2d converter through its main method and two static helpers. The convert helper
 * writes a script under a temporary folder in target, runs main on its path with a leading "./",
 * and reads the .l2ds file written beside it, whose lines always begin with the HEADER lines.
 * Translation tests point the program at a local server through the translate.url system property,
 * which stays set after each test, so a later test must set it again before relying on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class l2w2l2dTest {

	// Kept under target so that the input can be named by a path starting with "./".
	@Rule
	public TemporaryFolder folder = new TemporaryFolder(new File("target"));

	// Writes the script, runs the converter on "./<path>" and returns the lines of the .l2ds.
	static String[] convert(File script, byte[] text, String... options)
			throws Exception {
		Files.write(script.toPath(), text);
		String[] args = new String[options.length + 1];
		// Example: a script at target/junit1/dir.v2/farm.l2w is passed as
		// ./target/junit1/dir.v2/farm.l2w, with any options after it.
		args[0] = "./" + script.getPath();
		System.arraycopy(options, 0, args, 1, options.length);
		l2w2l2d.main(args);
		// The output path cuts the script path at its last dot, so the script name needs an
		// extension: farm.l2w gives farm.l2ds.
		String name = script.getPath();
		return Files.readAllLines(
				new File(name.substring(0, name.lastIndexOf(".")) + ".l2ds")
						.toPath()).toArray(new String[0]);
	}

	static final String[] HEADER = {
			"//********************************************************",
			"//     Created convertor ScriptConverter(converter@mail.example)",
			"//********************************************************" };

	static String[] withHeader(String... lines) {
		String[] all = new String[HEADER.length + lines.length];
		System.arraycopy(HEADER, 0, all, 0, HEADER.length);
		System.arraycopy(lines, 0, all, HEADER.length, lines.length);
		return all;
	}

	@Test
	public void noArgumentsPrintsUsageAndWritesNothing() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Counting the working directory's entries before and after shows that a call with no
		// arguments writes no file there.
		int files = new File(".").list().length;
		System.setOut(new PrintStream(printed, true));
		try {
			l2w2l2d.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("Define InputFile [-NT]" + System.lineSeparator(),
				printed.toString());
		assertEquals(files, new File(".").list().length);
	}

	@Test
	public void convertsEachCommand() throws Exception {
		File dir = folder.newFolder("dir.v2");
		String script = "label(start)\nmsg(Hello)\ndelay(1000)\nmoveto(100,200,300)\n"
				+ "jmp(start)\ncall(sub)\nreturn\nSet(FightStop)\nset(fightstart)\n"
				+ "gohome()\nposinrange(1,2,3,100)\nposoutrange(1,2,3,100)\n"
				+ "charstatus(chp,<,50)\ncharstatus(chp,<=,50)\nexit()\n"
				+ "itemcount([ID=57],>=,10)\nuseitem([ID=1060])\n"
				+ "npcsel([ID=30001])\nnpcdlg([ID=30002])\ndlgsel(Teleport)\n"
				+ "unknown line\n\n";
		// Besides the one-to-one mappings, the expected lines show that posoutrange gives the same
		// If as posinrange followed by an empty block and Else, that useitem, npcsel and npcdlg
		// keep a trailing space, and that an unmatched line and the final empty line pass through
		// unchanged.
		assertArrayEquals(withHeader("start:", "Msg(Console, \"Hello\")",
				"Delay(1000)", "MoveTo(100,200,300)", "Jump(\"start\")",
				"Call(\"sub\")", "Return", "BattleStop()", "BattleStart()",
				"ReturnToVillage()", "If (LocInRange(1,2,3,100))",
				"If (LocInRange(1,2,3,100))", "{", "}", "Else",
				"If (Char.HP <50)", "If (Char.HP <=50)", "Exit",
				"If (CountItem(57) >= 10)", "UseItem(1060) ",
				"SelectTarget(30001) ", "NpcDialog(30002) ",
				"SelectDialog(\"Teleport\")", "unknown line", ""),
				convert(new File(dir, "farm.l2w"), script.getBytes("ASCII")));
		// A file name with no dot is kept whole, though its folder's name has one.
		File plain = new File(dir, "farm");
		// This case runs main directly because convert would cut this dotless path at the dot in
		// dir.v2 and look for dir.l2ds.
		Files.write(plain.toPath(), "exit()\n".getBytes("ASCII"));
		l2w2l2d.main(new String[] { "./" + plain.getPath() });
		assertEquals(Arrays.asList(withHeader("Exit")),
				Files.readAllLines(new File(dir, "farm.l2ds").toPath()));
	}

	@Test
	public void utf16ScriptNumbersCyrillicLabels() throws Exception {
		// The script starts with a byte-order mark and uses CRLF endings, and neither shows in the
		// output; the non-ASCII label becomes one generated name used by label, jmp and call
		// alike, so the jumps still reach it.
		byte[] text = "\uFEFFlabel(начало)\r\njmp(начало)\r\ncall(начало)\r\n"
				.getBytes("UTF-16LE");
		assertArrayEquals(withHeader("Label_6:", "Jump(\"Label_6\")",
				"Call(\"Label_6\")"),
				convert(folder.newFile("ru.l2w"), text));
	}

	@Test
	public void loadFileAsStringReadsWithGivenOrDefaultEncoding()
			throws Exception {
		File utf8 = folder.newFile("utf8.txt");
		File ansi = folder.newFile("ansi.txt");
		Files.write(utf8.toPath(), "Привет\n".getBytes("UTF-8"));
		Files.write(ansi.toPath(), "Привет\n".getBytes("windows-1251"));
		assertEquals("Привет\n", l2w2l2d.loadFileAsString(utf8, "UTF-8"));
		// Passing null uses the loader's fallback encoding, so this assertion holds only where
		// that fallback decodes windows-1251 bytes.
		assertEquals("Привет\n", l2w2l2d.loadFileAsString(ansi.getPath(), null));
	}

	@Test
	public void translatesMessagesDialogsAndUnmatchedLinesWithNT()
			throws Exception {
		// Answers each text in upper case and keeps the texts it was asked for.
		final List<String> asked = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// Everything after "&text=" is taken as the text, so the program must send text as the
			// last parameter; the answer is a one-element JSON array.
			String text = URLDecoder.decode(
					query.substring(query.indexOf("&text=") + 6),
					StandardCharsets.UTF_8);
			asked.add(text);
			byte[] body = ("[\"" + text.toUpperCase() + "\"]")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The URL ends in "?" because the program appends its query after it.
		System.setProperty("translate.url", "http://127.0.0.1:"
				+ server.getAddress().getPort() + "/t?");
		try {
			String script = "label(start)\nmsg(Hello)\nmoveto(1,2,3)\n"
					+ "dlgsel(Teleport)\nunknown line\n\njmp(start)\n";
			assertArrayEquals(withHeader("start:", "Msg(Console, \"HELLO\")",
					"MoveTo(1,2,3)", "SelectDialog(\"TELEPORT\")", "UNKNOWN LINE",
					"", "Jump(\"start\")"),
					convert(folder.newFile("talk.l2w"), script.getBytes("ASCII"),
							"-NT"));
			// Only msg, dlgsel and unmatched non-empty lines are sent, one request each, in script
			// order; the label, move, jump and empty line are not.
			assertEquals(Arrays.asList("Hello", "Teleport", "unknown line"), asked);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void googleTranslateSkipsEmptyTextAndFailsWithoutServer()
			throws Exception {
		// Turns translation on as the program does, on an empty script.
		convert(folder.newFile("empty.l2w"), new byte[0], "-NT");
		// Binding and then closing a socket gives a local port with nothing listening, so any
		// request to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("translate.url", "http://127.0.0.1:"
				+ closed.getLocalPort() + "/t?");
		// An empty text comes back as "" with no request, since nothing would answer one.
		assertEquals("", l2w2l2d.GoogleTranslate("", "auto", "en"));
		try {
			l2w2l2d.GoogleTranslate("Hello", "auto", "en");
			fail("no server answered, yet a translation came back");
		} catch (Exception e) {
			assertEquals("[google-api-translate-java] Error retrieving translation.",
					e.getMessage());
		}
	}
}
