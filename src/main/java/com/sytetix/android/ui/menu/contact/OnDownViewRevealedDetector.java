/*
 * Lets callers ask whether a row's underlying view is currently revealed.
 */
package com.sytetix.android.ui.menu.contact;

public interface OnDownViewRevealedDetector {
    public boolean isDownViewRevealed();
}
