/*
 * Callback asked to perform an unlock started from the given view.
 */
package com.sytetix.android.ui.util;

import android.view.View;

public interface UnlockListener {
    void performUnlock(View view);
}
