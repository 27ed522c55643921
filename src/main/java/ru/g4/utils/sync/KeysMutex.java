/*
 * Per-key exclusive lock. A map from each key to its owning thread is guarded by this object's
 * monitor, so one thread at a time holds a given key while other keys stay free. Acquirers wait on
 * the monitor until the key is absent or already theirs. When the owner releases, its entry is
 * removed and every waiter wakes to recheck.
 */
package ru.g4.utils.sync;

import java.util.HashMap;
import java.util.Map;

public class KeysMutex<Key> {
		private Map<Key, Thread> blocked = new HashMap<Key, Thread>();

		public synchronized void acquire(Key key) throws InterruptedException {
			Thread ct = Thread.currentThread();
			// Re-entry by the owning thread passes straight through. Ownership is not counted, so
			// a single release frees the key.
			while (blocked.containsKey(key) && !ct.equals(blocked.get(key))) {
				this.wait();

			}
			blocked.put(key, ct);
		}

		/*
		 * попытка захвата блокировки
		 * 
		 * @return true - блокировка захвачена, false - блокировка занята
		 */
		public synchronized boolean tryAcquire(Key key) {
			Thread ct = Thread.currentThread();
			if (blocked.containsKey(key) && !ct.equals(blocked.get(key))) {
				return false;
			} else {
				blocked.put(key, ct);
				return true;
			}
		}

		public synchronized boolean acquire(Key key, long timeout) throws InterruptedException {
			final long now = System.currentTimeMillis();
			Thread ct = Thread.currentThread();
			while (blocked.containsKey(key) && !ct.equals(blocked.get(key))
					&& System.currentTimeMillis() - now <= timeout) {
				// Waits in slices so the elapsed-time check runs even without a notify. For
				// example, a timeout of 5000 gives slices of 626 ms.
				this.wait(timeout / 8 + 1);
			}
			if (!blocked.containsKey(key) || ct.equals(blocked.get(key))) {
				blocked.put(key, ct);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * снятие блокировки
		 */

		public synchronized void release(Key key) {
			Thread ct = Thread.currentThread();
			if (ct.equals(blocked.get(key))) {
				blocked.remove(key);
				this.notifyAll();
			}
		}

		/** Тестим */
		public static void main(String[] args) throws InterruptedException {
			KeysMutex<Integer> keys = new KeysMutex<Integer>();
			System.out.println("START");
			keys.acquire(1);
			long now = System.currentTimeMillis();
			keys.acquire(1);
			System.out.println("STOP " + (System.currentTimeMillis() - now));
		}

	}
