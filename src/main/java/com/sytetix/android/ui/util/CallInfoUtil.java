/*
 * Decides how the logged-in user can reach another user by voice and stores that decision in a
 * CallableInfo: the number to dial, its kind, which numbers the UI should show, and whether a call
 * is allowed. Assignment-based lookups take numbers from a role assignment, while user-based
 * lookups take them from the user's own fields. Both branch first on whether the callee is online,
 * then on the client types of caller and callee, and end with the same self-call and empty-number
 * checks. A static set of display names limits the invalid-number error log to once per name until
 * resetUncallableLogging clears it. handleVoiceAction turns an action into a native call, either
 * directly or through a directory listener that reruns the user-based lookup and dials its result.
 */
package com.sytetix.android.ui.util;

import static com.sytetix.android.ui.util.UserDisplayUtil.formatPhoneNumberWithExtension;
import static com.sytetix.protocol.util.StringUtil.isNullOrEmpty;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities.ClientType;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class has utility methods to configure callable info for user.
 */
public class CallInfoUtil {

    private static final Logger log = Logger.getLogger(CallInfoUtil.class.getSimpleName());

    /**
     * Set to keep track of uncallable users we've reported errors for already
     */
    private static HashSet<String> loggedUncallableSet = new HashSet<String>();

    /**
     * Reset uncallable logging
     */
    public static void resetUncallableLogging() {
        // After this clears the set, each uncallable name can log its error once more on its next
        // lookup. Nothing else empties the set, so without this call a name is reported at most
        // once while the class stays loaded.
        loggedUncallableSet.clear();
    }

    /**
     * Configure callable info given a user's role and location
     *
     * @param otherUser    The other user
     * @param roleName     Role name
     * @param locationName Location name
     * @return The CallableInfo for the user
     */
    public static CallableInfo getCallableInfoForRole(User otherUser, String roleName, String locationName) {
        // A null assignment is logged here but not handled. The null is passed on, so
        // getCallableInfoForAssignment logs a second error and returns an empty CallableInfo that
        // is not callable and has no number.
        Assignment assignment = otherUser.getAssignmentByRoleAndLocationNames(roleName, locationName);
        if (assignment == null) {
            log.severe("getCallableInfoForAssignment(): Couldn't find CallableInfo for role and location : " + roleName + " " + locationName
                    + " with no assignment.");
        }
        return getCallableInfoForAssignment(otherUser, assignment);
    }

    /**
     * Configure callable info given an assignment
     *
     * @param otherUser  The other user
     * @param assignment The assignment
     * @return The CallableInfo for the user
     */
    public static CallableInfo getCallableInfoForAssignment(User otherUser, Assignment assignment) {
        if (assignment == null) {
            log.severe("getCallableInfoForAssignment(): Couldn't find CallableInfo for user: " + otherUser.getDisplayName()
                    + " with no assignment.");
            // An empty CallableInfo has every flag false and every number and type null, so
            // isCallable() reports false.
            return new CallableInfo();
        } else {
            // On this path the caller is always the logged-in user from the application singleton,
            // and the role lookup compares both users' client types.
            User loggedInUser = AbstractSytetixApplication.getInstance().getLoggedInUser();
            return getCallableInfoForRole(loggedInUser, otherUser, assignment);
        }
    }

