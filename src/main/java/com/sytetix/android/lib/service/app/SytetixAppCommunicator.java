/*
 * Connects the client app, reached over Android Messenger IPC, to the server communicator and
 * tracks the session status. App messages arrive on a background HandlerThread through
 * ApplicationHandler. handleMessageFromApp handles control types itself and passes the rest to the
 * server communicator. Messages bound for the app go through enqueueMessageToApp, which first
 * updates sessionStatus and the stored reconnection credentials, then queues the message on the
 * outgoing messenger and tells the listener. A restart refresh runs in this order:
 * serviceRestarted sends a login with the stored token, now or once the server is ready. The login
 * reply triggers a default presence update, and only its reply moves the status to LOGGED_IN.
 */
package com.sytetix.android.lib.service.app;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.sytetix.android.lib.dns.ConfigurationFromDnsRunnable;
import com.sytetix.android.lib.dns.DnsRequest;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.server.SytetixServerCommunicator;
import com.sytetix.android.lib.service.type.ClientGeneratedErrorType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.lib.system.UserAgent;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.android.util.QueuedOutgoingMessenger;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.SytetixConsts;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.ProfileUpdate;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class SytetixAppCommunicator {
  private Context appContext;
  private Messenger incomingMessenger;
  private QueuedOutgoingMessenger outgoingMessenger;
  private SytetixServerCommunicator serverCommunicator;
  /**
   * Stays null until the first status change; null is treated like NOT_LOGGED_IN wherever it is
   * checked.
   */
  private SytetixConsts.SessionStatus sessionStatus;
  private static Logger log = Logger.getLogger(SytetixAppCommunicator.class.getName());
  /**
   * The last login response, replayed by relauchingUi and REQUEST_LOGGED_IN_USER_INFO; it is null
   * before any login.
   */
  private LoginResponse loginResponse;
  /**
   * Set by serviceRestarted when no started server communicator exists yet, and consumed once on
   * SERVER_CONNECTION_READY.
   */
  private boolean refreshPreviousSessionOnServerConnected;
  private static final String APP_NAME_RES_NAME = "fully_qualified_app_name";
  private static final String APP_VERSION_RES_NAME = "fully_qualified_app_version";
  private SytetixSharedPreferences vsp;
  private SytetixAppCommunicatorListener listener;
  private HandlerThread appMessageHandlerThread;

  /**
   * Runs the DNS discovery tasks submitted by handleHostAndPortLookup; with zero core threads,
   * idle workers end after 2000 ms.
   */
  private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 2000,
    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

  /**
   * Starts the handler thread at once, so the binder from getIBinder can take messages right after
   * construction; the server communicator is only created on START_SERVER_CONNECTION.
   */
  public SytetixAppCommunicator(Context appContext, SytetixSharedPreferences vsp,
                               SytetixAppCommunicatorListener listener) {
    this.appContext = appContext;
    this.vsp = vsp;
    appMessageHandlerThread = new HandlerThread("Sytetix Service Messenger thread",
      Process.THREAD_PRIORITY_BACKGROUND);
    appMessageHandlerThread.start();
    this.incomingMessenger = new Messenger(new ApplicationHandler(appMessageHandlerThread.getLooper()));
    this.outgoingMessenger = new QueuedOutgoingMessenger();
    this.listener = listener;
  }

  public Context getAppContext() {
    return appContext;
  }

  /**
   * The Message has no target handler. serverCommunicator must already exist, or the call throws
   * NullPointerException.
   */
  private void sendMessageToServer(int msgType, Object msgObj) {
    Message msg = Message.obtain(null, msgType, msgObj);
    serverCommunicator.sendMessageToServer(msg);
  }

  /**
   * Reports nothing until the app has connected and the outgoing messenger has started. While a
   * refresh is still pending, a null or NOT_LOGGED_IN status is reported as REFRESHING_SESSION
   * instead.
   */
  private void updateAppAboutSessionStatus() {
    if (outgoingMessenger.isStarted()) {
      SytetixConsts.SessionStatus updatedSessionStatus;
      if ((sessionStatus == null || sessionStatus == SytetixConsts.SessionStatus.NOT_LOGGED_IN)
        && refreshPreviousSessionOnServerConnected) {
        updatedSessionStatus = SytetixConsts.SessionStatus.REFRESHING_SESSION;
      } else
        updatedSessionStatus = sessionStatus;

      outgoingMessenger.enqueueOutgoingMessage(SytetixIpcControlMessageType.SESSION_STATUS_INFO, updatedSessionStatus);
    }
  }

  /**
   * Reuses an existing communicator, so a repeated START_SERVER_CONNECTION calls startClient again
   * on the same instance; checkRequiredParams runs before every start.
   */
  private void startServerCommunicator(Context androidContextObj, SytetixSharedPreferences vsp) {
    if (serverCommunicator == null)
      serverCommunicator = new SytetixServerCommunicator(this, androidContextObj, vsp);
    vsp.checkRequiredParams();
    serverCommunicator.startClient();
  }

  /**
   * Status and credential side effects happen first; the message then goes to the app and the
   * listener, except in the two early-return cases below, which keep the message from the app.
   */
  public void enqueueMessageToApp(int msgType, Object msgObj) {
    switch (msgType) {
      // Forced disconnect and logout both delete the stored credentials, so no later refresh can
      // reuse that session.
      case SytetixIpcControlMessageType.FORCED_DISCONNECT_LOGOUT_MSG_TYPE:
        ReconnectionCredentials.clearCredentials(appContext);
        sessionStatus = SytetixConsts.SessionStatus.NOT_LOGGED_IN;
        break;
      case SytetixIpcControlMessageType.LOGIN_MSG_TYPE:
        // A login response that arrives while already logged in changes nothing here and is just
        // forwarded.
        if (sessionStatus != SytetixConsts.SessionStatus.LOGGED_IN) {
          LoginResponse loginResponse = (LoginResponse) msgObj;
          this.loginResponse = loginResponse;
          String newPin = loginResponse.getPin();
          ReconnectionCredentials credentials = null;
          if (ReconnectionCredentials.existCredentials(appContext)) {
            try {
              // retrieveCredentials has already deleted a corrupt file; the exception is only
              // printed, and login goes on with credentials null, using the server's PIN.
              credentials = ReconnectionCredentials.retrieveCredentials(appContext);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // Keep the stored PIN of the same user when the server sent none
          String pin = newPin;
          // Example: the stored user is A with PIN 1234. A response for A with a null PIN keeps
          // 1234. A response for B with a null PIN stores null, which is written as the text
          // "null". The user name match is case-sensitive.
          if (!(credentials == null || !loginResponse.getUser().getUsername().toString().equals(credentials.userName)) && newPin == null)
            pin = credentials.pin;
          if (pin == null)
            log.info("User PIN is null.  It could be a PIN is not required");
          ReconnectionCredentials.storeCredentials(appContext, loginResponse.getUser().getUsername().toString(), loginResponse.getUser().getDomain(), loginResponse.getSessionToken(), pin);

          // A login that answers refreshPreviousSession is not passed to the app yet. A default
          // available presence is sent first and the status becomes REFRESHING_PRESENCE, until the
          // profile update reply arrives.
          if (sessionStatus == SytetixConsts.SessionStatus.REFRESHING_SESSION) {
            Profile presenceToSend = new Profile();
            presenceToSend.setDefaultAvailablePresence();
            ProfileUpdate profileUpdateMsg = new ProfileUpdate(
              presenceToSend, null, null, null);
            sendMessageToServer(SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE, profileUpdateMsg);
            sessionStatus = SytetixConsts.SessionStatus.REFRESHING_PRESENCE;
            return;
          } else {
            sessionStatus = SytetixConsts.SessionStatus.LOGGED_IN;
          }
        }
        break;

      case SytetixIpcControlMessageType.LOGOUT_MSG_TYPE:
        ReconnectionCredentials.clearCredentials(appContext);
        sessionStatus = SytetixConsts.SessionStatus.NOT_LOGGED_IN;
        break;

      case SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE:
        // Completes the refresh: the profile update reply is held back, and the app only receives
        // the new LOGGED_IN status.
        if (sessionStatus == SytetixConsts.SessionStatus.REFRESHING_PRESENCE) {
          sessionStatus = SytetixConsts.SessionStatus.LOGGED_IN;
          updateAppAboutSessionStatus();
          return;
        }
        break;

      case SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE:
        // Runs the refresh that serviceRestarted deferred; clearing the flag afterwards means it
        // runs once per restart.
        if (refreshPreviousSessionOnServerConnected) {
          refreshPreviousSession();
          refreshPreviousSessionOnServerConnected = false;
        }
        break;
    }
    outgoingMessenger.enqueueOutgoingMessage(msgType, msgObj);
    listener.onSendingMessageToApp(msgType);

  }

  public void enqueueErrorToApp(int errorID) {
    enqueueErrorToApp(errorID, null);
  }


  /**
   * Builds the report from the error id and sends it through enqueueMessageToApp, which has no
   * case for ERROR_MSG_TYPE, so it goes straight to the app.
   */
  public void enqueueErrorToApp(int errorID,
                                Serializable extraInfo) {
    ErrorReport errorReport = ErrorUtil.getErrorReport(
      appContext, errorID);
    errorReport.setExtraInfo(extraInfo);
    enqueueMessageToApp(SytetixIpcControlMessageType.ERROR_MSG_TYPE, errorReport);
  }

  /**
   * Only acts when not logged in. It sends a LoginRequest with the stored user name and token, but
   * the domain comes from shared preferences, not from the stored credentials. Missing or
   * unreadable credentials are only logged, and the status stays as it was.
   */
  private void refreshPreviousSession() {
    if (sessionStatus == null || sessionStatus == SytetixConsts.SessionStatus.NOT_LOGGED_IN) {
      try {
        ReconnectionCredentials credentials = ReconnectionCredentials.retrieveCredentials(appContext);
        log.info("Refreshing previous session for user " + credentials.userName);
        SytetixSharedPreferences vsp = SytetixSharedPreferences
          .getInstance();
        UserAgent ua = new AndroidUserAgent(appContext);
        LoginRequest request = new LoginRequest(true,
          new SytetixCaseInsensitiveString(credentials.userName),
          credentials.sessionToken,
          vsp.getDomain(),
          vsp.getClientType(),
          new DeviceInfo(ua.getDeviceId(), "android",
            ua.getManufacturer(), ua.getModel(),
            ua.getAndroidVersion(), false, AndroidOsUtil
            .getIpAddressString(appContext)),
          null);
        sendMessageToServer(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, request);
        sessionStatus = SytetixConsts.SessionStatus.REFRESHING_SESSION;
      } catch (IOException e) {
        log.severe(ExceptionUtil.toString(e));
      }

    }
  }

  /**
   * Refreshes now if the server link has started, otherwise defers until SERVER_CONNECTION_READY.
   */
  public void serviceRestarted() {
    if (serverCommunicator != null && serverCommunicator.isStarted()) {
      refreshPreviousSession();
    } else
      refreshPreviousSessionOnServerConnected = true;
  }

  /**
   * Replays the cached login response, which may be null, and leaves the session status unchanged.
   */
  public void relauchingUi() {
    outgoingMessenger.enqueueOutgoingMessage(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, loginResponse);
  }

  /**
   * Guards the messages that need the server; the app gets ERROR_200 when START_SERVER_CONNECTION
   * has not been sent yet.
   */
  private boolean serverCommunicatorCheck() {
    if (serverCommunicator == null) {
      log.info("App wants to send message to server, but the server communicator is not initialized");
      enqueueErrorToApp(ClientGeneratedErrorType.ERROR_200_NOT_CONNECTED_TO_SERVER);
      return false;
    }
    return true;
  }

  /**
   * Control types that do not need the server are handled first. Reset, suspend and resume need
   * the communicator, and any other type goes to the server unchanged.
   */
  private void handleMessageFromApp(Message msg) {
    log.info("Got msg type " + msg.what + " from app");
    switch (msg.what) {
      case SytetixIpcControlMessageType.APP_CONNECTED_TO_SERVICE_MSG_TYPE:
        log.info("Got connected msg from app");
        Messenger replyTo = msg.replyTo;
        // The app's connect message must carry replyTo, because the outgoing messenger has no
        // other way to reach the app.
        if (replyTo == null)
          throw new RuntimeException("No reply messenger set in app connection message");
        outgoingMessenger.start(replyTo);
        // The current session status is the first message the app receives after connecting.
        updateAppAboutSessionStatus();
        break;
      case SytetixIpcControlMessageType.START_SERVER_CONNECTION:
        log.info("Received start server connection message from app");
        startServerCommunicator(appContext, vsp);
        break;
      case SytetixIpcControlMessageType.REQUEST_SESSION_STATUS:
        updateAppAboutSessionStatus();
        break;
      case SytetixIpcControlMessageType.REQUEST_LOGGED_IN_USER_INFO:
        outgoingMessenger.enqueueOutgoingMessage(SytetixIpcControlMessageType.LOGGED_IN_USER_INFO, loginResponse);
        break;
      case SytetixIpcControlMessageType.RUN_SERVICE_IN_FOREGROUND:
        // Foreground passes the message object to the listener; background passes null.
        listener.onSendingMessageToServer(msg.what, msg.obj);
        break;
      case SytetixIpcControlMessageType.RUN_SERVICE_IN_BACKGROUND:
        listener.onSendingMessageToServer(msg.what, null);
        break;
      case SytetixIpcControlMessageType.DNS_DISCOVERY:
        handleHostAndPortLookup(msg.obj);
        break;
      default:
        if (serverCommunicatorCheck())
          switch (msg.what) {
            case SytetixIpcControlMessageType.RESET_SERVER_CONNECTION:
              serverCommunicator.resetConnection();
              break;
            case SytetixIpcControlMessageType.SUSPEND_SERVER_CONNECTION:
              log.info("Received connection suspend message from app");
              serverCommunicator.suspendConnection();
              break;
            case SytetixIpcControlMessageType.RESUME_SERVER_CONNECTION:
              log.info("Received connection resume request from app");
              serverCommunicator.resumeConnection();
              break;
            default:
              serverCommunicator.sendMessageToServer(msg);
              listener.onSendingMessageToServer(msg.what, null);
              break;
          }
        break;
    }
  }

  /**
   * Only a DnsRequest is accepted. Anything else, or a submit rejected after shutdown, reports
   * ERROR_111 to the app. The runnable gets this communicator so it can report back.
   */
  private void handleHostAndPortLookup(Object discoveryObj) {

    if (discoveryObj instanceof DnsRequest) {
      try {
        executor.submit(new ConfigurationFromDnsRunnable((DnsRequest) discoveryObj, this));
      } catch (RejectedExecutionException ree) {
        log.severe("Failure submitting DNS runnable to executor. Is this executor shutdown?");
        enqueueErrorToApp(ClientGeneratedErrorType.ERROR_111_DISCOVERING_SERVER);
      }
    } else {
      log.severe("DNS Discovery object was not a DnsRequest");
      enqueueErrorToApp(ClientGeneratedErrorType.ERROR_111_DISCOVERING_SERVER);
    }
  }

  /**
   * Stops the outgoing messenger and server link first, then the DNS executor, then the handler
   * thread; quit discards app messages still waiting in its queue.
   */
  public void shutdown() {
    if (outgoingMessenger.isStarted())
      outgoingMessenger.shutdown();
    if (serverCommunicator != null && serverCommunicator.isStarted()) {
      serverCommunicator.shutdown();
    }
    executor.shutdown();
    appMessageHandlerThread.quit();
  }

  /**
   * Messages sent to this binder are delivered to ApplicationHandler.
   */
  public IBinder getIBinder() {
    return incomingMessenger.getBinder();
  }

  /**
   * Bound to appMessageHandlerThread's looper, so app messages are handled one at a time, in
   * arrival order.
   */
  private class ApplicationHandler extends Handler {
    public ApplicationHandler(Looper looper) {
      super(looper);
    }


    @Override
    public void handleMessage(Message msg) {
      handleMessageFromApp(msg);
    }
  }


}
