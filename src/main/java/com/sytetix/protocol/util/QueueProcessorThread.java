/*
 * Runs a background thread that takes items from a blocking queue and passes each to process while
 * running; stopRunning enqueues the subclass's poison pill so a take waiting on an empty queue
 * returns.
 */
package com.sytetix.protocol.util;

import java.util.concurrent.BlockingQueue;

public abstract class QueueProcessorThread<T> extends SytetixThread {

  protected BlockingQueue<T> queue;

  public QueueProcessorThread(BlockingQueue<T> queue) {
    this.queue = queue;
    super.start();
  }

  public void loop() {
    try {
      T obj = queue.take();
      // Items taken after stopping, including the poison pill, are not processed.
      if (isRunning()) {
        process(obj);
      }
    } catch (InterruptedException e) {
      throw new RuntimeException("Error taking item off queue: " + e);
    }
  }

  public void stopRunning() {
    super.stopRunning();
    queue.add(getPoisonPill());
  }

  public abstract T getPoisonPill();
  public abstract void process(T obj);
}
