package com.sytetix.android.util;

import android.content.Context;

import com.sytetix.android.lib.R;
import com.sytetix.android.lib.system.ErrorReport;

import java.util.logging.Logger;

/**
 * Utility class that handles commonly used functionality regarding retrieving
 * error messages given an error code
 * 
 *
 */
public class ErrorUtil{

	private static Logger log = Logger.getLogger(ErrorUtil.class.getName());

	/**
	 * Returns the message displayed to the user when the server has forced them to
	 * disconnect for some reason.
	 */
	public static String getForcedDisconnectMessage(Context context, int errorCode){
		// No format arguments are passed, so the message is used as it stands.
		return getMessageForCode(context, R.string.forced_disconnect_code_prefix, errorCode);
	}

	/**
	 * Returns the error report (instead of just the message) so that
	 * the code can be displayed in addition to the text
	 */
	public static ErrorReport getErrorReport(Context context, int errorCode){
		return new ErrorReport(errorCode, getErrorMessage(context, errorCode));
	}

	/**
	 * Looks though the R.Strings file for the given code and return the
	 * corresponding message.
	 * 
	 * @param prefix - beginning of key in a File's keys that is followed by the error code value
	 * e.g.  "error_code_"
	 * @param code - unique numeric code in R.Strings
	 * @return String Message (or Unknown Error Code)
	 * @param formatArgs - extra substitution args for message (if any)
	 */
	public static String getMessageForCode(Context context, int prefix, int code, Object... formatArgs){
		String message;
		String resourceName = context.getString(prefix) + String.valueOf(code);
		int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		if (id > 0){
			message = context.getResources().getString(id, formatArgs);
		} else{
			log.severe("Cannot find message for error resource " + resourceName);
			message = context.getResources().getString(R.string.unknown_error_code) + "[" + String.valueOf(code) + "]";
		}
		return message;
	}

	/**
	 * @param errorCode to look up
	 * @return the resource ID of the error message for the given code
	 */
	public static int getMessageResouceId(Context context, int errorCode){
		String resourceName = context.getString(R.string.error_code_prefix) + String.valueOf(errorCode);
		return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
	}

	/**
	 * This method is used to process an error code and return a Error message string for UI display purposes
	 * @param errorCode The error code to process and turn into message content
	 * @return The message string
	 */
	public static String getErrorMessage(Context context, int errorCode, Object... formatArgs){
		return getMessageForCode(context, R.string.error_code_prefix, errorCode, formatArgs);
	}

}
