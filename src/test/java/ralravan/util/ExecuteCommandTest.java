package ralravan.util;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecuteCommandTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void runsWithTheRegisteredVariablesInTheSetDirectory() throws Exception {
		ExecuteCommand ec = new ExecuteCommand();
		ec.registerENV_VARS("GREETING", "hello");
		ec.setExecutionDirectory(dir.getRoot().getPath());
		assertEquals("hello" + dir.getRoot().getCanonicalPath(), ec.runCommand("sh", "-c", "echo $GREETING; pwd -P"));
	}

	@Test(timeout = 20000)
	public void muchOnStandardErrorDoesNotStallTheCommand() {
		assertEquals("done", new ExecuteCommand().runCommand("sh", "-c", "head -c 200000 /dev/zero >&2; echo done"));
	}

	@Test
	public void aCommandThatDoesNotExistGivesWhatWasGathered() {
		assertEquals("", new ExecuteCommand().runCommand("no-such-command-here"));
	}
}
