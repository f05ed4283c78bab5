/*
 * Holds five connection and call flags and renders them as a fixed five-character code, and each
 * setter pushes the new code to the activity last seen in the foreground. The constructor seeds
 * wifi, server and call state from their sources and registers itself as a lifecycle listener. Of
 * the listener callbacks it uses only the resume notice, to remember the latest resumed Sytetix
 * activity.
 */
package com.sytetix.android.ui.app;

import android.content.Context;

import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.util.AndroidOsUtil;

public class DiagnosticCode implements ApplicationLifecycleMonitor.Listener
{

    private boolean batteryConnected = false;
    private boolean wifiConnected;
    private boolean serverConnected;
    private boolean inCall;
    private boolean inCallRescue;
    /**
     * Null until the first Sytetix resume after construction, and not cleared on backgrounding, so
     * setters keep notifying the last resumed activity.
     */
    private AbstractSytetixActivity currentActivity;

    public DiagnosticCode(Context context)
    {
        wifiConnected = AndroidOsUtil.isWifiConnected(context);
        AbstractSytetixApplication.ServerConnectionState serverConnectionState =
                AbstractSytetixApplication.getInstance().getServerConnectionState();
        // Only READY, BUSY and AUTHENTICATED count as connected; any other state reads as
        // disconnected.
        serverConnected = serverConnectionState.equals(AbstractSytetixApplication.ServerConnectionState.READY) ||
            serverConnectionState.equals(AbstractSytetixApplication.ServerConnectionState.BUSY) || serverConnectionState.equals(AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED);
        inCall = VoiceInfoManager.getInstance().callInProgress();
        // From here on this instance receives every onNewActivityInForeground call.
        AbstractSytetixApplication.getInstance().getAppLifecycleMonitor().addListener(this);
    }


    @Override
    public String toString()
    {
        // Letters come in the fixed order W, S, C, R, B, with '-' for each false flag; for
        // example, wifi and server up with everything else false gives "WS---".
        String diagnosticCode = "";
        diagnosticCode = addCode(diagnosticCode, wifiConnected, "W");
        diagnosticCode = addCode(diagnosticCode, serverConnected, "S");
        diagnosticCode = addCode(diagnosticCode, inCall, "C");
        diagnosticCode = addCode(diagnosticCode, inCallRescue, "R");
        diagnosticCode = addCode(diagnosticCode, batteryConnected, "B");

        return diagnosticCode;
    }

    private String addCode(String diagnosticCode, boolean condition, String code)
    {
        if (condition)
        {
            diagnosticCode += code;
        }
        else
        {
            diagnosticCode += '-';
        }
        return diagnosticCode;
    }

    /**
     * Each setter notifies even when the value is unchanged, and only once an activity has been
     * seen.
     */
    public void setWifiConnected(boolean flag)
    {
        wifiConnected = flag;
        if(currentActivity!=null) currentActivity.onDiagnosticCodeChange(toString());
    }

    public void setServerConnected(boolean flag)
    {
        this.serverConnected = flag;
        if(currentActivity!=null) currentActivity.onDiagnosticCodeChange(toString());
    }

    public void setInCall(boolean flag)
    {
        this.inCall = flag;
        if(currentActivity!=null) currentActivity.onDiagnosticCodeChange(toString());

    }

    public void setInCallRescue(boolean flag)
    {
        this.inCallRescue = flag;
        if(currentActivity!=null) currentActivity.onDiagnosticCodeChange(toString());

    }

    @Override public void onNewActivityInForeground(AbstractSytetixActivity activity)
    {
          this.currentActivity = activity;
    }

    @Override public void onActivityCreated(AbstractSytetixActivity activity)
    {

    }

    @Override public void onAppBackgrounded()
    {

    }
}
