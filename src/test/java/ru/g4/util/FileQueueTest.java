/*
 * Exercises FileQueue on a temporary folder. A background read of the buffer list must finish
 * before getTopBuffer returns anything, which awaitTopBuffer waits for. Objects go in by
 * putObject, putObjectsCollection and raw putBuffer. Buffers are read back as lists or bytes and
 * removed. After a restart, existing buffers are listed again and stray .tmp files are moved to
 * errorBuffers. Removing before the list is read throws EFileQueueError.
 */
package ru.g4.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Ждет, пока очередь прочитает список файлов и отдаст верхний буфер */
	static <T> List<T> awaitTopBuffer(IQueue<T> queue) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		List<T> top;
		while ((top = queue.getTopBuffer()) == null || top.isEmpty()) {
			assertTrue("верхний буфер не появился", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return top;
	}

	/**
	 * Uses the same Utils stream as the queue, so bytes given to putBuffer read back like any
	 * other buffer.
	 */
	static byte[] serialize(Object... objects) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = Utils.openObjectOutputStream(bytes);
		for (Object o : objects) {
			out.writeObject(o);
		}
		out.close();
		return bytes.toByteArray();
	}

	@Test
	public void putsReadsAndRemovesBuffers() throws Exception {
		FileQueue<String> queue = new FileQueue<String>(tmp.getRoot(), 100000);
		queue.putObject("a");
		queue.putObjectsCollection(Arrays.asList("b", "c"));
		queue.putBuffer(serialize("d"));

		// The single object and the collection come out together as a, b, c, while the raw bytes
		// form the next buffer.
		assertEquals(Arrays.asList("a", "b", "c"), awaitTopBuffer(queue));
		queue.removeTopBufer();
		// The raw bytes of the top buffer are the serialized stream from serialize, opened again
		// through Utils.
		ObjectInputStream in = Utils.openObjectInputStream(new ByteArrayInputStream(queue.getTopBufferAsByteArray()));
		assertEquals("d", in.readObject());
		queue.removeTopBufer();
		// After the last buffer is removed, getTopBuffer returns null and the count drops to 0.
		assertNull(queue.getTopBuffer());
		assertEquals(0, queue.getBufferCount());

		queue.close();
		try {
			queue.putObject("e");
			fail();
		} catch (FileQueue.EFileQueueError expected) {
		}
	}

	@Test
	public void restartListsBuffersAndMovesTmpLeftovers() throws Exception {
		File dir = tmp.getRoot();
		FileQueue<String> first = new FileQueue<String>(dir, 100000);
		first.putObject("x");
		first.close();
		// An empty .tmp file stands for a buffer whose write never finished; on restart it must be
		// moved into errorBuffers and not read.
		assertTrue(new File(dir, "1-1.buffer.tmp").createNewFile());

		FileQueue<String> second = new FileQueue<String>(dir, 100000);
		assertEquals(Arrays.asList("x"), awaitTopBuffer(second));
		assertTrue(new File(dir, "errorBuffers" + File.separator + "1-1.buffer.tmp").exists());
		assertFalse(new File(dir, "1-1.buffer.tmp").exists());
		second.close();
	}

	@Test
	public void removeBeforeFileListIsReadFails() throws Exception {
		// A 2000 ms delay keeps the background list read from finishing, so the queue has no top
		// buffer yet.
		System.setProperty("ru.g4.file_queue.read_buffers_delay", "2000");
		try {
			FileQueue<String> queue = new FileQueue<String>(tmp.getRoot(), 100000);
			assertNull(queue.getTopBuffer());
			try {
				queue.removeTopBufer();
				fail();
			} catch (FileQueue.EFileQueueError expected) {
			}
			queue.close();
		} finally {
			// Resets the property to 0 so queues in later tests read their file list without
			// delay.
			System.setProperty("ru.g4.file_queue.read_buffers_delay", "0");
		}
	}
}
