/*
 * Holds the server error codes that cause a tracked request to be resent rather than finished.
 */
package com.sytetix.android.ui.app

data class RetryParameters(val retryErrorCodes: Set<Int>)
