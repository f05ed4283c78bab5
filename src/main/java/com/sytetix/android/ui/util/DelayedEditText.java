package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sytetix.android.R;

/**
 * EditText implementation with a configurable delay before text change events are delivered
 * (debounced).
 */
public class DelayedEditText extends EditText {

  private int delay;

  private DelayedTextWatcher delayedTextWatcher;

  /**
   * Constructor for creating the view from code
   */
  public DelayedEditText(Context context) {
    super(context);
    // Without a context no styled attributes are read, so the default delay applies.
    init(null, null);
  }

  /**
   * Constructor used when inflating from xml
   */
  public DelayedEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Constructor used when inflating from xml with a default style attribute
   */
  public DelayedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  /**
   * Initializes the attributes of the class that will be used.
   *
   * @param attrs AttributeSet
   */
  private void init(Context context, AttributeSet attrs) {
    if (context != null && attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DelayedEditText);
      // The default applies when the attribute is unset.
      delay = a.getInt(R.styleable.DelayedEditText_delay, DelayedTextWatcher.DEFAULT_DELAY);
      // TypedArray instances are pooled and must be recycled after reading.
      a.recycle();
    } else {
      delay = DelayedTextWatcher.DEFAULT_DELAY;
    }
  }

  /**
   * Sets the delay for the text watcher.
   *
   * @param delay int
   */
  public void setDelay(int delay) {
    // Takes effect only for listeners added afterwards; an already wrapped listener keeps its
    // delay.
    this.delay = delay;
  }

  public int getDelay() {
    return this.delay;
  }

  /**
   * Cancel any running delay.
   */
  public void cancel() {
    if (delayedTextWatcher != null) {
      delayedTextWatcher.clear();
    }
  }

  @Override
  public void addTextChangedListener(TextWatcher watcher) {
    // Every listener is wrapped, but only the latest wrapper is kept, so cancel and setText
    // suspension act on that one alone.
    delayedTextWatcher = new DelayedTextWatcher(watcher, delay);
    super.addTextChangedListener(delayedTextWatcher);
  }

  /**
   * Sets the text to the EditText. If suspendWatcher is set to true, calls to clear and
   * removeTextChangedListener, before setting the new Edit Text and re-adds after text set. Set
   * <code>suspendWatcher</code> to true when the <code>String</code> parameter is not the result of
   * user input so the {@link DelayedTextWatcher} does not emit the
   * afterTextChanged event to subscribers.
   *
   * @param suspendWatcher
   */
  public void setText(String text, boolean suspendWatcher) {
    if (suspendWatcher && delayedTextWatcher != null) {
      delayedTextWatcher.clear();
      // Clearing first drops any afterTextChanged still pending from earlier typing.
      removeTextChangedListener(delayedTextWatcher);
    }
    setText(text);
    if (suspendWatcher && delayedTextWatcher != null) {
      // Re-added through super so the existing wrapper is not wrapped a second time.
      super.addTextChangedListener(delayedTextWatcher);
    }
  }
}
