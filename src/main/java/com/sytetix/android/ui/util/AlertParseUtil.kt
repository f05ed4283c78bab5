/*
 * Builds and stores Alarm objects from alert data. Alarms round-trip to bytes through Java object
 * serialization. Incoming alert fields, given either as a map of string keys or as separate
 * strings, are parsed and loaded into a WctpRequest that the new Alarm wraps. parseData splits the
 * alert string into up to three comma-separated parts, and getChoices reads the choice text as a
 * JSON list. Writing an alarm and decoding choices log failures and return null, while failures
 * when reading bytes reach the caller.
 */
package com.sytetix.android.ui.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.protocol.util.DateUtil
import com.sytetix.protocol.util.ExceptionUtil
import com.sytetix.protocol.vap.datamodel.WctpChoiceType
import com.sytetix.protocol.vap.message.WctpRequest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.logging.Logger

class AlertParseUtil {
    companion object {
        private const val ALERT_KEY = "alert"
        private const val CALLBACK_KEY = "callback"
        private const val CHOICE_KEY = "choice"
        private const val MESSAGE_ID_KEY = "message_id"
        private const val RECIPIENT_ID_KEY = "recipient_id"
        private const val SENDER_ID_KEY = "sender_id"
        private const val TEXT_KEY = "text"

        private const val PUSH_SEVERITY = " Severity: "
        private const val PUSH_LOCATION = " Location: "
        private const val SMTP_NORMAL_PRIORITY = "medium"
        private val log: Logger = Logger.getLogger(AlertParseUtil::class.java.name)

        fun convertAlarmToBytes(alarm: Alarm): ByteArray? {
            return try {
                ByteArrayOutputStream().use { bos ->
                    val oos = ObjectOutputStream(bos)
                    oos.writeObject(alarm)
                    // Closing the object stream before toByteArray flushes its buffered data;
                    // reading the buffer first could return incomplete bytes.
                    oos.close()
                    bos.toByteArray()
                }
            }
            catch (e: Exception) {
                log.severe(ExceptionUtil.toString(e))
                null
            }
        }

        /**
         * Errors from creating the stream or reading the object are not caught here and reach the
         * caller; only a failure while closing is logged.
         */
        fun convertBytesToAlarm(byteArray: ByteArray): Alarm? {
            ByteArrayInputStream(byteArray).use { bis ->
                var ois: ObjectInputStream? = null
                try {
                    ois = ObjectInputStream(bis)
                    val obj = ois.readObject()
                    // Bytes that hold some other serialized type give null instead of an
                    // exception.
                    val alarm = obj as? Alarm
                    if (alarm != null) {
                        return alarm
                    }
                } finally {
                    try {
                        ois?.close()
                    } catch (e: Exception) {
                        log.severe(ExceptionUtil.toString(e))
                    }
                }
            }
            return null
        }

        /**
         * Keys missing from the map become null arguments; the message key and time are read under
         * the literal names msgkey and msgtime.
         */
        fun convertToAlarm(data: Map<String, String>): Alarm {
            return convertToAlarm(data["msgkey"],
                    data[ALERT_KEY],
                    data["msgtime"],
                    data[TEXT_KEY],
                    data[CHOICE_KEY],
                    data[MESSAGE_ID_KEY],
                    data[SENDER_ID_KEY],
                    data[RECIPIENT_ID_KEY],
                    data[CALLBACK_KEY])
        }

        fun convertToAlarm(msgKey: String?,
                           alert: String?,
                           msgTime: String? = null,
                           text: String? = null,
                           choiceText: String? = null,
                           messageId: String? = null,
                           senderId: String? = null,
                           recipientId: String? = null,
                           callback: String? = null
        ): Alarm {
            val alarmData = parseData(alert)
            // Without a time string no date is parsed and null is passed on.
            val parsedMsgTime = msgTime?.let { DateUtil.parseDateString(it) }
            val listOfChoice = getChoices(choiceText)
            val wctpRequest = WctpRequest(null, null, null, null, null)
            wctpRequest.reset(msgKey,
                    parsedMsgTime,
                    messageId,
                    senderId,
                    recipientId,
                    alarmData[0],
                    alarmData[1],
                    null,
                    alarmData[2],
                    text,
                    callback,
                    null,
                    listOfChoice,
                    null,
                    false,
                    null)
            return Alarm(wctpRequest)
        }

        fun getChoices(choiceText: String?): List<WctpChoiceType>? {
            return if (choiceText != null) {
                val gson = Gson()
                // The anonymous TypeToken subclass keeps the generic element type, which Gson
                // needs to build WctpChoiceType items rather than generic maps.
                val listType = object : TypeToken<ArrayList<WctpChoiceType>>() {}.type
                try {
                    gson.fromJson<List<WctpChoiceType>>(choiceText, listType)
                } catch (e: Exception) {
                    log.severe(ExceptionUtil.toString(e))
                    null
                }
            } else {
                null
            }
        }

        /**
         * Splits on every comma: "Fall, Severity: Medium, Location: Room 4" gives the parts
         * "Fall", " Severity: Medium" and " Location: Room 4", and the result ["Fall", "normal",
         * "Room 4"].
         */
        fun parseData(csvString: String?): Array<String?> {
            val data = arrayOfNulls<String>(3)
            if (csvString != null) {
                val temp = csvString.split(",")
                // With fewer than two parts, including a string without commas, all three entries
                // stay null.
                if (temp.size >= 2) {
                    data[0] = temp[0]
                    // The first 11 characters, the length of PUSH_SEVERITY, are dropped without
                    // checking their text; " Severity: High" gives "high", and "medium" is then
                    // renamed "normal".
                    val severity = temp[1].substring(PUSH_SEVERITY.length, temp[1].length).toLowerCase()
                    data[1] = if (severity == SMTP_NORMAL_PRIORITY) "normal" else severity
                    // A location is read only when there are exactly three parts; a fourth comma
                    // leaves it null.
                    if (temp.size == 3) {
                        data[2] = temp[2].substring(temp[2].indexOf(PUSH_LOCATION) + PUSH_LOCATION.length, temp[2].length)
                    }
                }
            }
            return data
        }
    }
}