    /**
     * Configure callable info given an assignment for this user
     *
     * @param loggedInUser     Logged in user
     * @param otherUser        User to call
     * @param userRoleAssigned The assignment this user has
     * @return The CallableInfo for the user
     */
    static CallableInfo getCallableInfoForRole(User loggedInUser, User otherUser, Assignment userRoleAssigned) {
        // Every flag starts false and the number starts null. The branches below fill in only what
        // applies, so a caller and callee pair with no matching rule leaves the number null and
        // the result uncallable.
        CallableInfo ci = new CallableInfo();

        ClientType loggedInUserCt = loggedInUser.getClientType();
        ClientType otherCT = otherUser.getClientType();

        // The extension and DID come from the role assignment, while the preferred phone number
        // comes from the user record. For callees that use role numbers, the role values take
        // precedence over the user's own.
        String extension = userRoleAssigned.getExtension();
        boolean hasExtension = !isNullOrEmpty(extension);

        String did = userRoleAssigned.getDidNumber();
        boolean hasDid = !isNullOrEmpty(did);

        String phoneNum = otherUser.getPhoneNum();
        boolean hasPhoneNum = !isNullOrEmpty(phoneNum);

        // Offline callees get no number on this path at all. The user-based lookup differs,
        // because it falls back to a preferred number or extension for offline users. The empty
        // number here sends offline callees to the error log below.
        if (!otherUser.isOffline()) {

            switch (loggedInUserCt) {
                case SYTETIX_ONE:
                    switch (otherCT) {
                        // Internal to internal: the role extension is dialled, and the DID is
                        // flagged for display if the role has one, otherwise the IVR number is.
                        // With no role extension, the user's own extension is dialled and nothing
                        // is flagged for display.
                        case SYTETIX_ONE: {
                            if (hasExtension) {
                                ci.setShowExtension(true);
                                ci.setExtension(extension);
                                ci.setCallableNumber(extension, CallableInfo.CallableNumberType.ROLE_EXTENSION);
                                if (hasDid) {
                                    ci.setShowDidNumber(true);
                                    ci.setDidNumber(did);
                                } else {
                                    ci.setShowIvrNumber(true);
                                }
                            } else {
                                ci.setCallableNumber(otherUser.getExtension(), CallableInfo.CallableNumberType.USER_EXTENSION);
                            }

                            break;
                        }
                        case SYTETIX_MESSENGER:
                            // A preferred number is used only when the messenger user is
                            // voice-tone callable. Otherwise this falls back to the role
                            // extension, like SYTETIX_ONE.
                            if (hasPhoneNum && otherUser.isVoiceToneCallable()) {
                                log.info("This sytetix messenger user has a preferred number : " + otherUser.getDisplayName());
                                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
                            } else if (hasExtension) {
                                    ci.setShowExtension(true);
                                    ci.setExtension(extension);
                                    ci.setCallableNumber(extension, CallableInfo.CallableNumberType.ROLE_EXTENSION);
                                    if (hasDid) {
                                        ci.setShowDidNumber(true);
                                        ci.setDidNumber(did);
                                    } else {
                                        ci.setShowIvrNumber(true);
                                    }
                            } else {
                                log.info("This sytetix messenger user is not callable : " + otherUser.getDisplayName());

                            }
                            break;
                        case SYTETIX_ME:
                            //SYTETIX_ONE can only call SYTETIX_ME if the SYTETIX_ME user has preferred number
                            if (hasPhoneNum) {
                                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
                            }
                            break;
                        default:
                            log.severe("getCallableInfoForAssignment(): Other user has unknown client type: " + otherCT);
                    }
                    break;
                case SYTETIX_ME:
                    switch (otherCT) {

                        case SYTETIX_ONE:
                            // This caller cannot dial a bare extension, so preference runs in this
                            // order. First the role DID. Then the user's IVR number with the role
                            // extension appended. Then the user's own DID. Finally the IVR number
                            // with the user's own extension. The first case whose numbers are
                            // present wins; if none are, the number stays null.
                            if (hasDid) {
                                ci.setShowDidNumber(true);
                                ci.setDidNumber(did);
                                ci.setCallableNumber(did, CallableInfo.CallableNumberType.ROLE_DID);
                                if (hasExtension) {
                                    ci.setShowExtension(true);
                                    ci.setExtension(extension);
                                }
                            } else if (hasExtension && !isNullOrEmpty(otherUser.getIvrNumber())) {
                                ci.setShowExtension(true);
                                ci.setExtension(extension);
                                ci.setShowIvrNumber(true);
                                // Both IVR types combine two numbers into one dialled string, and
                                // the type records which extension was appended so
                                // createVoiceCallUser can route the call.
                                ci.setCallableNumber(formatPhoneNumberWithExtension(otherUser.getIvrNumber(), extension),
                                        CallableInfo.CallableNumberType.IVR_NUMBER_PLUS_ROLE_EXTENSION);
                            } else if (!isNullOrEmpty(otherUser.getDidNumber())) {
                                ci.setCallableNumber(otherUser.getDidNumber(), CallableInfo.CallableNumberType.USER_DID);
                                ci.setShowDidNumber(true);
                                ci.setDidNumber(otherUser.getDidNumber());
                            } else if (!isNullOrEmpty(otherUser.getIvrNumber())) {
                                ci.setCallableNumber(formatPhoneNumberWithExtension(otherUser.getIvrNumber(), otherUser.getExtension()),
                                        CallableInfo.CallableNumberType.IVR_NUMBER_PLUS_USER_EXTENSION);
                            }
                            break;
                        case SYTETIX_MESSENGER:
                            // The preferred-number check matches the internal caller's. After it
                            // comes the role DID-first chain used for an internal callee, but
                            // without the user-level DID and IVR fallbacks.
                            if (hasPhoneNum && otherUser.isVoiceToneCallable()) {
                                log.info("This sytetix messenger user has a preferred number : " + otherUser.getDisplayName());
                                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
                            } else if (hasDid) {
                                ci.setShowDidNumber(true);
                                ci.setDidNumber(did);
                                ci.setCallableNumber(did, CallableInfo.CallableNumberType.ROLE_DID);
                                if (hasExtension) {
                                    ci.setShowExtension(true);
                                    ci.setExtension(extension);
                                }
                            } else if (hasExtension && !isNullOrEmpty(otherUser.getIvrNumber())) {
                                ci.setShowExtension(true);
                                ci.setExtension(extension);
                                ci.setShowIvrNumber(true);
                                ci.setCallableNumber(formatPhoneNumberWithExtension(otherUser.getIvrNumber(), extension),
                                        CallableInfo.CallableNumberType.IVR_NUMBER_PLUS_ROLE_EXTENSION);
                            } else {
                                log.info("This sytetix messenger user is not callable : " + otherUser.getDisplayName());

                            }
                            break;
                        case SYTETIX_ME:
                            if (hasPhoneNum) {
                                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
                            }
                            break;
                        default:
                            log.severe("getCallableInfoForAssignment(): Other user has unknown client type: " + otherCT);
                    }
                    break;
                default:
                    log.severe("getCallableInfoForAssignment(): Logged-in user has unknown client type: " + loggedInUserCt);
            }
        } else {//user is offline
            // A new CallableInfo already has this flag false. Because no number is set, the final
            // check treats the offline user as having an invalid number.
            ci.setShowPreferredNumber(false);
        }

        //Set is callable and debug log if number wasn't callable
        if (otherUser.getObjId().equals(loggedInUser.getObjId())) {
            ci.setIsCallable(false);
        }
        else if (isNullOrEmpty(ci.getCallableNumber())) {
            // The set is keyed by display name, so two users who share a name share one log entry.
            // No setIsCallable(false) call is made here; the result still reads false because that
            // is the field default.
            if (!loggedUncallableSet.contains(otherUser.getDisplayName())) {
                log.severe("getCallableInfoForAssignment(): The phone number is invalid for user " + otherUser.getDisplayName());
                loggedUncallableSet.add(otherUser.getDisplayName());
            }
        }
        //default -- assume callable unless user is offline OR unavailable
        else {
            // Once a number is found, only presence decides callability: offline or unavailable
            // callees get false. Offline callees never reach this branch, because they have no
            // number, so this reduces to "not unavailable".
            ci.setIsCallable(!(otherUser.isOffline() || otherUser.isUnavailable()));
        }

        return ci;
    }

