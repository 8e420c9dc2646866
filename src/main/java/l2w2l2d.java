/*
 * Converts a command script, read line by line, into a second script syntax written beside the
 * input with the extension .l2ds, optionally sending message and dialog text to a web translation
 * service. main picks the input encoding, then tests each line's lower-cased prefix against a
 * fixed chain of commands; the first match writes the rewritten line and skips the rest, and
 * unmatched lines go through GoogleTranslate whole. GoogleTranslate builds a request URL and hands
 * the response stream to toString, which waits until RATE_DELAY ms have passed since the previous
 * read, using the shared static lastQueryTime. The static NeedTranslate flag, set by main before
 * converting, decides whether any request is made.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class l2w2l2d {

	/**
	 * Used both to URL-encode the query text and to decode the response in toString.
	 */
	private static final String ENCODING = "UTF-8";

	public static String loadFileAsString(File file, String encoding)
			throws IOException {
		// A null encoding falls back to FileReader, which uses the platform default charset.
		InputStreamReader reader = encoding == null ? new FileReader(file)
				: new InputStreamReader(new FileInputStream(file), encoding);
		StringBuffer sb = new StringBuffer();
		try {
			char[] buf = new char[32 * 1024];
			int len;
			// read returns -1 only at end of stream, so a 0-char read just appends nothing and
			// loops again.
			while ((len = reader.read(buf, 0, buf.length)) >= 0) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		} finally {
			// Close errors are swallowed so they never replace the returned text or an exception
			// from the read loop.
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
	}

	public static String loadFileAsString(String fileName, String encoding)
			throws IOException {
		return loadFileAsString(new File(fileName), encoding);
	}

	/**
	 * When false, GoogleTranslate returns its input unchanged and sends nothing.
	 */
	private static boolean NeedTranslate = true;
	private static final int RATE_DELAY = 2000;
	private static boolean rateControl = true;
	/**
	 * Starting at 0 means the first query finds the delay long past and does not wait.
	 */
	private static long lastQueryTime = 0;

	public static boolean isUsingRateControl() {
		return rateControl;
	}

	private static String toString(InputStream inputStream) throws Exception {
		StringBuilder outputBuilder = new StringBuilder();
		try {
			// Loops rather than sleeping once, so after an interrupted sleep the remaining time is
			// recomputed and slept again. The caller opens the stream before this runs, so the
			// wait falls between sending the request and reading its response.
			while (rateControl
					&& lastQueryTime + RATE_DELAY > System.currentTimeMillis()) {
				try {
					Thread.sleep(lastQueryTime + RATE_DELAY
							- System.currentTimeMillis());
				} catch (InterruptedException ie) {
					System.out
							.println("[google-api-translate-java] Interrupted sleep.");
				}
			}

			if (inputStream != null) {
				String string;
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, ENCODING));

				while ((string = reader.readLine()) != null) {
					// Each line gets '\n' appended, so a non-empty result always ends with a
					// newline.
					outputBuilder.append(string).append('\n');
				}
			}

			if (rateControl) {
				// Stamped after the read ends, so the next read waits 2000 ms from the end of this
				// one.
				lastQueryTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			throw new Exception(
					"[google-api-translate-java] Error reading translation stream.",
					e);
		}

		return outputBuilder.toString();
	}

	/**
	 * Translates a string of text from one language to another using Google
	 * Translate.
	 * 
	 * @param text
	 *            Text to be translated
	 * @param from
	 *            Language of the text
	 * @param to
	 *            Requested translation language
	 * @return Translated version of the initial string.
	 * @throws Exception
	 *             on any error in retrieving the translation
	 */
	public static String GoogleTranslate(String text, String from, String to)
			throws Exception {
		// Checked before the length test, so with translation off even a null text is returned as
		// is.
		if (!NeedTranslate)
			return text;

		try {
			if (text.length() == 0) {
				return "";
			}

			StringBuilder url = new StringBuilder();
			// The translate.url property replaces the base address and must end so that "client=t"
			// can follow, as "?" does in the default; from and to are appended unencoded.
			url.append(System.getProperty("translate.url", "http://www.google.com/translate_a/t?")
					+ "client=t" + "&sl=").append(from).append("&tl=")
					.append(to).append("&text=")
					.append(URLEncoder.encode(text, ENCODING));

			HttpURLConnection connection = (HttpURLConnection) new URL(
					url.toString()).openConnection();
			try {
				connection
						.setRequestProperty("User-Agent",
								"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
				// For a response beginning ["hola",..., index 2 is h and the first quote from
				// index 3 is at 6, giving hola; with no quote after index 2, indexOf gives -1 and
				// substring throws.
				String string = toString(connection.getInputStream());
				// The translation is the first quoted value of the response
				return string.substring(2, string.indexOf("\"", 3));
			} finally {
				// Both streams are closed whether or not the text was extracted.
				connection.getInputStream().close();
				if (connection.getErrorStream() != null) {
					connection.getErrorStream().close();
				}
			}
		} catch (Exception e) {
			throw new Exception(
					"[google-api-translate-java] Error retrieving translation.",
					e);
		}
	}

	public static void main(String[] args) throws Exception {

		String inputFileName = null;
		String outFileName = null;

		if (args.length == 0) {
			System.out.println("Define InputFile [-NT]");
			return;
		}

		if (args.length > 0) {
			inputFileName = args[0];
		}

		// Translation stays off unless the second argument is exactly -NT.
		NeedTranslate = false;

		if (args.length > 1) {
			NeedTranslate = args[1].equals("-NT");
		}

		// The output name is the input name up to its last dot plus .l2ds, so a.b.txt becomes
		// a.b.l2ds. A file name with no dot after its first character is kept whole, so
		// ./farm becomes ./farm.l2ds.
		outFileName = inputFileName.substring(0,
				new File(inputFileName).getName().lastIndexOf(".") > 0 ? inputFileName
						.lastIndexOf(".") : inputFileName.length())
				+ ".l2ds";

		String encoding = "ASCII";

		try {
			BufferedReader infile = new BufferedReader(new FileReader(
					inputFileName));
			// The first character is read with the platform default charset; if it equals 0x44F
			// the file is decoded as UTF-16, otherwise as ASCII, and an IOException keeps ASCII.
			if (0x44F == infile.read())
				encoding = "UTF-16";
			infile.close();
		} catch (IOException e) {

		}

		InputStreamReader fr = new InputStreamReader(new FileInputStream(
				inputFileName), encoding);
		BufferedReader in = new BufferedReader(fr);

		// An existing output file is overwritten.
		FileOutputStream out = new FileOutputStream(outFileName);

		PrintStream printer = new PrintStream(out);
		printer.println("//********************************************************");
		printer.println("//     Created convertor ScriptConverter(converter@mail.example)");
		printer.println("//********************************************************");
		try {
			String line = "";

			while ((line = in.readLine()) != null) {

				// Prefixes are matched in lower case, but output is cut from the original line, so
				// its case is kept.
				if (line.toLowerCase().startsWith("label(")) {
					// Non-ASCII label names are replaced by numbered labels
					if (line.charAt(6) > 0x100) {
						printer.println("Label_" + (line.length() - 7) + ":");
					} else {
						printer.println(line.substring(6, line.length() - 1)
								+ ":");
					}
					continue;
				}

				if (line.toLowerCase().startsWith("msg")) {
					// msg(Hello) drops "msg(" and the last character, giving Msg(Console, "Hello")
					// with translation off.
					printer.println("Msg(Console, \""
							+ GoogleTranslate(line.substring(4,
									line.length() - 1), "auto", "en") + "\")");
					continue;
				}

				if (line.toLowerCase().startsWith("delay")) {
					// delay(500) keeps everything after the first five characters, giving
					// Delay(500).
					printer.println("Delay" + line.substring(5, line.length()));
					continue;
				}

				if (line.toLowerCase().startsWith("jmp")) {
					if (line.charAt(4) > 0x100) {
						// "jmp(" is 4 characters plus the closing one, hence length - 5.
						printer.println("Jump(\"Label_" + (line.length() - 5)
								+ "\")");
					} else {
						printer.println("Jump(\""
								+ line.substring(4, line.length() - 1) + "\")");
					}
					continue;
				}

				if (line.toLowerCase().startsWith("call")) {
					if (line.charAt(5) > 0x100) {
						// "call(" is 5 characters plus the closing one, hence length - 6.
						printer.println("Call(\"Label_" + (line.length() - 6)
								+ "\")");
					} else {
						printer.println("Call(\""
								+ line.substring(5, line.length() - 1) + "\")");
					}
					continue;
				}

				if (line.toLowerCase().startsWith("moveto")) {
					printer.println("MoveTo"
							+ line.substring(6, line.length()));
					continue;
				}

				// Any line beginning with return becomes Return, whatever follows.
				if (line.toLowerCase().startsWith("return")) {
					printer.println("Return");
					continue;
				}

				if (line.toLowerCase().startsWith("set(fightstop)")) {
					printer.println("BattleStop()");
					continue;
				}

				if (line.toLowerCase().startsWith("set(fightstart)")) {
					printer.println("BattleStart()");
					continue;
				}

				if (line.toLowerCase().startsWith("gohome()")) {
					printer.println("ReturnToVillage()");
					continue;
				}

				if (line.toLowerCase().startsWith("posinrange(")) {
					// posinrange(1,2,3) keeps "1,2,3)" after index 11, giving If
					// (LocInRange(1,2,3).
					printer.println("If (LocInRange("
							+ line.substring(11, line.length()) + ")");
					continue;
				}

				if (line.toLowerCase().startsWith("posoutrange(")) {
					printer.println("If (LocInRange("
							+ line.substring(12, line.length()) + ")");
					// Out of range is expressed as the Else branch of the in-range check
					printer.println("{");
					printer.println("}");
					printer.println("Else");
					continue;
				}

				if (line.toLowerCase().startsWith("charstatus(chp,")) {
					// "charstatus(chp,<=,50)" gives the operator "<=" from index 15 up to the
					// next comma, then "50)" after it. The result is "If (Char.HP <=50)".
					printer.println("If (Char.HP "
							+ line.substring(15, line.indexOf(",", 16))
							+ line.substring(line.indexOf(",", 16) + 1));
					continue;
				}

				if (line.toLowerCase().startsWith("exit()")) {
					printer.println("Exit");
					continue;
				}

				if (line.toLowerCase().startsWith("itemcount(")) {
					// For itemcount([ID=57],>=,100) the ID is 57, the first comma is at 17, and
					// searching from 19 finds the next comma at 20, so the operator is >= and the
					// rest is 100), giving If (CountItem(57) >= 100).
					printer.println("If (CountItem("
							+ line.substring(line.indexOf("ID=") + 3,
									line.indexOf("]")) + ") "
							+ line.substring(line.indexOf(",") + 1,
									line.indexOf(",", line.indexOf(",") + 2))
							+ " "
							+ line.substring(line.indexOf(",",
									line.indexOf(",") + 2) + 1));
					continue;
				}

				if (line.toLowerCase().startsWith("useitem(")) {
					// Takes the text between "ID=" and the first "]".
					printer.println("UseItem("
							+ line.substring(line.indexOf("ID=") + 3,
									line.indexOf("]")) + ") ");
					continue;
				}

				if (line.toLowerCase().startsWith("npcsel(")) {
					printer.println("SelectTarget("
							+ line.substring(line.indexOf("ID=") + 3,
									line.indexOf("]")) + ") ");
					continue;
				}

				if (line.toLowerCase().startsWith("npcdlg(")) {
					printer.println("NpcDialog("
							+ line.substring(line.indexOf("ID=") + 3,
									line.indexOf("]")) + ") ");
					continue;
				}

				if (line.toLowerCase().startsWith("dlgsel(")) {
					// Drops "dlgsel(" and the last character before translating.
					printer.println("SelectDialog(\""
							+ GoogleTranslate(
									line.substring(7, line.length() - 1),
									"auto", "en") + "\")");
					continue;
				}
				// Blank lines come back empty without a request.
				printer.println(GoogleTranslate(line, "auto", "en"));

			}

		} finally {
			// Runs even when a translation error ends the loop, so the lines written so far stay
			// in the output file.
			System.out.println("The end");
			try {
				// Closing fr also closes the file stream that in reads through.
				fr.close();
			} catch (Exception whatever) {
			}
			printer.close();
		}
	}
}
