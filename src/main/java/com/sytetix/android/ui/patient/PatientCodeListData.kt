/*
 * Holds one row's icon and title resource ids and its value.
 */
package com.sytetix.android.ui.patient

data class PatientCodeListData(val icon: Int = 0, val title: Int = 0, var value: String = "") { }