    /**
     * Configure callable info given a user
     *
     * @param otherUser The user to probe
     * @return Callable info for the user or an empty callable info object if there is no logged-in user
     */
    public static CallableInfo getCallableInfoForUser(User otherUser) {
        // The logged-in user may be null; the overload returns an empty result in that case
        // instead of failing.
        User loggedInUser = AbstractSytetixApplication.getInstance().getLoggedInUser();
        return getCallableInfoForUser(loggedInUser, otherUser);
    }

    /**
     * Configure callable info given a user
     *
     * @param loggedInUser The logged in user
     * @param otherUser    The user to probe
     * @return Callable info for the user
     */
    static CallableInfo getCallableInfoForUser(User loggedInUser, User otherUser) {
        CallableInfo ci = new CallableInfo();

        // Returning before any client type is read means a null logged-in user yields a
        // non-callable result with no number rather than a NullPointerException.
        if (loggedInUser == null) {
            log.warning("getCallableInfoForUser(): loggedInUser is null");
            return ci;
        }

        ClientType loggedInUserCt = loggedInUser.getClientType();
        ClientType otherCT = otherUser.getClientType();

        boolean isOnline = !otherUser.isOffline();
        // Every number on this path comes from the user record rather than a role assignment. The
        // IVR number is read up front because several branches use it.
        String extension = otherUser.getExtension();
        boolean hasExtension = !isNullOrEmpty(extension);

        String phoneNum = otherUser.getPhoneNum();
        boolean hasPhoneNum = !isNullOrEmpty(phoneNum);

        String did = otherUser.getDidNumber();
        boolean hasDid = !isNullOrEmpty(did);

        String ivr = otherUser.getIvrNumber();
        boolean hasIvr = !isNullOrEmpty(ivr);

        if (isOnline) {
            switch (loggedInUserCt) {
                case SYTETIX_ONE:
                    switch (otherCT) {
                        case SYTETIX_ONE: {

                            // The user's extension is dialled even when it is empty. The
                            // empty-number check at the end then marks the result uncallable and
                            // logs it once.
                            ci.setShowExtension(true);
                            ci.setExtension(extension);
                            ci.setCallableNumber(extension, CallableInfo.CallableNumberType.USER_EXTENSION);

                            if (hasDid) {
                                ci.setShowDidNumber(true);
                                ci.setDidNumber(did);
                            } else {
                                ci.setShowIvrNumber(true);
                            }
                            break;
                        }
                        case SYTETIX_MESSENGER:
                            // On this path a messenger callee is reachable only through a
                            // preferred number that is voice-tone callable. Unlike the
                            // assignment-based lookup, there is no extension fallback.
                            configureMessengerCallableInfo(ci, otherUser, phoneNum, hasPhoneNum);
                            break;
                        case SYTETIX_ME:
                            //SYTETIX_ONE can only call SYTETIX_ME if the SYTETIX_ME user has preferred number
                            if (hasPhoneNum) {
                                ci.setShowPreferredNumber(true);
                                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
                            }
                            break;
                        default:
                            log.severe("getCallableInfoForUser(): Other user has unknown client type: " + otherCT);
                    }
                    break;
                case SYTETIX_ME:
                    switch (otherCT) {
                        case SYTETIX_ONE:
                            // The extension is flagged for display before the DID or IVR choice,
                            // so it shows even when neither number exists. Example: with DID
                            // empty, IVR present and extension set, the dialled string is the IVR
                            // number plus the extension, typed IVR_NUMBER_PLUS_USER_EXTENSION.
                            ci.setShowExtension(true);
                            ci.setExtension(extension);
                            if (hasDid) {
                                ci.setShowDidNumber(true);
                                ci.setDidNumber(did);
                                ci.setCallableNumber(did, CallableInfo.CallableNumberType.USER_DID);
                            } else if (hasIvr) {
                                ci.setShowIvrNumber(true);
                                ci.setCallableNumber(formatPhoneNumberWithExtension(ivr, extension),
                                        CallableInfo.CallableNumberType.IVR_NUMBER_PLUS_USER_EXTENSION);
                            }
                            break;
                        case SYTETIX_MESSENGER:
                            configureMessengerCallableInfo(ci, otherUser, phoneNum, hasPhoneNum);
                            break;
                        case SYTETIX_ME:
                            //SYTETIX_ME user with logged-in SYTETIX_ME user can only call SYTETIX_ME user if the other SYTETIX_ME user has preferred number
                            if (hasPhoneNum) {
                                ci.setShowPreferredNumber(true);
                                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
                            }
                            break;
                        default:
                            log.severe("getCallableInfoForUser(): Other user has unknown client type: " + otherCT);
                            break;
                    }
                    break;
                default:
                    log.severe("getCallableInfoForUser(): Logged-in user has unknown client type: " + loggedInUserCt);
            }
        } else {    //user is offline
            // Offline callees of every client type use one chain and client types are not
            // consulted. The preferred number comes first, then, only if an extension exists, the
            // user's DID, then IVR plus extension.
            if (hasPhoneNum) {
                ci.setShowPreferredNumber(true);
                ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
            } else if (hasExtension) {
                ci.setShowExtension(true);
                ci.setExtension(extension);
                if (hasDid) {
                    ci.setShowDidNumber(true);
                    ci.setDidNumber(did);
                    ci.setCallableNumber(did, CallableInfo.CallableNumberType.USER_DID);
                } else if (hasIvr) {
                    ci.setShowIvrNumber(true);
                    ci.setCallableNumber(formatPhoneNumberWithExtension(ivr, extension),
                            CallableInfo.CallableNumberType.IVR_NUMBER_PLUS_USER_EXTENSION);
                }
            }
        }

        //Set is callable and debug log if number wasn't callable
        if (otherUser.getObjId().equals(loggedInUser.getObjId())) {
            ci.setIsCallable(false);
        }
        else if (isNullOrEmpty(ci.getCallableNumber())) {
            // Offline users with no number are expected, so only online ones are logged, once per
            // display name until the set is reset.
            ci.setIsCallable(false);
            if (isOnline && !loggedUncallableSet.contains(otherUser.getDisplayName())) {
                log.severe("getCallableInfoForUser(): The phone number is invalid for online " + otherUser.getDisplayName());
                loggedUncallableSet.add(otherUser.getDisplayName());
            }
        }
        //callable if online and available, offline but callable with a preferred number, or unavailable but callable
        else {
            // The three terms are ORed together. Example: an offline user who is
            // offline-and-callable and has a preferred number gets true from the second term. An
            // offline user whose number came from a DID, because no preferred number exists, gets
            // true only if unavailable-and-callable holds.
            boolean voiceCallable = !otherUser.isOffline() && !otherUser.isUnavailable();
            voiceCallable |= otherUser.isOfflineAndCallable() && hasPhoneNum;
            voiceCallable |= otherUser.isUnavailableAndCallable();
            ci.setIsCallable(voiceCallable);
        }

        return ci;
    }

