package ralravan.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens dir/file for writing (appending when asked), making dir first; write errors are logged.
 */
public class WriteFile {
	private static Log log = LogFactory.getLog(WriteFile.class.getName());
	private GetDate gt = new GetDate();
	private FileWriter writer;

	public WriteFile(String dir, String file, boolean append) throws IOException {
		new File(dir).mkdirs();
		writer = new FileWriter(new File(dir, file), append);
	}

	/**
	 * Writes text, followed by a line break when newLine is true, and flushes it.
	 */
	public void write(String text, boolean newLine) {
		try {
			writer.write(newLine ? text + System.lineSeparator() : text);
			writer.flush();
		} catch (IOException e) {
			log.error(gt.getDateTime() + "|WriteFile: " + e.toString());
		}
	}

	public void close() {
		try {
			writer.close();
		} catch (IOException e) {
			log.error(gt.getDateTime() + "|WriteFile: " + e.toString());
		}
	}
}
