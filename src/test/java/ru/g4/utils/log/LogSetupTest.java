/*
 * Checks two ways of setting up logging. LoggerConfigurator writes the root log to a file in the
 * standard line format, in windows-1251. RtecLogManager reads per-logger handler, pattern,
 * formatter and encoding keys and attaches an RtecFileHandler that writes exception dumps. Logging
 * state is global, so it is reset after each test.
 */
package ru.g4.utils.log;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Менеджер логов ru.g4.utils.log.RtecLogManager задан в argLine в pom.xml */
public class LogSetupTest {

	/**
	 * Matches the "yyyy.MM.dd HH.mm.ss.SSS " timestamp that StandartLogFormater writes before the
	 * level.
	 */
	private static final String LINE_START = "\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{3} ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetLogging() {
		// Resetting removes the handlers added by a test, so they stop writing into folders that
		// are deleted afterwards.
		LogManager.getLogManager().reset();
	}

	@Test
	public void configuratorWritesRootLogInStandardFormat() throws Exception {
		File props = tmp.newFile("logging.properties");
		Files.write(props.toPath(), "cfg.test.level=FINE\n".getBytes(StandardCharsets.ISO_8859_1));
		File logDir = new File(tmp.getRoot(), "logs");
		// The level for cfg.test comes from the properties file, and the log goes to main.log
		// inside logDir.
		LoggerConfigurator.setupLogger(false, props.getPath(), logDir.getPath(), "main.log", 1, 0);

		Logger log = Logger.getLogger("cfg.test");
		log.fine("Подробное сообщение");
		log.warning("Предупреждение");
		// The file is decoded as windows-1251, so these assertions also check the encoding the
		// configurator uses.
		String text = new String(Files.readAllBytes(new File(logDir, "main.log").toPath()), Charset.forName("windows-1251"));
		String[] lines = text.split("\n");
		// The FINE line shows that the level from the properties file was applied.
		assertTrue(text, lines[0].matches(LINE_START + "FINE cfg.test Подробное сообщение"));
		assertTrue(text, lines[1].matches(LINE_START + "WARNING cfg.test Предупреждение"));
	}

	@Test
	public void rtecFileHandlerIsConfiguredPerLogger() throws Exception {
		File logFile = new File(tmp.getRoot(), "rtec.log");
		String config = "rtec.app.handlers=ru.g4.utils.log.RtecFileHandler\n"
				+ "rtec.app.pattern=" + logFile.getPath() + "\n"
				+ "rtec.app.formatter=ru.g4.utils.log.StandartLogFormater\n"
				+ "rtec.app.encoding=UTF-8\n";
		// The rtec.app.* keys are read by the installed RtecLogManager, which attaches the handler
		// when the logger is created below.
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(config.getBytes(StandardCharsets.ISO_8859_1)));
		assertTrue(LogManager.getLogManager() instanceof RtecLogManager);

		Logger log = Logger.getLogger("rtec.app");
		assertTrue(log.getHandlers()[0] instanceof RtecFileHandler);
		log.log(Level.SEVERE, "Ошибка", new IllegalStateException("причина"));
		String text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		// An exception is written as its class name followed by a colon, then its message on the
		// next line, then further lines.
		assertTrue(text, text.matches("(?s)" + LINE_START + "SEVERE rtec.app Ошибка\njava.lang.IllegalStateException:\nпричина\n.*"));
	}
}
