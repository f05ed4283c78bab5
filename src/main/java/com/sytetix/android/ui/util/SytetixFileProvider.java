/*
 * Subclasses the support library FileProvider without adding or overriding anything.
 */
package com.sytetix.android.ui.util;

import android.support.v4.content.FileProvider;

public class SytetixFileProvider extends FileProvider {
}
