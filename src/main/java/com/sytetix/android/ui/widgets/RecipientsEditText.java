/*
 * Edit field that shows a list of directory objects as chips, each one the object's display name
 * followed by a comma and a space inside a clickable span. Adding an object rebuilds the whole
 * text from objectList. The NightWatcher, attached through DelayedTextWatcher, removes a chip and
 * its object when a text change happens while that chip is selected, or when the change touches
 * the last chip with no free text typed. getStringText returns the text after the last comma. A
 * RecipientsListener is told of text, list and focus changes.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.DelayedTextWatcher;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;

import java.util.ArrayList;
import java.util.List;

public class RecipientsEditText<T extends DirectoryObject> extends EditText {
	public interface RecipientsListener {
		public void onTextChanged(String text);

		public void onObjectListChanged();

		public void onFocusChange(boolean hasFocus);
	}

	private RecipientsListener focusListener;

	private NightWatcher watcher;
	/**
	 * The chip for the last object; addObject clears it, and generateChips sets it again.
	 */
	private RecipientsEditText<T>.ChipSpan lastChip;
	private List<T> objectList;
	/**
	 * The chip the user tapped; while it is set, the next text change removes that chip.
	 */
	private RecipientsEditText<T>.ChipSpan selectedChipSpan;
	/**
	 * Free text after the last comma as it stood just before the current change, stored by
	 * beforeTextChanged for onTextChanged to compare.
	 */
	String beforeDelete;

	private class ChipSpan extends ClickableSpan {
		private boolean selected;
		private TextPaint textPaint;
		private T dirObject;

		private ChipSpan(final T object) {
			dirObject = object;
			selected = false;
		}

		public void setSelected(final boolean b) {
			selected = b;
		}

		@Override
		public void updateDrawState(final TextPaint tp) {
			textPaint = tp;
			// A selected chip draws white text on rubine red; an unselected one draws rubine red
			// text on the to_filed_bg background.
			tp.setColor(selected ? getContext().getResources().getColor(R.color.white)
					: getContext().getResources().getColor(R.color.sytetix_rubine_red));
			tp.bgColor = selected ? getContext().getResources().getColor(R.color.sytetix_rubine_red)
					: getContext().getResources().getColor(R.color.to_filed_bg);
			tp.setUnderlineText(false);
		}

		@Override
		public void onClick(final View view) {
			if (selectedChipSpan != null) {
				selectedChipSpan.setSelected(false);
			}
			// Looked up by the object's id among the watcher's current chips.
			selectedChipSpan = watcher.getChipSpan(dirObject);
			if (selectedChipSpan != null) {
				selectedChipSpan.setSelected(true);
			}
			updateDrawState(textPaint);
			view.invalidate();
		}
	}

	private class NightWatcher implements TextWatcher {
		/**
		 * Chips currently in the text, in the order generateChips appended them.
		 */
		private List<RecipientsEditText<T>.ChipSpan> spanToRemove;

		private NightWatcher() {
			spanToRemove = new ArrayList<RecipientsEditText<T>.ChipSpan>();
		}

		public synchronized void addSpanToRemove(final RecipientsEditText<T>.ChipSpan span) {
			if (!spanToRemove.contains(span)) {
				this.spanToRemove.add(span);
			}
		}

		public synchronized void removeSpan(final RecipientsEditText<T>.ChipSpan span) {
			spanToRemove.remove(span);
		}

		public RecipientsEditText<T>.ChipSpan getChipSpan(final T object) {
			for (RecipientsEditText<T>.ChipSpan span : spanToRemove) {
				if (span.dirObject.getObjId().equals(object.getObjId())) {
					return span;
				}
			}
			return null;
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			// Example: "Sales, Ops, jo" stores " jo", keeping the leading space, and "Sales, Ops,
			// " stores an empty string.
			String bef = s.toString().trim();
			if (bef.contains(",")) {
				int index = bef.lastIndexOf(",");
				bef = bef.substring(index + 1);
			}
			beforeDelete = bef;
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			if (selectedChipSpan != null) {
				remove(selectedChipSpan);
			} else if (getStringText().length() + beforeDelete.length() == 0 && lastChip != null) {
				remove(lastChip);
			}
		}

		private void remove(final RecipientsEditText<T>.ChipSpan chipSpan) {
			final Editable mEditable = getEditableText();
			ChipSpan span = null;
			for (final ChipSpan span_ : spanToRemove) {
				final int start = mEditable.getSpanStart(span_);
				final int end = mEditable.getSpanEnd(span_);

				// The matching chip is removed from the spans, from objectList through
				// removeObject, and from the text if it still covers characters.
				if ((chipSpan != null) && span_.equals(chipSpan)) {
					span = span_;
					mEditable.removeSpan(span);
					RecipientsEditText.this.removeObject(span.dirObject);
					if (start != end) {
						mEditable.delete(start, end);
					}
					break;
				}
			}
			if (span != null) {
				removeSpan(span);
				selectedChipSpan = null;
				// lastChip moves to the chip that is now last in the list, if any remain.
				if (spanToRemove.size() > 0) {
					lastChip = spanToRemove.get(spanToRemove.size() - 1);
				}
			}
			setSelection(getText().length());
		}

		@Override
		public void afterTextChanged(final Editable editable) {
			if (focusListener != null) {
				focusListener.onTextChanged(editable.toString());
			}
		}

		public void clearSpans() {
			spanToRemove.clear();
		}
	}

	public RecipientsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecipientsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecipientsEditText(Context context) {
		super(context);
		init();
	}

	private void init() {
		watcher = new NightWatcher();
		objectList = new ArrayList<T>();
		addTextChangedListener(new DelayedTextWatcher(watcher));
		selectedChipSpan = null;
	}

	public void setFocusListener(final RecipientsListener listener) {
		focusListener = listener;
	}

	public boolean addObject(final T object) {
		return addObject(object, true);
	}

	/**
	 * Duplicates, judged by objectList.contains and so by the object's equals, are ignored and
	 * return false. A new object resets the selection and lastChip and rebuilds every chip.
	 */
	public boolean addObject(final T object, final boolean notify) {
		boolean success = false;
		if (!objectList.contains(object)) {
			objectList.add(object);
			selectedChipSpan = null;
			lastChip = null;
			beforeDelete = "";
			generateChips();
			success = true;
		}
		if (focusListener != null && notify && success) {
			focusListener.onObjectListChanged();
		}
		return success;
	}

	public boolean addObjects(final List<T> objects) {
		boolean success = false;
		for (final T object : objects) {
			// Each object is added without its own notification, so the listener gets at most one
			// onObjectListChanged for the whole batch.
			if (addObject(object, false) || success) {
				success = true;
			}
		}
		if (focusListener != null && success) {
			focusListener.onObjectListChanged();
		}
		return success;
	}

	public boolean removeObject(final T object) {
		// Only objectList changes here; the chip text is not rebuilt.
		boolean result = objectList.remove(object);
		if (focusListener != null && result) {
			focusListener.onObjectListChanged();
		}
		return result;
	}

	public List<T> getObjectList() {
		// Returns the live list, not a copy, so changes made through it reach neither the listener
		// nor the chip text.
		return objectList;
	}

	public void clearObjectList() {
		final boolean notify = objectList.size() > 0;
		objectList.clear();
		if (focusListener != null && notify) {
			focusListener.onObjectListChanged();
		}
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focusListener != null) {
			focusListener.onFocusChange(focused);
		}
	}

	private void generateChips() {
		// The text is rebuilt from objectList on every call, so any typed free text is dropped.
		setText("");
		watcher.clearSpans();
		int i = 0;
		for (final T object : objectList) {
			i++;
			final ChipSpan chipSpan = new ChipSpan(object);
			final String stringText = object.getDisplayName() + ", ";
			final SpannableString spanText = new SpannableString(stringText);
			spanText.setSpan(chipSpan, 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			getText().append(spanText);
			watcher.addSpanToRemove(chipSpan);
			if (i == objectList.size()) {
				lastChip = chipSpan;
			}
		}
		setSelection(getText().length());
	}

	public String getStringText() {
		// Example: "Sales, Ops, jo " gives "jo", and text that ends in a chip's comma gives an
		// empty string.
		String result = super.getText().toString().trim();
		if (result.contains(",")) {
			int index = result.lastIndexOf(",");
			result = result.substring(index + 1);
		}
		result = result.trim();
		return result;
	}
}
