/*
 * Checks LoggingUtils output formats: the throwable dump with frames and causes, the logger
 * hierarchy dump, and the standard date formatters with and without a zone. Also checks
 * LibVersionsLogger, which prints one line per file in a folder. A jar line shows its manifest
 * version attributes, another file shows its date and size, and subfolders are left out.
 */
package ru.g4.utils.log;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void throwableDumpHoldsFramesAndCauses() {
		String dump = LoggingUtils.dumpThrowable(new Error("внешняя", new IOException("внутренняя")));
		// Each frame follows the message as " class#method[l: " plus the line number.
		assertTrue(dump, dump.startsWith("java.lang.Error:\nвнешняя\n " + LoggingUtilsTest.class.getName()
				+ "#throwableDumpHoldsFramesAndCauses[l: "));
		// A cause is appended after its frame list with a "cause:" prefix, in the same
		// class-then-message layout.
		assertTrue(dump, dump.contains("cause:java.io.IOException:\nвнутренняя\n"));
	}

	@Test
	public void loggerTreeAndDateFormats() {
		Logger log = Logger.getLogger("dump.test");
		log.setLevel(Level.FINE);
		String tree = LoggingUtils.dumpLoggingHierarchy();
		// Each logger is listed as name, class and level lines, each indented by four spaces.
		assertTrue(tree, tree.contains("name='dump.test': \n    class='java.util.logging.Logger'\n    level='FINE'\n"));

		Calendar date = new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5);
		date.set(Calendar.MILLISECOND, 6);
		// The standard pattern uses dots throughout and milliseconds: 6 ms prints as 006.
		assertEquals("2024.01.02 03.04.05.006", LoggingUtils.getNewStandartFormatter().format(date.getTime()));
		// The zone variant appends a signed four-digit offset after a space.
		assertTrue(LoggingUtils.getNewStandartFormatterWithZone().format(date.getTime()).matches("2024.01.02 03.04.05.006 [+-]\\d{4}"));
	}

	@Test
	public void libVersionsListsJarsAndFiles() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		Attributes version = new Attributes();
		version.putValue("build-version", "1.2");
		version.putValue("build-timestamp", "2024-01-02");
		version.putValue("build-user", "builder");
		// The build attributes sit in a manifest section named "version", which LibVersionsLogger
		// prints as "version <build-version> <build-timestamp> by user <build-user>".
		manifest.getEntries().put("version", version);
		new JarOutputStream(new FileOutputStream(tmp.newFile("lib.jar")), manifest).close();
		// Seven zero bytes give a known size for the "size = 7 bytes" line.
		Files.write(tmp.newFile("notes.txt").toPath(), new byte[7]);
		tmp.newFolder("sub");

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// stdout is redirected and decoded as UTF-8 so the Cyrillic header can be compared
		// exactly.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			LibVersionsLogger.main(new String[] { tmp.getRoot().getPath() });
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.startsWith("Версии библиотек в папке " + tmp.getRoot().getCanonicalPath() + "\n"));
		assertTrue(text, text.contains("lib.jar\tversion 1.2 2024-01-02 by user builder\n"));
		assertTrue(text, text.matches("(?s).*notes.txt\t file date .*\tsize = 7 bytes\n.*"));
		// Three lines means the header, the jar and the text file; the sub folder prints nothing.
		assertEquals(3, text.split("\n").length);
	}
}
