/*
 * Checks that FileQueueProxy stores incoming objects first in its database under the db folder and
 * moves them into file buffers in batches of at most 10. Order is kept. Rows already in the
 * database when the proxy starts are moved too. Reaching the object limit throws
 * EQueueMaximumReached without losing or duplicating the refused object, and the queue accepts
 * objects again after draining.
 */
package ru.g4.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Размер пачки ru.g4.util.FileQueueProxy.buffer.size=10 и max_object_in_db=100 заданы в pom.xml */
public class FileQueueProxyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Читает и удаляет буферы, пока не наберется count объектов; возвращает размеры буферов */
	private static List<Integer> drain(IQueue<Integer> queue, int count, List<Integer> read) throws Exception {
		List<Integer> sizes = new ArrayList<Integer>();
		while (read.size() < count) {
			List<Integer> top = FileQueueTest.awaitTopBuffer(queue);
			sizes.add(top.size());
			read.addAll(top);
			queue.removeTopBufer();
		}
		return sizes;
	}

	private static List<Integer> numbers(int count) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			result.add(i);
		}
		return result;
	}

	@Test
	public void objectsMoveFromDbToFilesInBatches() throws Exception {
		FileQueueProxy<Integer> queue = new FileQueueProxy<Integer>(tmp.getRoot(), 100000);
		for (Integer i : numbers(25)) {
			queue.putObject(i);
		}
		List<Integer> read = new ArrayList<Integer>();
		for (int size : drain(queue, 25, read)) {
			assertTrue("в пачке " + size + " объектов", size <= 10);
		}
		assertEquals(numbers(25), read);
		// The database keeps its state in db/tags_db.properties under the queue root.
		assertTrue(new File(tmp.getRoot(), "db" + File.separator + "tags_db.properties").exists());
		queue.close();
		try {
			// After close, putObject throws EFileQueueError instead of storing anything.
			queue.putObject(25);
			fail();
		} catch (FileQueue.EFileQueueError expected) {
		}
	}

	@Test
	public void rowsLeftInDbAreMovedAtStart() throws Exception {
		// Writes 25 rows straight into the database with batch size 10, standing in for rows left
		// behind by an earlier run.
		QueueDBWork<Integer> db = new QueueDBWork<Integer>(tmp.getRoot(), 10);
		for (Integer i : numbers(25)) {
			db.writeObject(i);
		}
		db.close();

		FileQueueProxy<Integer> queue = new FileQueueProxy<Integer>(tmp.getRoot(), 100000);
		List<Integer> read = new ArrayList<Integer>();
		// 25 rows in batches of 10 come out as buffers of 10, 10 and 5.
		assertEquals(Arrays.asList(10, 10, 5), drain(queue, 25, read));
		assertEquals(numbers(25), read);
		queue.close();
	}

	/** Пачка, после записи которой очередь сообщила о переполнении, уходит из БД один раз */
	@Test
	public void objectsRefusedAsTooManyComeOutOnceAndQueueRecovers() throws Exception {
		FileQueueProxy<Integer> queue = new FileQueueProxy<Integer>(tmp.getRoot(), 100000);
		int count = 0;
		try {
			while (count < 10000) {
				// count is incremented before the call, so when the limit throws, count already
				// includes the refused object; expecting numbers(count) proves that object was
				// stored and delivered exactly once.
				queue.putObject(count++);
			}
			fail("лимит объектов в БД не сработал");
		} catch (EQueueMaximumReached expected) {
		}
		List<Integer> read = new ArrayList<Integer>();
		drain(queue, count, read);
		assertEquals(numbers(count), read);
		// After the drain the database is below its limit, so a new object is accepted without an
		// exception.
		queue.putObject(count);
		queue.close();
	}
}
