package com.sytetix.android.ui.util;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers: showing and hiding it, its voice-input key and autocorrect on a field.
 */
public class KeyboardUtil {
    /**
     * The private IME option that makeHipaaCompliant sets to ask the keyboard to hide its
     * microphone key when dictation is disabled.
     */
    private static final String NO_MICROPHONE_KEY = "noMicrophoneKey";

    /**
     * The caller gives the view focus first; the keyboard opens for the focused view's window.
     */
    public static void showSoftInput(View view) {
        getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(View view) {
        getInputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the keyboard shows its voice-input key for this field, that is, when the field has
     * not asked for the microphone key to be hidden.
     */
    public static boolean hasVoiceInput(EditText editText) {
        String options = editText.getPrivateImeOptions();
        return options == null || !options.contains(NO_MICROPHONE_KEY);
    }

    /**
     * Turns the keyboard's autocorrect on or off for the field. Off also turns suggestions off;
     * the other input type bits are kept.
     */
    public static void setupAutocorrect(EditText editText, boolean autocorrect) {
        int inputType = editText.getInputType();
        if (autocorrect) {
            inputType = (inputType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else {
            inputType = (inputType & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        editText.setInputType(inputType);
    }

    public static void enableAutocorrect(EditText editText) {
        setupAutocorrect(editText, true);
    }

    private static InputMethodManager getInputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
