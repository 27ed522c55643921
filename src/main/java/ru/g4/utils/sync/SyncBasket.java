package ru.g4.utils.sync;

/**
 * Передача результата между нитями: нить, выполняющая работу, кладёт результат,
 * нить, запросившая его, ожидает
 */
public class SyncBasket<U> {
  /**
   * сохранённый результат
   */
  private U obj = null;

  /**
   * Используется нитью, выполняющей работу: сохраняет результат и будит ожидающие нити
   * @param obj - результат
   */
  public synchronized void put(U obj) {
    // Putting null counts as no result, and waiters keep waiting.
    this.obj = obj;
    this.notifyAll();
    
  }

  /**
   * Используется нитью, запросившей результат; ждёт, пока результат не появится
   * @return результат, сохранённый в объекте
   * @throws InterruptedException 
   */
  public synchronized U get() throws InterruptedException {
    while (obj == null) this.wait();
    return obj;
  }

  /**
   * Используется нитью, запросившей результат
   * @param timeout - тайм-аут в миллисекундах.
   * @return результат, или null, если таймаут вышел, а результат отсутствует
   * @throws InterruptedException 
   */
  public synchronized U get(long timeout) throws InterruptedException {
    // Waits in slices of timeout/8+1 ms. With timeout 0 it returns at once without waiting.
    final long now = System.currentTimeMillis();
    while (obj == null && System.currentTimeMillis() - now < timeout) this.wait(timeout/8+1);
    return obj;
  }
  
  /**
   * Сброс 
   */
  public synchronized void reset(){
    // After reset, get blocks until the next put.
    obj = null;
  }
  
}
