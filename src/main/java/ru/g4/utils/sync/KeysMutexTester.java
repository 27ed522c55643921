/*
 * Exercises KeysMutex with three threads contending for one key. Two threads block without limit,
 * and one gives up after a timeout. Each thread holds the key for five seconds, pauses three
 * seconds, and repeats until interrupted. The main thread lets them run for 300 seconds, then
 * interrupts all three. Each loop ends once the interrupt flag is seen, whether execute or the
 * pause's catch restored it.
 */
package ru.g4.utils.sync;

public class KeysMutexTester {
	private final KeysMutex<KeyObject> mutex = new KeysMutex<KeysMutexTester.KeyObject>();


	public void execute(KeyObject key){
		try {
			System.out.println("Захватываю блокировку "+Thread.currentThread().getName());
			mutex.acquire(key);
			System.out.println("Захватили блокировку "+Thread.currentThread().getName());
			System.out.println("ибд");
			Thread.sleep(5000);
			System.out.println("ибд всё");
			return;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		} finally {
			// Runs on every exit path. Release does nothing when this thread does not hold the
			// key.
			mutex.release(key);
			System.out.println("Отпустили блокировку "+Thread.currentThread().getName());
		}
	}

	public void execute(KeyObject key, long timeout){
		System.out.println("Захватываю блокировку c  таймаутом "+timeout + " нить " + Thread.currentThread().getName());
		try {
			// A false result means another thread held the key for the whole timeout. The release
			// in finally then does nothing.
			if(!mutex.acquire(key, timeout)){
				System.out.println("вышел таймаут");
				return;
			}
			System.out.println("Захватили блокировку "+Thread.currentThread().getName());
			System.out.println("ибд");
			Thread.sleep(5000);
			System.out.println("ибд всё");

			return;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		} finally {
			mutex.release(key);
			System.out.println("Отпустили блокировку "+Thread.currentThread().getName());
		}

	}

	public static void main(String[] args) throws InterruptedException {
		KeysMutexTester test = new KeysMutexTester();

		KeyObject key = new KeysMutexTester.KeyObject("прибор", 1l);

		TestFunc f1 = test.new TestFunc(key);
		// All three tasks get the same KeyObject instance. KeyObject does not override equals or
		// hashCode, so the mutex matches keys by identity, and a separately built key with the
		// same fields would not contend.
		TestFunc f2 = test.new TestFunc(key);
		TestFuncTimeout f3 = test.new TestFuncTimeout(key, 5000l);

		Thread thr1 = new Thread(f1, "thr1");
		Thread thr2 = new Thread(f2, "thr2");
		Thread thr3 = new Thread(f3, "thr3");

		thr1.start();
		thr2.start();
		thr3.start();

		System.out.println("основную нить усыпляем");

		Thread.sleep(300000);

		System.out.println("тушим.");

		thr1.interrupt();
		thr2.interrupt();
		thr3.interrupt();
	}


	private class TestFunc implements Runnable {
		private KeyObject key;

		public TestFunc(KeyObject key) {
			this.key = key;
		}

		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				execute(key);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that the exception cleared, so the loop
					// condition stops the thread.
					Thread.currentThread().interrupt();
				}
			}

		}

	}

	private class TestFuncTimeout implements Runnable {
		private KeyObject key;
		private long timeout;

		public TestFuncTimeout(KeyObject key, long timeout) {
			this.key = key;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				execute(key, timeout);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

		}

	}


	private static class KeyObject{

		private String name;
		private Long number;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Long getNumber() {
			return number;
		}
		public void setNumber(Long number) {
			this.number = number;
		}
		public KeyObject(String name, Long number) {
			this.name = name;
			this.number = number;
		}
		@Override
		public String toString() {
			return "KeyObject [name=" + name + ", number=" + number + "]";
		}



	}

}
