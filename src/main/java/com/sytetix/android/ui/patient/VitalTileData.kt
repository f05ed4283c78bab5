/*
 * Builds the display strings for one vital tile from a Vital, putting "-" in place of any missing
 * name, value or unit.
 */
package com.sytetix.android.ui.patient

import android.content.Context
import com.sytetix.protocol.util.DateUtil
import com.sytetix.protocol.vap.datamodel.Vital
import java.util.logging.Logger

data class VitalTileData(var title: String = "-",
                         var value: String = "-",
                         var time: String = "-",
                         var uom: String = "-",
                         var index: Int = 0) {
    companion object {
        fun createNewVitalTileData(context: Context?, vital: Vital): VitalTileData {
            val title = vital.name ?: "-"
            val value = vital.value ?: "-"
            // A null result from getDisplayableTimestamp becomes an empty string, not "-". Only a
            // NullPointerException gives "-", after it is logged under PatientDetailsFragment's
            // logger name.
            val timestamp = try {
                DateUtil.getDisplayableTimestamp(context, vital.effectiveTimestamp) ?: ""
            } catch (ex: NullPointerException) {
                Logger.getLogger(PatientDetailsFragment::class.java.name)
                        .info("Vital date is either null or invalid")
                "-"
            }
            val uom = vital.unit ?: "-"
            // The index is copied unchanged and has no fallback, unlike the string fields.
            val index = vital.index
            return VitalTileData(title = title,
                    value = value,
                    time = timestamp,
                    uom = uom,
                    index = index)
        }
    }
}
