/*
 * Callback receiving the view and the URI string of a tapped text link.
 */
package com.sytetix.android.ui.util;

import android.view.View;

public interface TextLinkClickListener {
    void onTextLinkClick(View view, String clickedUri);
}
