/*
 * Android service that hosts the app communicator, relays Wi-Fi changes to the app, and manages
 * foreground state and restarts. onCreate installs a service-specific uncaught-exception handler
 * and a network receiver. onStartCommand and onBind create the SytetixAppCommunicator on demand,
 * and onStartCommand stores the run configuration that later callbacks read. After an OS restart,
 * that configuration decides whether to relaunch the launch activity at once or when the first
 * server message arrives. onTaskRemoved can schedule a restart broadcast, and outgoing control
 * messages move the service between foreground and background.
 */
package com.sytetix.android.lib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sytetix.android.lib.service.app.BroadcastListener;
import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.service.app.SytetixAppCommunicatorListener;
import com.sytetix.android.lib.service.app.SytetixNetworkChangeReceiver;
import com.sytetix.android.lib.service.server.SytetixServiceRunConfiguration;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.util.SytetixExceptionHandler;

import java.util.logging.Logger;

public class SytetixService extends Service implements BroadcastListener, SytetixAppCommunicatorListener {
	/**
	 * A fixed id, so every startForeground call replaces the same notification.
	 */
	private static final int SYTETIX_SERVICE_NOTIFICATION_ID = 4321;
	public static final String SYTETIX_SERVICE_CONF_KEY = "serviceConfiguration";
	private static Logger log = Logger.getLogger(SytetixService.class.getName());
	private SytetixAppCommunicator appCommunicator;
	private SytetixNetworkChangeReceiver networkChangeReceiver;
	/**
	 * Armed after an OS restart or a task removal when the relaunch mode asks for it; cleared on a
	 * normal start and after the first relaunch.
	 */
	private boolean relaunchActivityOnMessageReception;
	/**
	 * Last non-null configuration received in onStartCommand; null until an intent carrying one
	 * arrives.
	 */
	private SytetixServiceRunConfiguration runConfiguration;
	private static final String DRAWABLE_RES_TYPE = "drawable";
	
	@Override
	public void onCreate() {
		super.onCreate();
		log.info("Creating SytetixService");

		AndroidOsUtil.killZombieProcess(getApplicationContext());
		// Replaced by a plain SytetixExceptionHandler in onDestroy; while this one is installed,
		// uncaught errors are forwarded to the app as ERROR_MSG_TYPE messages.
		ExceptionUtil.setHandler(new SytetixServiceExceptionHandler());		
		networkChangeReceiver = new SytetixNetworkChangeReceiver(getApplicationContext(), this);
	}

	private void initAppCommunicator() {
		// Whichever of onStartCommand or onBind runs first creates the one communicator instance.
		if(appCommunicator == null) {
			appCommunicator = new SytetixAppCommunicator(getApplicationContext(), SytetixSharedPreferences.getInstance(getApplicationContext()), this);
					
		}
	}
	
	private void moveToForeground(SytetixServiceRunConfiguration runConfig) {
		String iconId = runConfig.getForegroundNotificationIcon();
		// getIdentifier returns 0 when the name is not a drawable in this package.
		int icon = getApplicationContext().getResources().getIdentifier(iconId, DRAWABLE_RES_TYPE, getPackageName());
		Notification.Builder notificationBuilder = new Notification
				.Builder(this)
				.setSmallIcon(icon)
				.setContentTitle(runConfig.getForegroundNotificationTitle())
				.setContentText(runConfig.getForegroundNotificationDescription());
		
		String launchActivityName = runConfig.getLaunchActivityClassName();
		
		// Only a configured launch activity makes the notification open something when tapped; an
		// unknown class name throws and aborts the move to the foreground.
		if(!StringUtil.isNullOrEmpty(launchActivityName)) {
			try {
				Intent intent = new Intent(this, Class.forName(launchActivityName));
				// Uses request code 0 and no flags, so an existing matching PendingIntent is
				// reused as it is.
				PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
				notificationBuilder.setContentIntent(pendIntent);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Could not find Class object for launch activity: " + launchActivityName);
			}
		}
		
		moveToForeground(notificationBuilder.build());
	}