    /**
     * Set CallableInfo fields for SytetixMessenger user
     */
    private static void configureMessengerCallableInfo(CallableInfo ci, User otherUser, String phoneNum, boolean hasPhoneNum) {
        // When the check fails, ci is left untouched, and the caller's final empty-number check
        // then marks the messenger user uncallable.
        if (hasPhoneNum && otherUser.isVoiceToneCallable()) {
            ci.setShowPreferredNumber(true);
            ci.setCallableNumber(phoneNum, CallableInfo.CallableNumberType.PREFERRED_NUMBER);
        }
    }

    // Fire voice action message
    public static void handleVoiceAction(ActionInfo actionInfo, String number, DirectoryCacheMessageHandler dcmh, Context context) {
        // The cast requires a VoiceActionInfo; any other ActionInfo throws ClassCastException. The
        // number parameter is never dialled here and is only handed to the directory lookup.
        VoiceActionInfo actionInfoVoice = (VoiceActionInfo) actionInfo;
        String phoneNumberToCall = actionInfoVoice.getNumber();
        SytetixCaseInsensitiveString targetUsername = actionInfoVoice.getUsername();

        // try to convert username to phone number
        if (isNullOrEmpty(phoneNumberToCall) && targetUsername != null) {
            // phoneNumberToCall is not reassigned by the lookup, so the empty-number branch below
            // still runs and opens the dialer whatever the listener later does.
            dcmh.getUpdatedNode(targetUsername, number, getDirectoryListenerForCalling(targetUsername, context));
        }

        // no number to call
        if (isNullOrEmpty(phoneNumberToCall)) {
            // open native dialer
            startNativeDialer(context, "");
        }
        // dialer with action number
        else {
            // The extension marker is rewritten to ';', which Android dialers treat as a wait
            // before sending the following digits.
            AndroidOsUtil.startNativeCall(context, convertExtensionToDialer(phoneNumberToCall));
        }
    }

