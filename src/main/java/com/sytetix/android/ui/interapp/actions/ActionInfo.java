/*
 * Turns an incoming inter-app Uri into a typed action object and builds the reply URIs sent back
 * to the caller. createFromUri picks a native or P2 path by scheme. On the native path the last
 * path segment selects the subclass, whose parseUri override first calls this class's parseUri for
 * the x-callback parameters and run settings and then reads its own. On the P2 path a P2ActionInfo
 * is parsed and copied into a chat, voice or default object without parseUri. Afterwards
 * createSuccessUri, createErrorUri and createCancelUri turn the stored callback strings into reply
 * URIs, returning null when a callback is absent.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;

import java.io.Serializable;
import java.util.Set;
import java.util.logging.Logger;

public abstract class ActionInfo implements Serializable {
    protected static final Logger log = Logger.getLogger(ActionInfo.class.getName());

    private static final String SYTETIX_SCHEME = "sytetix";
    private static final String SYTETIX_ONE_SCHEME = "sytetix.one";
    private static final String SYTETIX_ME_SCHEME = "voalteme";


    public static final String SYTETIX_SCHEME_3_0_AUTHORITY = "x-callback-url";
    /**
     * The presence of any of these query names makes parseUri build settings from the mode and
     * force parameters; only mode's value is read.
     */
    private static final String FORCE_QUERY_PARAM = "force";
    private static final String FAST_FORCE_QUERY_PARAM = "fastForce";
    private static final String MODE_QUERY_PARAM = "mode";


    /**
     * Raw callback strings from x-success, x-error, x-cancel and x-source; null when the query
     * lacks them.
     */
    protected String xSuccess;
    protected String xError;
    protected String xCancel;
    protected String xSource;
    protected String uri;
    protected String xCallbackUrl;
    protected String xScheme;

    protected boolean isFromP2;
    /**
     * Null until parseUri runs; P2-built and branch-link objects never get settings, so isForced
     * is false for them.
     */
    protected ActionSettings settings;

    public abstract Action getAction();

    public String getXCancel() {
        return xCancel;
    }

    public String getXError() {
        return xError;
    }

    public String getXSource() {
        return xSource;
    }

    public String getXSuccess() {
        return xSuccess;
    }

    public String getXCallbackUrl() {
        return xCallbackUrl;
    }

    public String getxScheme() {
        return xScheme;
    }

    public String getUri() {
        return uri;
    }

    public void setXCancel(String xCancel) {
        this.xCancel = xCancel;
    }

    public void setXError(String xError) {
        this.xError = xError;
    }

    public void setXSource(String xSource) {
        this.xSource = xSource;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setXSuccess(String xSuccess) {
        this.xSuccess = xSuccess;
    }

    public void setXCallbackUrl(String xCallbackUrl) {
        this.xCallbackUrl = xCallbackUrl;
    }

    public void setxScheme(String scheme) {
        this.xScheme = scheme;
    }

    /**
     * Clears only the error and success strings; xCancel stays, and settings keeps the success
     * string it was given at parse time.
     */
    public void resetXCallbacks() {
        this.setXError(null);
        this.setXSuccess(null);
    }

    public void setFromP2(boolean fromP2) {
        isFromP2 = fromP2;
    }

    public boolean isFromP2() {
        return isFromP2;
    }

    public ActionSettings getSettings() {
        return settings;
    }

    /**
     * Each subclass override calls this first and then reads its own parameters; every call
     * replaces settings.
     */
    public void parseUri(Uri uri) {
        this.uri = String.valueOf(uri);
        this.xCancel = uri.getQueryParameter("x-cancel");
        this.xError = uri.getQueryParameter("x-error");
        this.xSource = uri.getQueryParameter("x-source");
        this.xSuccess = uri.getQueryParameter("x-success");
        this.xCallbackUrl = uri.getHost();
        Set<String> parameterNames = CollectionUtil.safeSet(uri.getQueryParameterNames());
        if (parameterNames.contains(MODE_QUERY_PARAM) ||
                parameterNames.contains(FORCE_QUERY_PARAM) ||
                parameterNames.contains(FAST_FORCE_QUERY_PARAM)) {
            // Only presence counts: fastForce beats force, so ?force=1&fastForce gives FAST_FORCED
            // and ?force=0 still gives FORCED, while ?mode=modal alone leaves UNFORCED.
            ActionSettings.ForcedMode forcedMode = ActionSettings.ForcedMode.UNFORCED;
            if (parameterNames.contains(FAST_FORCE_QUERY_PARAM)) {
                forcedMode = ActionSettings.ForcedMode.FAST_FORCED;
            } else if (parameterNames.contains(FORCE_QUERY_PARAM)) {
                forcedMode = ActionSettings.ForcedMode.FORCED;
            }
            // The settings hold the success string as it is now; later setXSuccess calls on this
            // object do not change it.
            this.settings = new ActionSettings(
                    this.xSuccess,
                    uri.getQueryParameter(MODE_QUERY_PARAM),
                    forcedMode);
        } else {
            // Without mode, force or fastForce the action runs NORMAL and unforced.
            this.settings = new ActionSettings(this.xSuccess, ActionSettings.RunMode.NORMAL);
        }

        log.info("Parsed the following params from inter app uri: cancel=" + xCancel +
                " error=" + xError +
                " source=" + xSource +
                " success=" + xSuccess +
                " callbackUrl=" + xCallbackUrl
        );
    }


    public boolean hasSuccessUri() {
        return !StringUtil.isNullOrEmpty(this.xSuccess);
    }

    public boolean hasErrorUri() {
        return !StringUtil.isNullOrEmpty(this.xError);
    }

    /**
     * Returns the caller's x-success target unchanged, with no result parameters; null when it is
     * absent or empty.
     */
    public Uri createSuccessUri() {
        if (!StringUtil.isNullOrEmpty(this.xSuccess)) {
            return Uri.parse(this.xSuccess);
        } else {
            return null;
        }
    }

    public Uri createErrorUri(InterAppError appError) {
        if (!StringUtil.isNullOrEmpty(this.xError)) {
            return Uri.parse(this.xError + "?" + "error-code=" + appError.getErrorCode() + "&" + "error-message=" + Uri.encode(appError.getErrorMessage()));
        } else {
            return null;
        }
    }

    public Uri createCancelUri() {
        if (!StringUtil.isNullOrEmpty(this.xCancel)) {
            return Uri.parse(this.xCancel);
        } else {
            return null;
        }
    }

    /**
     * Never returns null: a null URI or an empty scheme gives DefaultActionInfo. sytetix.one and
     * voalteme are always native. Plain sytetix is native only with the x-callback-url authority;
     * every other URI goes the P2 path.
     */
    public static ActionInfo createFromUri(Uri uri) {
        ActionInfo result;

        if (uri == null) return new DefaultActionInfo();

        String scheme = uri.getScheme();
        if (StringUtil.isNullOrEmpty(scheme)) return new DefaultActionInfo();

        boolean isSytetixScheme = scheme.equals(SYTETIX_ONE_SCHEME) || scheme.equals(SYTETIX_ME_SCHEME);
        if (!isSytetixScheme && scheme.equals(SYTETIX_SCHEME)) {
            isSytetixScheme = LangUtil.safeEquals(uri.getAuthority(), SYTETIX_SCHEME_3_0_AUTHORITY);
        }

        if (isSytetixScheme) {
            String actionString = uri.getLastPathSegment();
            if (actionString == null && uri.toString().contains(Action.BRANCH_CODE_CONFIG.getActionName())) {
                CodeConfigActionInfo codeConfigActionInfo = new CodeConfigActionInfo();
                codeConfigActionInfo.setFromP2(false);
                codeConfigActionInfo.setxScheme(SYTETIX_ME_SCHEME);
                codeConfigActionInfo.setXSource("branch");
                codeConfigActionInfo.setUri(uri.toString());
                result = codeConfigActionInfo;
            } else {
                // A null segment whose URI lacks "open" maps to DEFAULT here.
                Action action = Action.createFromString(actionString);
                switch (action) {
                    case SEARCH:
                        result = new SearchActionInfo();
                        break;
                    case CONFIG:
                        result = new ConfigActionInfo();
                        break;
                    case CHAT:
                        result = new ChatActionInfo();
                        break;
                    case VOICE:
                        result = new VoiceActionInfo();
                        break;
                    case VOICE_HISTORY:
                        result = new VoiceHistoryActionInfo();
                        break;
                    case PROFILE:
                        result = new ProfileActionInfo();
                        break;
                    case AUTOCONFIG:
                        result = new AutoConfigActionInfo();
                        break;
                    case LOGOUT:
                        result = new LogoutActionInfo();
                        break;
                    case LOGIN:
                        result = new LoginActionInfo();
                        break;
                    case CONTACTS:
                        result = new ContactsActionInfo();
                        break;
                    case HOME:
                        result = new HomeActionInfo();
                        break;
                    case BRANCH_CODE_CONFIG:
                        result = new CodeConfigActionInfo();
                        break;
                    default:
                        result = new DefaultActionInfo();
                }

                // parseUri runs on the chosen subclass, so its override reads its own parameters
                // after the shared ones.
                result.parseUri(uri);
                result.setFromP2(false);
            }
        } else {
            // P2 results never run parseUri, so uri, x-error, x-cancel and settings stay null;
            // only a chat result gets a success string, taken from callBackURL.
            P2ActionInfo p2ActionInfo = P2ActionInfo.createFromUri(uri);
            result = createFromP2ActionInfo(p2ActionInfo);
            result.setFromP2(true);
        }

        // Runs on every non-null path, so the returned object holds the incoming URI's scheme even
        // where an earlier step set voalteme.
        result.setxScheme(scheme);
        return result;
    }

    /**
     * Maps the P2 actions text and voice to chat and voice objects; a missing, empty or other
     * action gives DefaultActionInfo.
     */
    private static ActionInfo createFromP2ActionInfo(P2ActionInfo p2Info) {

        if (StringUtil.isNullOrEmpty(p2Info.getAction())) {
            return new DefaultActionInfo();
        }

        ActionInfo result;
        if (p2Info.getAction().equals(P2ActionInfo.ACTION_TEXT)) {
            result = new ChatActionInfo();

            ChatActionInfo chatInfo = ((ChatActionInfo) result);
            chatInfo.setCallbackButtonLabel(p2Info.getButtonLabel());
            chatInfo.setXSuccess(p2Info.getCallbackUrl());
            // An arg like bob@site gives username bob and domain site; without @ only the username
            // is set.
            String[] usernames = p2Info.splitUserAndDomain();
            chatInfo.setUsernameAndDomain(usernames);
        } else if (p2Info.getAction().equals(P2ActionInfo.ACTION_VOICE)) {
            result = new VoiceActionInfo();

            VoiceActionInfo voiceInfo = ((VoiceActionInfo) result);

            // An arg that PhoneNumberUtils accepts as a global number, e.g. +15551234, is stored
            // as the number; anything else is read as user@domain.
            if (PhoneNumberUtils.isGlobalPhoneNumber(p2Info.getArg())) {
                voiceInfo.setNumber(p2Info.getArg());
            } else {
                String[] usernames = p2Info.splitUserAndDomain();
                voiceInfo.setUsernameAndDomain(usernames);
            }
        } else {
            result = new DefaultActionInfo();
        }
        return result;
    }

    /**
     * Plain sytetix counts here too, compared case-insensitively; sytetix.one does not.
     */
    public boolean isSytetixMeScheme() {
        return xScheme != null && (xScheme.equalsIgnoreCase(SYTETIX_SCHEME) ||
                xScheme.equalsIgnoreCase(SYTETIX_ME_SCHEME));
    }

    /**
     * True for FORCED and FAST_FORCED alike, since isForceAction already counts both; false with
     * no settings.
     */
    public boolean isForced() {
        return this.settings != null && (this.settings.isForceAction() || this.settings.isFastForceAction());
    }

    public boolean isForcedLogout() {
        return getAction().equals(Action.LOGOUT) && isForced();
    }
}
