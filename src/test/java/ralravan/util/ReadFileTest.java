package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadFileTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	String file(String name, String... lines) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	@Test
	public void linesWithAndWithoutCommentLines() throws Exception {
		String f = file("list.txt", "# header", "first", "  # indented", "// note", "a // b", "");
		ReadFile rf = new ReadFile(f);
		assertEquals(Arrays.asList("# header", "first", "  # indented", "// note", "a // b", ""), rf.getLines());
		assertEquals(Arrays.asList("first", "  # indented", "a // b", ""), rf.getLinesIgnoreComments());
		String missing = new File(dir.getRoot(), "missing.txt").getPath();
		assertTrue(rf.getLines(missing).isEmpty());
		assertTrue(rf.getLinesIgnoreComments(missing).isEmpty());
	}

	/** The load file as LoadReader reads it: getCSVLines, then the row table. */
	@Test
	public void csvFieldsAndRowsWithEmptyFields() throws Exception {
		String f = file("load.csv", "1|254700000001|a|hello", "2|254700000002|b", "3||c|");
		ReadFile rf = new ReadFile(f);
		assertEquals(Arrays.asList("1", "254700000001", "a", "hello", "2", "254700000002", "b", "3", "", "c", ""),
				rf.getCSV(f, '|'));

		MultiDimensionalVector mdv = rf.getCSVLines(f, '|');
		assertArrayEquals(new int[] { 3, 4 }, mdv.getDimensions());
		assertEquals(3, mdv.get(1).size());
		assertEquals("hello", mdv.get(0, 3));
		assertEquals(Arrays.asList("3", "", "c", ""), mdv.get(2));
		assertTrue(mdv.contains("b"));
		assertTrue(mdv.contains("254700000002", 1));
		assertFalse(mdv.contains("254700000002", 0));
		assertEquals(1, mdv.contains("254700000002", 1, true));
		assertEquals(-1, mdv.contains("999", 1, true));
		assertEquals(2, mdv.contains("c", true));
		assertArrayEquals(new int[] { 2, 2 }, mdv.indexOf("c"));
		assertArrayEquals(new int[] { -1, -1 }, mdv.indexOf("999"));

		mdv.remove(0);
		assertArrayEquals(new int[] { 2, 3 }, mdv.getDimensions());
		assertFalse(mdv.contains("hello"));
		assertEquals("3", mdv.get(1, 0));

		String missing = new File(dir.getRoot(), "missing.csv").getPath();
		assertTrue(rf.getCSV(missing, '|').isEmpty());
		assertNull(rf.getCSVLines(missing, '|'));
	}
}
