package com.sytetix.android.ui.util;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Implementation of the TextWatcher interface that adds a configurable delay before the
 * afterTextChanged event is passed on to the real watcher.
 */
public class DelayedTextWatcher implements TextWatcher, Runnable {

  public static final int DEFAULT_DELAY = 500;

  /**
   * Handler() binds to the Looper of the constructing thread, so instances must be created on a
   * thread with a Looper, normally the main thread.
   */
  private Handler delayedHandler = new Handler();

  private int inactivityTime;

  private Editable currentEditable;

  TextWatcher realWatcher;

  public DelayedTextWatcher(TextWatcher watcher) {
    this(watcher, DEFAULT_DELAY);
  }

  public DelayedTextWatcher(TextWatcher watcher, int inactivityTime) {
    this.realWatcher = watcher;
    this.inactivityTime = inactivityTime;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Only afterTextChanged is delayed; this and onTextChanged pass through immediately.
    realWatcher.beforeTextChanged(s, start, count, after);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    realWatcher.onTextChanged(s, start, before, count);
  }

  /**
   * Delays the afterTextChanged event until the inactivity timeout has been reached.
   *
   * @param editable Editable
   */
  @Override
  public final void afterTextChanged(Editable editable) {
    // Restarting the timer on each edit delivers only the last one. With 500 ms and edits at 0,
    // 200 and 400 ms, the real watcher fires once at 900 ms.
    delayedHandler.removeCallbacks(this);
    this.currentEditable = editable;
    delayedHandler.postDelayed(this, inactivityTime);
  }

  @Override
  public void run() {
    realWatcher.afterTextChanged(currentEditable);
  }

  /**
   * Cancels any pending timeout.
   */
  public void clear() {
    delayedHandler.removeCallbacks(this);
  }
}
