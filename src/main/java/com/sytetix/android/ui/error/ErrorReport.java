/*
 * Bundles a message, the device user agent and the log file's contents, read once at construction,
 * into one report.
 */
package com.sytetix.android.ui.error;

import android.content.Context;

import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.protocol.util.FileUtil;

import java.io.File;

public class ErrorReport {
	/**
	 * Every report carries the fixed tag "error".
	 */
	String client_tag = "error";
	String message;
	String user_agent;
	String log;
	
	
	public ErrorReport(String message, File errorReportFile, Context context){
		this.message = message;
		this.user_agent = new AndroidUserAgent(context).toString();
		this.log = FileUtil.readFile(errorReportFile);
	}
}