    /**
     * Order matters: "ext" is replaced before "x", otherwise "ext" would become "e;t". Example:
     * "5551234ext42" and "5551234x42" both become "5551234;42". Matching is case-sensitive, every
     * occurrence is replaced, and null is returned unchanged.
     */
    public static String convertExtensionToDialer(String phoneNumberToCall) {
        if(phoneNumberToCall != null) {
            return phoneNumberToCall.replace("ext", ";").replace("x", ";");
        }
             return phoneNumberToCall;
    }
    /**
     * Start Android's native dialer.
     */
    public static void startNativeDialer(Context context, String number) {
        log.info("Open native dialer with number : " + number);

        // An empty number gives "tel:", which opens the dialer with no digits.
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity; starting an activity
        // from such a context without it throws.
        Uri uri = Uri.parse("tel:" + number);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Used internally only. For getting number to call after looking up username in directory cache.
     *
     * @param targetUser The targetUser to call.
     * @param cxt        The context
     * @return A directory listener for calling.
     */
    private static DirectoryListener getDirectoryListenerForCalling(final SytetixCaseInsensitiveString targetUser, Context cxt) {

        // Each listener is bound to one username and one context, and it acts only on nodes whose
        // username equals that target.
        return new DirectoryListener() {
            @Override
            public void nodesAdded(List<DirectoryNode> nodeList) {
                // Added nodes are handled exactly like updated ones.
                nodesUpdated(nodeList);
            }

            @Override
            public void nodesUpdated(List<DirectoryNode> nodeList) {
                String phoneNumber = null;
                // The first matching node that is callable supplies the number and ends the loop.
                // A matching node that is not callable shows the unreachable dialog, and the loop
                // keeps scanning the rest of the list.
                for (DirectoryNode node : nodeList) {
                    if (node.getUsername().equals(targetUser)) {
                        // The one-argument lookup reads the logged-in user again, so callability
                        // reflects the state at the moment the node arrives.
                        CallableInfo info = CallInfoUtil.getCallableInfoForUser(node);
                        if (info.isCallable()) {
                            phoneNumber = info.getCallableNumber();
                            break;
                        }
                        DialogUtil.showUserUnreachableDialog(cxt, node);
                    }
                }
                // No call is placed when no callable match was found in this batch.
                if (!isNullOrEmpty(phoneNumber)) {
                    AndroidOsUtil.startNativeCall(cxt,convertExtensionToDialer(phoneNumber));
                }
            }

            // Removing a node has no effect on calling.
            @Override
            public void nodeRemoved(DirectoryNode node) {

            }
        };
    }

    /**
     * Class to represent callable info
     */
    public static class CallableInfo {

        /**
         * Show flags only tell the UI which numbers to display and are independent of the dialled
         * number. For example, a ROLE_EXTENSION call can also show a DID.
         */
        private boolean mShowExtension;
        private String mExtension;

        /**
         * No IVR number is stored here; the flag only says that one held elsewhere should be
         * displayed.
         */
        private boolean mShowIvrNumber;

        private boolean mShowDidNumber;
        private String mDidNumber;

        private boolean mShowPreferredNumber;

        /**
         * setCallableNumber writes number and type together, so they always describe the same
         * choice. The type decides how createVoiceCallUser routes the call.
         */
        private String mCallableNumber;
        private CallableNumberType mCallableNumberType;
        /**
         * This defaults to false, so any path that never calls setIsCallable yields an uncallable
         * result.
         */
        private boolean mIsCallable;

        // CALLABLE NUMBERS
        public enum CallableNumberType {
            IVR_NUMBER_PLUS_ROLE_EXTENSION, //SYTETIX_ONE role's IVR number plus extension
            IVR_NUMBER_PLUS_USER_EXTENSION, //User's with SYTETIX_ONE role IVR number plus extension
            PREFERRED_NUMBER,           //Preferred number for user (SYTETIX_ME or external user)
            ROLE_DID,                   //SYTETIX_ONE role's DID number
            ROLE_EXTENSION,             //SYTETIX_MESSENGER or SYTETIX_ONE role's extension number
            USER_DID,                   //User's DID number
            USER_EXTENSION              //User's extension number
        }


        /**
         * The constructor is private, so only CallInfoUtil creates instances and outside code
         * receives them from the lookups.
         */
        private CallableInfo() {
        }

        public void setShowExtension(boolean showExtension) {
            mShowExtension = showExtension;
        }

        public boolean showExtension() {
            return mShowExtension;
        }

        public void setExtension(String extension) {
            mExtension = extension;
        }

        public String getExtension() {
            return mExtension;
        }

        public void setShowIvrNumber(boolean showIvrNumber) {
            mShowIvrNumber = showIvrNumber;
        }

        public boolean showIvrNumber() {
            return mShowIvrNumber;
        }

        public void setShowDidNumber(boolean showDidNumber) {
            mShowDidNumber = showDidNumber;
        }

        public boolean showDidNumber() {
            return mShowDidNumber;
        }

        public void setDidNumber(String didNumber) {
            mDidNumber = didNumber;
        }

        public String getDidNumber() {
            return mDidNumber;
        }

        public void setShowPreferredNumber(boolean showPreferredNumber) {
            mShowPreferredNumber = showPreferredNumber;
        }

        public boolean showPreferredNumber() {
            return mShowPreferredNumber;
        }

        public void setCallableNumber(String callableNumber, CallableNumberType type) {
            mCallableNumber = callableNumber;
            mCallableNumberType = type;
        }

        public String getCallableNumber() {
            return mCallableNumber;
        }

        public void setIsCallable(boolean callable) {
            mIsCallable = callable;
        }

        public boolean isCallable() {
            return mIsCallable;
        }

        public CallableNumberType getCallableNumberType() {
            return mCallableNumberType;
        }

        /**
         * Creates an initialized voice call user that should be used to call this user.
         * @param otherUser The user who we want to call.
         * @return A voice call user
         */
        public VoiceCallUser createVoiceCallUser(User otherUser) {
            // A type must have been set before this runs, because switching on a null enum throws
            // NullPointerException, and an empty CallableInfo holds a null type.
            VoiceCallUser vcu = new VoiceCallUser(new DirectoryNode(otherUser));

            switch (mCallableNumberType) {
                // Both IVR types dial by phone with the combined number. Every other type maps to
                // its own call-by mode and the matching field on the VoiceCallUser.
                case IVR_NUMBER_PLUS_ROLE_EXTENSION:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);
                    vcu.setPhoneNum(getCallableNumber());
                    break;
                case IVR_NUMBER_PLUS_USER_EXTENSION:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);
                    vcu.setPhoneNum(getCallableNumber());
                    break;
                case PREFERRED_NUMBER:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_PREFERRED);
                    vcu.setPreferredNum(getCallableNumber());
                    break;
                case ROLE_DID:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_VIRTUAL_DID);
                    vcu.setVirtualDid(getCallableNumber());
                    break;
                case ROLE_EXTENSION:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_VIRTUAL_EXTENSION);
                    vcu.setVirtualExtension(getCallableNumber());
                    break;
                case USER_DID:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_DID);
                    vcu.setDidNumber(getCallableNumber());
                    break;
                case USER_EXTENSION:
                // default shares the USER_EXTENSION branch, so any type without its own case is
                // dialled as a plain extension.
                default:
                    vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_EXTENSION);
                    vcu.setExtension(getCallableNumber());
            }

            return vcu;
        }
    }
}
