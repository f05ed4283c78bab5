/*
 * Copies the map's values into a new list, a snapshot unaffected by later changes to the map.
 */
package com.sytetix.android.ui.util

fun <K, V> Map<K, V>.safeValues(): List<V> {
    val list = mutableListOf<V>()
    list.addAll(this.values);
    return list
}
