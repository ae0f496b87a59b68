/*
 * Runs an external command through ProcessBuilder and returns its standard output. Environment
 * variables and a working directory can be registered before runCommand, and they are applied to
 * each new builder. The directory defaults to "/" and, once set, is kept for later calls. Output
 * lines are concatenated without separators. main loads executecommand.cfg to override the
 * directory and host, then runs an rsh command.
 */
package ralravan.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs external commands with a configurable environment and working directory.
 * 
 */
public class ExecuteCommand {
	private static Log log = LogFactory
			.getLog(ExecuteCommand.class.getName());

	private GetDate gt = new GetDate();

	/**
	 * Rebuilt on every runCommand call, so no state carries over from the previous command's
	 * builder.
	 */
	ProcessBuilder processBuilder;
	File exec_dir;
	Hashtable<String, String> env_vars = new Hashtable<String, String>();

	public void setExecutionDirectory(String dir) {
		exec_dir = new File(dir);
	}

	public void registerENV_VARS(String var_name, String var_value) {
		env_vars.put(var_name, var_value);
	}

	/**
	 * Must run after processBuilder is created; registered names replace inherited entries of the
	 * same name.
	 */
	private void registerENV_VARS() {
		Map<String, String> env = processBuilder.environment();
		env.putAll(env_vars);
	}

	public String runCommand(String... command) {
		String response = "";

		processBuilder = new ProcessBuilder(command);

		if (!env_vars.isEmpty())
			registerENV_VARS();

		// The "/" default is stored in the field, so later calls reuse it unless
		// setExecutionDirectory is called.
		if (exec_dir == null)
			exec_dir = new File("/");

		processBuilder.directory(exec_dir);
		// Standard error is not read, so it is discarded rather than left to fill its pipe and
		// stall the command.
		processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);

		try {

			Process p = processBuilder.start();

			InputStream is = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			log.info("Output of running is:");

			while ((line = br.readLine()) != null) {
				log.info(line);
				// No separator is added, e.g. lines "ab" and "cd" give "abcd".
				response += line;
			}

		} catch (IOException i) {
			// On failure the output read so far is returned, which is "" if nothing was read.
			log.error("IOException: " + i.toString());
		}

		return response;
	}

	public static void main(String args[]) {
		ExecuteCommand ec = new ExecuteCommand();
		String path = "/usr/bin";
		String executionDirectory = "/data/home/blackberry";
		String rshHost = "10.65.14.18";
		Properties properties = new Properties();
		try (FileInputStream confFile = new FileInputStream("executecommand.cfg")) {
			properties.load(confFile);
		} catch (IOException e) {
			log.error(ec.gt.getDateTime() + "|" + e.toString());
		}
		// Values from the file override the built-in defaults; if the file is missing, the
		// defaults are used.
		executionDirectory = properties.getProperty("executionDirectory", executionDirectory);
		rshHost = properties.getProperty("rshHost", rshHost);
		ec.registerENV_VARS("path", path);
		ec.setExecutionDirectory(executionDirectory);
		ec.runCommand("rsh", rshHost,
				"DISPMSUB:SN=100200,DATAKD=ALLDATA,NDC=711;");
	}
}
