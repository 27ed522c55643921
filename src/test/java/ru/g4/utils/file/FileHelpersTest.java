/*
 * Checks PropertiesLoader and FileUtils. Properties files are loaded with trimmed keys and values,
 * and a folder's .properties files are copied into system properties while other files are
 * ignored. A plain file given as a folder raises an Error. Native libraries in a folder are
 * loaded, the wrapper library file is skipped, and a broken one fails. A file is also read back
 * into a String.
 */
package ru.g4.utils.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	@Test
	public void propertiesAreLoadedTrimmed() throws Exception {
		File dir = tmp.newFolder("conf");
		// Spaces around the key and the value are removed, and only the two lines give entries, so
		// size is 2.
		File file = write(dir, "a.properties", " ru.g4.test.key =  value  \nother=2\n");
		write(dir, "skipped.txt", "ru.g4.test.skipped=1\n");

		Properties props = PropertiesLoader.loadProperties(file.getPath());
		assertEquals("value", props.getProperty("ru.g4.test.key"));
		assertEquals(2, props.size());

		try {
			// Only files ending in .properties reach the system properties; skipped.txt is
			// ignored.
			PropertiesLoader.loadPropertiesFromDir(dir.getPath());
			assertEquals("value", System.getProperty("ru.g4.test.key"));
			assertNull(System.getProperty("ru.g4.test.skipped"));
		} finally {
			// System properties are global to the JVM, so the keys are cleared even when an
			// assertion fails.
			System.clearProperty("ru.g4.test.key");
			System.clearProperty("other");
		}
	}

	@Test
	public void loadingFromAPlainFileAsDirFails() throws Exception {
		File file = tmp.newFile("plain");
		try {
			PropertiesLoader.loadPropertiesFromDir(file.getPath());
			fail();
		} catch (Error expected) {
			// The Error message carries the absolute path of the offending file.
			assertEquals("Путь " + file.getAbsolutePath() + " не является папкой", expected.getMessage());
		}
	}

	@Test
	public void nativeLibrariesAreLoadedSkippingTheWrapper() throws Exception {
		File dir = tmp.newFolder("lib");
		// Copies a real shared library from the running JDK so that at least one file in the
		// folder loads.
		Files.copy(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath(), new File(dir, "libsyslookup.so").toPath());
		write(dir, "wrapper-3.5.33-x86-64.so", "не библиотека");
		// Succeeds even though the wrapper file is not a library, so that file is skipped.
		FileUtils.loadDlls(dir.getPath());

		write(dir, "broken.so", "не библиотека");
		try {
			// An invalid library fails with UnsatisfiedLinkError naming the file, and the failure
			// is not swallowed.
			FileUtils.loadDlls(dir.getPath());
			fail();
		} catch (UnsatisfiedLinkError expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("broken.so"));
		}
		try {
			// A missing folder is reported as IOException.
			FileUtils.loadDlls(new File(dir, "absent").getPath());
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void fileIsReadIntoString() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			text.append("строка ").append(i).append('\n');
		}
		byte[] bytes = text.toString().getBytes();
		File file = new File(tmp.getRoot(), "text");
		// Written and compared with the platform default charset on both sides, so the check holds
		// whatever that charset is.
		Files.write(file.toPath(), bytes);
		assertEquals(new String(bytes), FileUtils.getFileAsString(file));
	}
}
