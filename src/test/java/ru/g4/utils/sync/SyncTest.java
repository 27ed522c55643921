/*
 * Tests KeysMutex and SyncBasket across two threads, the test thread and a single-thread executor.
 * Work sent to the executor is awaited for at most ten seconds, so a hang fails the test instead
 * of blocking it.
 */
package ru.g4.utils.sync;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SyncTest {

	/**
	 * One worker thread, so every submitted task runs on the same thread, one after another.
	 */
	private final ExecutorService other = Executors.newSingleThreadExecutor();

	@After
	public void stop() {
		other.shutdownNow();
	}

	private <T> T inOtherThread(Callable<T> task) throws Exception {
		return other.submit(task).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void keyIsHeldByOneThreadAtATime() throws Exception {
		final KeysMutex<String> mutex = new KeysMutex<String>();
		mutex.acquire("a");
		// The same thread takes "a" again without blocking.
		mutex.acquire("a");
		assertTrue(mutex.tryAcquire("a"));

		assertFalse(inOtherThread(() -> mutex.tryAcquire("a")));
		assertFalse(inOtherThread(() -> mutex.acquire("a", 50)));
		assertTrue(inOtherThread(() -> mutex.tryAcquire("b")));
		inOtherThread(() -> {
			mutex.release("a");
			return null;
		});
		assertFalse("чужой release не снимает блокировку", inOtherThread(() -> mutex.tryAcquire("a")));

		Future<Boolean> waiting = other.submit(() -> mutex.acquire("a", 5000));
		// Gives the waiting task time to start blocking before the release.
		Thread.sleep(50);
		mutex.release("a");
		assertTrue(waiting.get(10, TimeUnit.SECONDS));
		// The other thread now owns "a".
		assertFalse(mutex.tryAcquire("a"));
	}

	@Test
	public void basketHandsResultToWaitingThread() throws Exception {
		final SyncBasket<String> basket = new SyncBasket<String>();
		assertNull(basket.get(20));
		other.submit(() -> {
			Thread.sleep(50);
			basket.put("результат");
			return null;
		});
		assertEquals("результат", basket.get());
		// Reading does not clear the stored value.
		assertEquals("результат", basket.get(0));
		basket.reset();
		// After reset, get times out and returns null.
		assertNull(basket.get(10));
	}
}
