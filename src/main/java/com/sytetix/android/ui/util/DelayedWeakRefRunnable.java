package com.sytetix.android.ui.util;

import java.lang.ref.WeakReference;

/**
 * Delayed weak ref runnables do not try to invoke the run method if the weak ref was already gc.
 */
public abstract class DelayedWeakRefRunnable<C extends Object> implements Runnable {

  // held weakly so the referenced object can still be garbage collected
  private final WeakReference<C> reference;

  /**
   * Creates the delayed weak ref runnable.
   *
   * @param context the context this runnable will run on.
   */
  public DelayedWeakRefRunnable(C context) {
    // Posting this runnable to a handler therefore does not keep the context alive.
    reference = new WeakReference<>(context);
  }

  /**
   * Runs only if the weakly referenced object has not been garbage collected.
   */
  @Override
  public void run() {
    // The local strong reference keeps the object reachable for the whole weakRefRun call.
    C context = reference.get();
    if (context != null) {
      weakRefRun(context);
    }
  }

  /**
   * Executes the Runnable logic.
   *
   * @param context is the context passed onto this Runnable.
   */
  public abstract void weakRefRun(C context);
}
