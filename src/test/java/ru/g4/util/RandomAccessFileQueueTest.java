/*
 * Checks RandomAccessFileQueue on small byte limits. Objects are read as buffers of at most 5. A
 * buffer is returned again until bufferDelivered or removeTopBufer confirms it. The confirmed
 * position survives reopening. Writes that move on to another file or wrap to a file's start
 * neither skip nor overwrite unread objects.
 */
package ru.g4.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessFileQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds o<from> through o<to-1>, for example names(5, 10) gives o5 to o9.
	 */
	private static List<String> names(int from, int to) {
		List<String> result = new ArrayList<String>();
		for (int i = from; i < to; i++) {
			result.add("o" + i);
		}
		return result;
	}

	@Test
	public void objectsCollectionsAndBuffersComeOutOnceInOrder() throws Exception {
		// With 1000 bytes, 150 objects need more than one file, which the getBufferCount check
		// confirms.
		RandomAccessFileQueue<String> queue = new RandomAccessFileQueue<String>(tmp.getRoot(), 1000);
		for (String name : names(0, 150)) {
			queue.putObject(name);
		}
		queue.putObjectsCollection(Arrays.asList("a", "b"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject("c");
		out.close();
		queue.putBuffer(bytes.toByteArray());
		assertTrue("файлы не сменились", queue.getBufferCount() > 1);

		List<String> expected = names(0, 150);
		expected.addAll(Arrays.asList("a", "b", "c"));
		// Single objects, the collection and the raw buffer all come out once, in the order they
		// were put.
		assertEquals(expected, readAll(queue, false));
		queue.close();
	}

	@Test
	public void reopenedQueueGoesOnFromConfirmedPosition() throws Exception {
		File dir = tmp.getRoot();
		RandomAccessFileQueue<String> queue = new RandomAccessFileQueue<String>(dir, 1000);
		queue.putObjectsCollection(names(0, 30));
		assertEquals(names(0, 5), queue.getTopBuffer());
		queue.bufferDelivered();
		assertEquals(names(5, 10), queue.getTopBuffer());
		// Without confirmation, the same five objects are returned again.
		assertEquals("неподтвержденный буфер читается снова", names(5, 10), queue.getTopBuffer());
		queue.close();

		queue = new RandomAccessFileQueue<String>(dir, 1000);
		// Reopening resumes after the confirmed o0 to o4, not after the unconfirmed o5 to o9.
		assertEquals(names(5, 10), queue.getTopBuffer());
		queue.close();
	}

	/** Записи между чтениями: после подтвержденного буфера читается следующий объект, а не более поздний */
	@Test
	public void objectsPutBetweenReadsAreNotSkipped() throws Exception {
		RandomAccessFileQueue<String> queue = new RandomAccessFileQueue<String>(tmp.getRoot(), 200);
		queue.putObjectsCollection(names(0, 5));
		assertEquals(names(0, 5), queue.getTopBuffer());
		queue.removeTopBufer();
		queue.putObjectsCollection(names(5, 25));
		// After o0 to o4 are confirmed and more objects are written, the next buffer starts at o5.
		assertEquals(names(5, 10), queue.getTopBuffer());
		queue.close();
	}

	/** Очередь на 1000 байт: из 110 объектов прочитаны и подтверждены первые 100 */
	private static RandomAccessFileQueue<String> queueWithConfirmed(File dir) throws Exception {
		RandomAccessFileQueue<String> queue = new RandomAccessFileQueue<String>(dir, 1000);
		queue.putObjectsCollection(names(0, 110));
		// Twenty buffers of 5 confirm o0 to o99, leaving o100 to o109 unread.
		for (int i = 0; i < 20; i++) {
			queue.getTopBuffer();
			queue.removeTopBufer();
		}
		return queue;
	}

	/** Читает и подтверждает буферы, пока они есть; reread - каждый буфер читается дважды */
	private static List<String> readAll(RandomAccessFileQueue<String> queue, boolean reread) throws Exception {
		List<String> read = new ArrayList<String>();
		List<String> top;
		// An exhausted RandomAccessFileQueue returns an empty list, not null, which is what ends
		// this loop.
		while (!(top = queue.getTopBuffer()).isEmpty()) {
			assertTrue(top.size() <= 5);
			if (reread) {
				assertEquals(top, queue.getTopBuffer());
			}
			read.addAll(top);
			queue.removeTopBufer();
		}
		return read;
	}

	/** Буферы переходят в следующий файл и в начало файла; каждый читается дважды */
	@Test
	public void unconfirmedBufferCrossingFilesIsReadAgain() throws Exception {
		RandomAccessFileQueue<String> queue = queueWithConfirmed(tmp.getRoot());
		queue.putObjectsCollection(names(110, 240));
		// Ten unread objects plus 130 new ones must come out as o100 to o239, each buffer read
		// twice before it is confirmed.
		assertEquals(names(100, 240), readAll(queue, true));
		queue.close();
	}

	/** Запись, перешедшая в начало файла, после перезапуска не затирает непрочитанные объекты */
	@Test
	public void reopenedQueueKeepsUnreadObjectsWhenWritingWrapped() throws Exception {
		RandomAccessFileQueue<String> queue = queueWithConfirmed(tmp.getRoot());
		queue.putObjectsCollection(names(110, 140));
		queue.close();

		queue = new RandomAccessFileQueue<String>(tmp.getRoot(), 1000);
		// After the reopen, these writes must not overwrite o100 to o139, which were still unread
		// when the queue was closed.
		queue.putObjectsCollection(names(140, 240));
		assertEquals(names(100, 240), readAll(queue, false));
		queue.close();
	}
}
