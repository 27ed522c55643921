/*
 * Checks that StatisticDumper periodically writes each registered source to the "Statistic"
 * logger. Counters are printed with an L. prefix as two numbers, and absolutes are printed as they
 * are, with L. for numbers and S. for strings. A handler collects only this source's messages. The
 * source's counter grows by 300 on every poll, so the first two dumps must read 300 / 0 and 600 /
 * 300.
 */
package ru.g4.launcher;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** Период вывода ru.g4.launcher.log_stat_period=100 задан в pom.xml */
public class StatisticDumperTest {

	@Test
	public void dumpsCountersWithChangeAndAbsolutes() throws Exception {
		// Synchronized because publish is called on the dumper's thread while the test thread
		// polls size and reads entries.
		final List<String> dumps = Collections.synchronizedList(new ArrayList<String>());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only messages naming this source are kept, so dumps of other registered sources
				// do not shift the indexes checked below.
				if (record.getMessage().contains("src.test-source")) {
					dumps.add(record.getMessage());
				}
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		IStatisticSource source = new IStatisticSource() {
			private long sent = 0;
			@Override
			public String getSourceName() {
				return "test-source";
			}
			@Override
			public Map<String, Long> getCounters() {
				// Each poll adds 300, so the first dump sees 300 and the second 600; the second
				// number on the line is 0 the first time and 300 the next.
				sent += 300;
				Map<String, Long> counters = new HashMap<String, Long>();
				counters.put("sent", sent);
				return counters;
			}
			@Override
			public Map<String, Object> getAbsolutes() {
				Map<String, Object> absolutes = new HashMap<String, Object>();
				absolutes.put("queue", 5);
				absolutes.put("state", "ok");
				return absolutes;
			}
		};
		Logger statLog = Logger.getLogger("Statistic");
		statLog.addHandler(handler);
		StatisticDumper.getInstance().addStatisticSource(source);
		try {
			long end = System.currentTimeMillis() + 10000;
			// The wait is bounded to ten seconds; if fewer than two dumps arrive, dumps.get below
			// fails the test.
			while (dumps.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals("src.test-source\n\tL.sent = 300 / 0\n\tL.queue = 5\n\tS.state = ok\n\n", dumps.get(0));
			assertEquals("src.test-source\n\tL.sent = 600 / 300\n\tL.queue = 5\n\tS.state = ok\n\n", dumps.get(1));
		} finally {
			// The dumper is a process-wide singleton, so the source and handler are removed to
			// keep them from leaking into other tests.
			StatisticDumper.getInstance().removeStatisticSource(source);
			statLog.removeHandler(handler);
		}
	}
}
