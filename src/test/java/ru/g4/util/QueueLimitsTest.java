/*
 * Checks the limit helpers in Utils and FileQueue under properties that make every disk look too
 * full and allow one internal buffer. The buffer count limit lets 1 through and rejects 2.
 * FileQueue.checkQueueSize is polled until it reports the full disk.
 */
package ru.g4.util;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Запускается отдельно: ru.g4.jrde.minimum.disk.free.space больше любого диска,
 * ru.g4.jrde.max_internal_buffer_size=1
 */
public class QueueLimitsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void diskAndBufferCountChecksFail() {
		assertFalse(Utils.checkDiskFreeSpaceForJVM6(tmp.getRoot()));
		// With the limit set to 1, a count of 1 passes and 2 fails.
		assertTrue(Utils.checkQueueBufferCount(1));
		assertFalse(Utils.checkQueueBufferCount(2));
	}

	@Test
	public void fileQueueReportsFullDisk() throws Exception {
		FileQueue<String> queue = new FileQueue<String>(tmp.getRoot(), 100000);
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				// The call is repeated for up to ten seconds because the queue may report the full
				// disk only after a later check; any other outcome fails.
				queue.checkQueueSize();
				Thread.sleep(10);
			}
			fail("очередь не сообщила о нехватке места");
		} catch (EQueueMaximumReached expected) {
			// The message checked here is what callers see when the queue refuses because of low
			// disk space.
			assertEquals("Место на диске заканчивается", expected.getMessage());
		} finally {
			queue.close();
		}
	}
}
