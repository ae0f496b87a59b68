package ralravan.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the HLR command line (the switch commander's CLI server) that RemoteShellClient
 * and ExecuteCommand.main reach over rsh, port 514: a plain stand-in. "cli task -n NAME" prints a
 * banner and the prompt NAME:CLI:>, then answers each command line with the job frame (COMMAND
 * SUBMITTED, EXEC'D, END JOB) and the prompt again; "-i COMMAND" answers that command before the
 * first prompt. Any other rsh command is answered once and the connection closes. DISPMSUB
 * shows the subscriber its SN and NDC name (MSIN 0+NDC+SN; OCSI, that is prepaid, when SN ends in
 * an even digit); an unknown command or a missing or non-numeric SN/NDC gives "execution FAILED".
 * Past its client limit the server answers every command with only a notice that says so.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" ralravan.stubs.HlrCliServer
 *        [address] [client limit]   (defaults: 127.0.0.1 16)
 */
public class HlrCliServer {
	public static final int PORT = 514;
	private final ServerSocket listener;
	private final int clientLimit;
	private final AtomicInteger clients = new AtomicInteger();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	public HlrCliServer(String address, int clientLimit) throws IOException {
		this.clientLimit = clientLimit;
		listener = new ServerSocket();
		// a connection the last server on this port closed can hold the port for a moment
		for (int tries = 1;; tries++) {
			try {
				listener.bind(new InetSocketAddress(InetAddress.getByName(address), PORT), 50);
				break;
			} catch (BindException e) {
				if (tries == 50)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					open.add(s);
					new Thread(() -> session(s)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "rsh-" + address);
		t.start();
	}

	private void session(Socket s) {
		Socket err = null;
		boolean over = clients.incrementAndGet() > clientLimit;
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String errPort = field(in);
			if (!errPort.isEmpty() && !errPort.equals("0"))
				err = connectBack(s.getLocalAddress(), s.getInetAddress(), Integer.parseInt(errPort));
			field(in); // local user
			field(in); // remote user
			List<String> argv = words(field(in));
			out.write(0);
			if (argv.size() >= 4 && argv.get(0).equals("cli") && argv.get(1).equals("task") && argv.get(2).equals("-n")) {
				String prompt = "\r\n" + argv.get(3) + ":CLI:>";
				int i = argv.indexOf("-i");
				write(out, "CLI task " + argv.get(3) + " started\r\n"
						+ (i > 0 && i + 1 < argv.size() ? answer(argv.get(i + 1), over) : "") + prompt);
				BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				for (String line; (line = lines.readLine()) != null;) {
					if (!line.trim().isEmpty())
						write(out, answer(line, over) + prompt);
				}
			} else {
				write(out, answer(String.join(" ", argv), over) + "\r\n");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.decrementAndGet();
			open.remove(s);
			try {
				if (err != null)
					err.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** The text of one CLI command's job. */
	static String answer(String command, boolean over) {
		String cmd = command.trim();
		if (cmd.endsWith(";"))
			cmd = cmd.substring(0, cmd.length() - 1);
		int colon = cmd.indexOf(':');
		String verb = (colon < 0 ? cmd : cmd.substring(0, colon)).trim().toUpperCase();
		Map<String, String> params = new HashMap<String, String>();
		for (String p : (colon < 0 ? "" : cmd.substring(colon + 1)).split(",")) {
			int eq = p.indexOf('=');
			if (eq > 0)
				params.put(p.substring(0, eq).trim().toUpperCase(), p.substring(eq + 1).trim());
		}
		if (over)
			return "Number of CLI clients connected to CLIServer has execeeded the limit.";
		StringBuilder sb = new StringBuilder();
		sb.append("COMMAND SUBMITTED\r\n").append(verb).append(" EXEC'D\r\n\r\n");
		String sn = params.getOrDefault("SN", ""), ndc = params.getOrDefault("NDC", "");
		if (!verb.equals("DISPMSUB")) {
			sb.append("execution FAILED: unknown command ").append(verb).append("\r\n");
		} else if (!sn.matches("[0-9]+") || !ndc.matches("[0-9]+")) {
			sb.append("execution FAILED: SN and NDC must be given as digits\r\n");
		} else {
			sb.append("NDC:       ").append(ndc).append("\r\n");
			sb.append("MSIN:      0").append(ndc).append(sn).append("\r\n");
			sb.append("NUMTYP:      SINGLE\r\n");
			if ((sn.charAt(sn.length() - 1) - '0') % 2 == 0)
				sb.append("OCSI:      SUBSCRIBED\r\n");
			sb.append("\r\nBSV      SN               BCN      BCN \r\n");
			sb.append("--------+----------------+--------+-------- \r\n");
			sb.append(String.format("TELEPHON %-34s\r\n", sn));
		}
		return sb.append("\r\nEND JOB").toString();
	}

	/** Splits a command as a POSIX shell would, for '...' and \ quoting. */
	static List<String> words(String s) {
		List<String> words = new ArrayList<String>();
		StringBuilder w = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				if (w != null)
					words.add(w.toString());
				w = null;
				continue;
			}
			if (w == null)
				w = new StringBuilder();
			if (c == '\'') {
				int end = s.indexOf('\'', i + 1);
				end = end < 0 ? s.length() : end;
				w.append(s, i + 1, end);
				i = end;
			} else if (c == '\\' && i + 1 < s.length()) {
				w.append(s.charAt(++i));
			} else {
				w.append(c);
			}
		}
		if (w != null)
			words.add(w.toString());
		return words;
	}

	/** One NUL-terminated field of the rsh request. */
	private static String field(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != 0;) {
			if (c == -1)
				throw new IOException("request cut short");
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** rsh's standard error channel: connected back from a reserved port, as clients check. */
	private static Socket connectBack(InetAddress local, InetAddress host, int port) throws IOException {
		for (int p = 1023; p >= 512; p--) {
			Socket err = new Socket();
			try {
				err.bind(new InetSocketAddress(local, p));
				err.connect(new InetSocketAddress(host, port));
				return err;
			} catch (BindException e) {
				err.close();
			}
		}
		throw new IOException("no reserved port free");
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	public void stop() throws IOException {
		listener.close();
		for (Socket s : open)
			s.close();
	}

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		new HlrCliServer(address, args.length > 1 ? Integer.parseInt(args[1]) : 16);
		System.out.println("HLR command line over rsh on " + address + ":" + PORT);
	}
}
