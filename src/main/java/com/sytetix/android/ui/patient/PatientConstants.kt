/*
 * Collects the patient package's string constants in a companion object: score display styles,
 * risk levels, score interpretations and short score name keys.
 */
package com.sytetix.android.ui.patient

/**
 * This class acts as a sort of constants file for the patient package.
 */
class PatientConstants {
    companion object {
        val SCORE_STYLE_NUMERIC = "numeric"
        val SCORE_STYLE_CRITERIA = "criteria_list"

        @JvmField val PATIENT_MEWS_RISK_LOW = "low"
        @JvmField val PATIENT_MEWS_RISK_MEDIUM = "medium"
        @JvmField val PATIENT_MEWS_RISK_HIGH = "high"

        @JvmField val PATIENT_SCORE_INTERPRETATION_ACCEPTABLE = "acceptable"
        @JvmField val PATIENT_SCORE_INTERPRETATION_UNACCEPTABLE = "unacceptable"

        val PATIENT_SCORE_HEART_RATE = "HR"
        val PATIENT_SCORE_RESPIRATION_RATE = "RR"
        val PATIENT_SCORE_TEMPERATURE = "Temp"
        val PATIENT_SCORE_PACO2 = "PaCO2"
        val PATIENT_SCORE_WHITE_BLOOD_CELL = "WBC"
        val PATIENT_SCORE_BANDS = "Bands"
    }
}
