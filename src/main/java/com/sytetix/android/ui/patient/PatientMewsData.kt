/*
 * Turns one DerivedFrom into a display record of title, value, time and unit. A null name, value
 * or unit becomes "-". A timestamp that DateUtil formats to null, or that makes it throw
 * NullPointerException, also shows as "-".
 */
package com.sytetix.android.ui.patient

import android.content.Context

import com.sytetix.protocol.util.DateUtil
import com.sytetix.protocol.vap.datamodel.DerivedFrom

import java.util.logging.Logger

/**
 * The "-" defaults let the no-argument constructor build a placeholder row.
 */
data class PatientMewsData(var title: String = "-", var value: String = "-", var time: String = "-", var uom: String = "-")
{

    companion object {
        fun createNewPatientMewsData(context: Context?, derivedFrom: DerivedFrom): PatientMewsData {
            val title: String = derivedFrom.name ?. let{it} ?: "-"
            val value: String = derivedFrom.value ?. let{it} ?: "-"

            // If this throws NullPointerException, the time shows as "-"; a null return also
            // shows as "-".
            val time: String = try {
                // context may be null here and is passed through to DateUtil as is.
                DateUtil.getDisplayableTimestamp(context, derivedFrom.effective_timestamp) ?: "-"
            } catch (e: NullPointerException) {
                Logger.getLogger(PatientDetailsFragment::class.java.getName()).info("Score date is either null or invalid")
                "-"
            }

            val uom: String = derivedFrom.unit ?. let{it} ?: "-"
            return PatientMewsData(title, value, time, uom)

        }
    }
}
