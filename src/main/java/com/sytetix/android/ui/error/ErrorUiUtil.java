package com.sytetix.android.ui.error;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.util.DeviceFileUtil;
import com.sytetix.android.util.HttpUtil;
import com.sytetix.android.util.LogUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.SytetixExceptionHandler;

import java.io.File;
import java.util.logging.Logger;

/**
 * Utility to perform common error handling in one location. 
 *
 */
public class ErrorUiUtil {
	public static final String CRASH_REPORT_FILENAME_SUFFIX = "-error-report.txt";

	private static Logger log = Logger.getLogger(ErrorUiUtil.class.getName());

	/**
	 * Creates an exception handler that will handle error and exceptions not handled the application layer.
	 * 
	 * @param app
	 */
	public static void setDefaultUncaughtExceptionHandler(AbstractSytetixApplication app) {
		ErrorUiUtil errorHandler = new ErrorUiUtil();
		// SytetixUiExceptionHandler is an inner (non-static) class, so it needs an enclosing
		// ErrorUiUtil instance.
		SytetixUiExceptionHandler exceptionHandler = errorHandler.new SytetixUiExceptionHandler(app);
		// This replaces the process-wide default, used by any thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	/**
	 * If the main activity is still in front, shows a dialog with the given error message.
	 * 
	 * @param errorMessage
	 * @return True if the error was shown in a dialog, false if not.
	 */
	private static boolean shouldShowErrorDialog(String errorMessage) {
		// This method only logs and returns the decision. Showing the dialog is up to the caller.
		if(!AbstractSytetixApplication.getInstance().isBackgrounded()) {
			log.warning("showing error dialog with: " + errorMessage);
			return true;
		}else{
			log.warning("Not showing this error in a dialog because we're backgrounded: " + errorMessage);
			return false;
		}
	}

	/**
	 * Show an AlertDialog with the given error message and an "ok" button.
	 * 
	 * @param errorMessage
	 */
	public static AlertDialog showErrorAckDialog(String errorMessage){
		// dialog.show must be called on the main thread.
		final AbstractSytetixActivity curActivity = AbstractSytetixApplication.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
		builder.setMessage(errorMessage)
		.setPositiveButton(curActivity.getString(android.R.string.ok), null);
		
		AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
	}

	/**
	 * Returns the file we use when writing our error report log. 
	 * 
	 * @return
	 */
	public static File getErrorReportFile(Context context){
		// For an app name of Foo this gives Foo-error-report.txt in external storage.
		return DeviceFileUtil.getExternalStorageFile(context.getString(R.string.app_name) + CRASH_REPORT_FILENAME_SUFFIX); 
	}

	/**
	 * Also often called a crashlog.
	 * 
	 * Posts the error report as JSON to the REST base URL.
	 * 
	 * @param errorReport
	 */
	public static void sendAsyncErrorReportAsFeedback(ErrorReport errorReport){
		HttpUtil.getStringPoster(AbstractSytetixApplication.getInstance().getSharedPrefs().getRestBaseUrl(), null,
				toJson(errorReport), "application/json").execute();
	}

	/**
	 * Calls sendAsyncErrorReportAsFeedback(ErrorReport)
	 * 
	 * @param errorMessage
	 */
	public static void sendAsyncErrorReportAsFeedback(String errorMessage){
		Context context = AbstractSytetixApplication.getInstance();
		String def_client_type = context.getString(R.string.setting_default_client_type);
		// Reports are sent only when the default client type is "seahawk". Otherwise nothing is
		// written or sent.
		if(def_client_type.equals("seahawk")){
			File errorReportFile = ErrorUiUtil.getErrorReportFile(context);
			// Logcat has to be dumped first, because the ErrorReport constructor reads this file.
			LogUtil.dumpLogcat(errorReportFile);
			ErrorReport report = new ErrorReport(errorMessage, errorReportFile, context);

			sendAsyncErrorReportAsFeedback(report); 
		}
	}

	/**
	 * Creates JSON for the error report ready to send to the feedback service.
	 * 
	 * @param errorReport
	 * @return
	 */
	public static String toJson(ErrorReport errorReport){
		GsonBuilder builder = new GsonBuilder();

		Gson gson = builder.create();

		return gson.toJson(errorReport);
	}

	/**
	 * Logs the message at the given index in the trace, and the method name at the last index.
	 * @param index The index of the message to report.
	 * @param t The throwable.
	 */
	public static void logThrowableMessage(int index, Throwable t){
		// Passes the last frame of the trace as the method index.
		logThrowableMessage(t.getStackTrace().length-1, index, t);
	}

	/**
	 * Logs the method name at the given index in the trace, as well as the message at the other given index.
	 * @param methodIndex  The index of the method name to report.
	 * @param index The index of the message to report.
	 * @param t The throwable.
	 */
	public static void logThrowableMessage(int methodIndex, int index, Throwable t){
		log.severe("'" + ExceptionUtil.getMethodName(methodIndex, t) + "' called from:");
		log.severe("Sytetix stack trace:");
		log.severe(ExceptionUtil.getThrowableMessage(index, t));
	}
	
	/**
     * Runs a runnable and tests for a specific throwable. It is pretty aggresive catching all throwables, so  used this judiciously
     * to make sure you are catching merely a Runtime Exception of IllegalArgument Exception you may be expecting.
     * 
     * @param run
     * @param throwable
     * @return Returns true if the supplied runnable throws the expected runtime exception
     */
    public static boolean didThrowException(Runnable run, Class throwable){
    	// Returns false if run is null, nothing is thrown, throwable is null, or a different type
    	// is thrown. Every Throwable, including Errors, is swallowed.
    	boolean didThrowThrowable = false;
    	try {
    		if(run != null){
    			run.run();
    		}
    	} catch (Throwable e) {
    		if(throwable != null && throwable.isInstance(e)){
    			didThrowThrowable = true;
    		}
    	}
    	return didThrowThrowable;
    }
	/**
	 * Handles uncaught exceptions in the application layer.
	 *
	 */
	public class SytetixUiExceptionHandler extends SytetixExceptionHandler {

		private AbstractSytetixApplication app;

		public SytetixUiExceptionHandler(AbstractSytetixApplication app){
			this.app = app;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex){
			log.severe("Uncaught exception in thread " + thread.getName() + ":\n" + ExceptionUtil.toString(ex));
			File reportFile = ErrorUiUtil.getErrorReportFile(app);
			// The logcat is dumped to the report file before the process is killed, so it survives
			// the crash.
			LogUtil.dumpLogcat(reportFile);
			ApplicationUtil.initializeDeviceButtons(app);
			// Only the exception message is passed on, and it may be null.
			AbstractSytetixApplication.getInstance().exceptionHandler(ex.getMessage());
			// Kills the process, so nothing after this line runs and the thread never returns
			// normally.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