	/**
	 * Promote this service to run in the foreground. Continue to run in the foreground
	 * until stopForeground is called.
	 * @param notification Status bar notification shown while in the foreground. 
	 */
	private void moveToForeground(Notification notification) {
		startForeground(SYTETIX_SERVICE_NOTIFICATION_ID, notification);	
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		log.info("Got start command");
		super.onStartCommand(intent, flags, startId);

		// runConfig is null for a null intent or for an intent without the extra.
		SytetixServiceRunConfiguration runConfig = intent != null ? intent.getParcelableExtra(SYTETIX_SERVICE_CONF_KEY) : null;
		initAppCommunicator();

		// A null configuration keeps the previously stored one instead of clearing it.
		if(runConfig != null) {
			this.runConfiguration = runConfig;
		}

		// This flag is set when the OS restarts the service with an intent for which
		// START_REDELIVER_INTENT was returned, so runConfig comes from that redelivered intent.
		if((flags & START_FLAG_REDELIVERY) != 0) {
			log.severe("SytetixService has been restarted by the OS. Ignoring intent except to start launch activity.");

			SytetixServiceRunConfiguration.RelaunchMode relaunchMode = runConfig.getRelaunchMode();
			
			if(relaunchMode.equals(SytetixServiceRunConfiguration.RelaunchMode.RELAUNCH_ACTIVITY_ON_START)) {
				String launchActivityClassName = runConfig.getLaunchActivityClassName();
				log.info("Relaunching " + launchActivityClassName + " on restart.");
				AndroidOsUtil.launchActivity(this, launchActivityClassName);
			}
			else {
				// The communicator is told of the restart only when the activity is not relaunched
				// right away.
				appCommunicator.serviceRestarted();
				if(relaunchMode.equals(SytetixServiceRunConfiguration.RelaunchMode.RELAUNCH_ACTIVITY_ON_MESSAGE_RECEPTION)) {
					relaunchActivityOnMessageReception = true;
				}
			}
			
			if(runConfig.runInForeground()) {
				moveToForeground(runConfig);
			}
			
			// Returning NOT_STICKY here means the OS will not redeliver the intent again if it
			// kills the service once more.
			return START_NOT_STICKY;
		}
		else if(intent == null) {
			log.severe("Intent is null in onStartCommand: nothing to do but wait and hope for another Intent.");
		}
		else {
			// A normal start cancels any relaunch armed by an earlier restart or task removal.
			relaunchActivityOnMessageReception = false;
			log.info("SytetixService has been started normally");
			if(runConfig != null && runConfig.runInForeground()) {
				moveToForeground(runConfig);
			}

			if(runConfig != null && runConfig.makeServiceSticky()) {
				// Asks the OS to restart the service with this same intent if it kills it, which
				// leads into the redelivery branch above.
				return START_REDELIVER_INTENT;
			}
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.info("Binding to app");
		initAppCommunicator();
		// Binding also creates the communicator, so a client can bind without first starting the
		// service.
		return appCommunicator.getIBinder();
	}

	@Override
	public void onDestroy() {
		appCommunicator.shutdown();
		super.onDestroy();
		// The plain handler is restored so uncaught errors after destruction no longer reach this
		// service's communicator.
		ExceptionUtil.setHandler(new SytetixExceptionHandler());
	}

	/**
	 * When configured, schedules a restart broadcast 2000 ms after the task is removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if(runConfiguration.sendRestartBroadcastOnTaskRemoved()) {
			log.info("Restarting removed task");

			SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(getApplicationContext());
			// The restarting flag is stored in shared preferences before the broadcast is
			// scheduled.
			prefs.setIsRestarting(true);

			Intent intent =  new Intent("android.intent.action.service.RESTART_SYTETIX");
			
			if (runConfiguration.runInForeground()) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// Without an explicit component, the broadcast is matched only by its action string.
			if (runConfiguration.getRestartBroadcastComponentName() != null) {
				intent.setComponent(runConfiguration.getRestartBroadcastComponentName());
			}
			// Request code 0 with FLAG_UPDATE_CURRENT means repeated task removals update a single
			// PendingIntent.
			PendingIntent pintent = 
					PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			long triggerAtTime = System.currentTimeMillis() + 2000;

			AndroidOsUtil.setAlarm(this, triggerAtTime, pintent);
		}

		// This check is independent of the broadcast setting: in this mode, the next server
		// message reopens the launch activity.
		if(runConfiguration.getRelaunchMode().equals(SytetixServiceRunConfiguration.RelaunchMode.RELAUNCH_ACTIVITY_ON_MESSAGE_RECEPTION)) {
			relaunchActivityOnMessageReception = true;
		}
		super.onTaskRemoved(rootIntent);		
	}

	@Override
	public void onWifiConnectionChanged(boolean connected) {
		int msgType = connected ? SytetixIpcControlMessageType.WIFI_ON : SytetixIpcControlMessageType.WIFI_OFF;

		if(appCommunicator != null) {
			appCommunicator.enqueueMessageToApp(msgType, null);
		}
	}
	
	@Override
	public void onSendingMessageToApp(int what) {
		// Codes above 101 are server messages.
		if(what > 101 && relaunchActivityOnMessageReception) {
			String launchActivityClassName = runConfiguration.getLaunchActivityClassName();
			log.info("Relaunching " + launchActivityClassName + " on VAP message reception: " + what);
			// The communicator is notified before the activity is started.
			appCommunicator.relauchingUi();
			AndroidOsUtil.launchActivity(this, launchActivityClassName);
			// Don't relaunch on the next message received.
			relaunchActivityOnMessageReception = false;
		}
	}
	
	@Override
	public void onSendingMessageToServer(int what, Object obj) {
		// move service to foreground
		if(what == SytetixIpcControlMessageType.RUN_SERVICE_IN_FOREGROUND) {
			Notification notification = null;

			if(obj != null) {
				notification = (Notification) obj;
				moveToForeground(notification);
			}
			else if(runConfiguration != null) {
				moveToForeground(runConfiguration);
			}
			else {
				// Reached only when no notification was supplied and no run configuration has been
				// received yet.
				throw new RuntimeException("Moving service to the foreground with no notification.");
			}

			// Keeps the stored configuration current, since onTaskRemoved reads runInForeground to
			// decide on FLAG_ACTIVITY_NEW_TASK.
			if(runConfiguration != null) {
				runConfiguration.setRunInForeground(true);
			}
		}
		// move service to background
		else if(what == SytetixIpcControlMessageType.RUN_SERVICE_IN_BACKGROUND) {
			// Passing true also removes the foreground notification.
			stopForeground(true);
			if(runConfiguration != null) {
				runConfiguration.setRunInForeground(false);
			}
		}
	}

	/**
	 * An inner class so it can reach the service's appCommunicator; each crash is logged and sent
	 * to the app as an ErrorReport built from the throwable.
	 */
	public class SytetixServiceExceptionHandler extends SytetixExceptionHandler {
		@Override
		public void uncaughtException (Thread thread, Throwable ex) {
			log.severe("Uncaught exception in thread " + thread.getName() + ":\n" + ExceptionUtil.toString(ex));
			// uncaught exception in service
			appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.ERROR_MSG_TYPE, new ErrorReport(ClientGeneratedErrorType.getCode(ex), ClientGeneratedErrorType.getMessage(SytetixService.this, ex)));
		}
	}
}
