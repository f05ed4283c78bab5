/*
 * Static front end to the Segment analytics library, holding the event names and property keys the
 * app reports. initialize must run before anything is sent: it builds the Analytics instance with
 * a debug or release write key and registers it as the library's singleton. The trackEvent
 * overloads log each event and copy its properties into Segment properties; they and identifyUser
 * drop the call with a warning while analytics is null. The helper methods build specific events
 * from two pieces of static state: a search counter reset by resetSearch, and a flag that pairs
 * each reported connection loss with one restoration.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;
import com.sytetix.android.ui.interapp.actions.ActionInfo;

import java.net.URL;
import java.util.Properties;
import java.util.logging.Logger;

public class AnalyticsUtil {

    /**
     * Profile event names, plus the property keys and values sent with them.
     */
    public static final String PROFILE_VIEWED_EVENT = "Profile Viewed";
    public static final String PROFILE_SHIFT_VIEWED_EVENT = "Profile Shift Viewed";
    public static final String EDIT = "Edit";
    public static final String PROFILE_OWNER_KEY = "profileOwner";
    public static final String OTHER_USER = "Other user";

    public static final String PROFILE_TYPE_KEY = "profileType";
    public static final String PROFILE_TYPE_USER = "User Profile";
    public static final String PROFILE_TYPE_ROLE = "Role Profile";
    public static final String PROFILE_TYPE_GROUP = "Group Message Profile";

    /**
     * Count property keys; the selected-count keys for teams, roles and units use the same names
     * as TEAM_COUNT_KEY, ROLE_COUNT_KEY and UNIT_COUNT_KEY, so both forms land in one property.
     */
    public static final String PATIENT_COUNT_KEY = "patientCount";
    public static final String USER_COUNT_KEY = "userCount";
    public static final String SEARCH_COUNT_KEY = "searchCount";
    public static final String ROLE_COUNT_KEY = "roleCount";
    public static final String TEAM_COUNT_KEY = "teamCount";
    public static final String UNIT_COUNT_KEY = "unitCount";
    public static final String ROOMS_SELECTED_COUNT_KEY = "roomCount";
    public static final String TEAMS_SELECTED_COUNT_KEY = "teamCount";
    public static final String ROLES_SELECTED_COUNT_KEY = "roleCount";
    public static final String UNITS_SELECTED_COUNT_KEY = "unitCount";
    public static final String SEARCH_REQUESTED_EVENT = "Search Requested";
    /**
     * Private because only trackConnectionLost sends these two events.
     */
    private static final String CONNECTION_LOST_EVENT = "Connection Lost";
    private static final String CONNECTION_RESTORED_EVENT = "Connection Restored";
    public static final String RECONNECTION_SCREEN_KEY = "reconnectionScreen";

    /**
     * Used by trackTextSizeChangedEvent, which sends both sizes as decimal strings.
     */
    public static final String TEXT_SIZE_CHANGED_EVENT = "Text Size Changed";
    public static final String TEXT_SIZE_METHOD_KEY = "textSizeMethod";
    public static final String TEXT_SIZE_OLD_KEY = "textSizeOld";
    public static final String TEXT_SIZE_NEW_KEY = "textSizeNew";
    public static final String PINCH_TO_ZOOM = "Pinch to zoom";
    public static final long ANALYTICS_MIN_TIME_IN_VIEW = 200;

    /**
     * Directory event names, the lens-change property keys, and the directory names used as their
     * values.
     */
    public static final String DIRECTORY_VIEWED_EVENT = "Directory Viewed";
    public static final String DIRECTORY_LENSE_CHANGED_EVENT = "Directory Lense Changed";

    public static final String DIRECTORY_LENSE_PRIOR_KEY = "oldDirectoryLense";
    public static final String DIRECTORY_LENSE_NEW_KEY = "newDirectoryLense";
    public static final String DIRECTORY_LENSE_CONTAINER_KEY = "containerType";

    public static final String DIRECTORY_OF_PATIENTS = "Patients";
    public static final String DIRECTORY_OF_BUILDINGS = "Buildings";
    public static final String DIRECTORY_OF_DEPARTMENTS = "Departments";
    public static final String DIRECTORY_OF_ROOMS = "Rooms";
    public static final String DIRECTORY_OF_TEAMS = "Teams";
    public static final String DIRECTORY_OF_UNITS = "Units";
    public static final String DIRECTORY_OF_FAVORITES = "Favorites";
    public static final String DIRECTORY_SWIPE_EVENT = "Directory Swipe";
    public static final String DIRECTORY_SWIPE_INTENT_KEY = "swipeIntent";
    public static final String DIRECTORY_SWIPE_OBJECT_KEY = "directoryObject";

    public static final String LAST_LOGIN_WINS_EVENT = "Last Login Wins";

    public static final String EXCLUSIVE_ROLE_COUNT_KEY = "exclusiveRoleCount";
    public static final String DEPARTMENT_COUNT_KEY = "departmentCount";

    /**
     * Shift selection values; they equal the matching directory names, such as "Teams".
     */
    public static final String SHIFT_SELECTION_SHOWN_ROLES = "Roles";
    public static final String SHIFT_SELECTION_SHOWN_TEAMS = "Teams";
    public static final String SHIFT_SELECTION_SHOWN_ROOMS = "Rooms";
    public static final String SHIFT_SELECTION_SHOWN_UNITS = "Units";
    public static final String DEFAULT_ROLE_SELECTED_KEY = "defaultRoleSelected";
    public static final String DEFAULT_UNIT_SELECTED_KEY = "defaultUnitSelected";

    public static final String NOTIFICATION_TONE_EVENT = "Notification Tone";
    public static final String STANDARD_TONE_KEY = "standardTone";
    public static final String PRIORITY_TONE_KEY = "priorityTone";

    public static final String CALL_INITIATED_VIA_KEYPAD_EVENT = "Call Initiated Via Keypad";
    public static final String NUMBER_DIALED_KEY = "numberDialed";

    /**
     * Number of searches since the last resetSearch, sent as searchCount.
     */
    private static int analyticsSearchCount;

    /**
     * Non-null once initialize has run, which makes it the guard that turns later initialize calls
     * into no-ops.
     */
    private static String initializationKey;
    /**
     * Null until initialize; each tracking method and identifyUser check it before sending.
     */
    private static Analytics analytics;

    private static Logger log = Logger.getLogger(AnalyticsUtil.class.getName());
    /**
     * True after a loss has been reported and until a restoration clears it.
     */
    private static boolean trackedConnectionLostEvent;
    /**
     * Mirrors the last value passed to enable and is used only to log changes.
     */
    private static Boolean enabled = true;

    public static final String APPLICATION_CRASHED_EVENT = "Application Crash";

    public static final String DEEP_LINK_OPENED_EVENT = "Deep Link Opened";
    public static final String PROVIDER_KEY = "provider";
    /**
     * Prefix that marks a deep link as the app's own, so it is not reported as external.
     */
    private static final String INTERNAL_URL = "sytetix";
    public static final String URL_KEY = "url";
    public static final String SOURCE_APP_KEY = "sourceApplication";

    /**
     * Values for string-valued properties; TRUE and FALSE spell out booleans because every
     * property is sent as text.
     */
    public static final String LOGIN = "Login";
    public static final String HOME_DIRECTORY = "Home";
    public static final String MAIN_DIRECTORY = "Main Directory";
    public static final String NO_SELECTION = "no selection";
    public static final String USER = "User";
    public static final String QUICK_MESSAGE = "Quick message";
    public static final String CALL = "Call";
    public static final String KEYPAD = "Keypad";
    public static final String MYSELF = "Self";
    public static final String PRIORITY = "Priority";
    public static final String ATTENDED = "Attended";
    public static final String TRUE = "True";
    public static final String FALSE = "False";
    public static final String BLIND = "Blind";
    public static final String ONE = "one";
    public static final String TRANSFER_LOOKUP_KEY = "transferLookup";
    public static final String TRANSFER_STYLE_KEY = "transferStyle";
    public static final String CALL_TRANSFERRED_EVENT = "Call Transferred";
    public static final String TYPE_KEY = "type";
    public static final String ALARM = "Alarm";
    public static final String QUICK_MESSAGE_SELECTED_EVENT = "Quick Message Selected";
    public static final String ALL_VISIBLE = "allVisible";
    public static final String NOT_A_DIRECTORY = "";

    public static final String ADVANCED_MESSAGING_EVENT = "Advanced Messaging";
    public static final String ADVANCED_MESSAGE_OUTCOME_KEY = "advancedMessageOutcome";
    public static final String BUMP_ROLE_KEY = "bumpRole";
    public static final String BUMP_COMPLETED_KEY = "bumpCompleted";
    public static final String CALL_RESCUE_EVENT = "Call Rescue";
    public static final String CALL_RESCUE_SUCCESSFUL_KEY = "callRescueSuccessful";

    public static final String ROLE_BUMPING_EVENT = "Role Bumping";
    public static final String ASSIGNMENT_WORKFLOW_STARTED_EVENT = "Assignment Workflow Started";
    public static final String ASSIGNMENT_WORKFLOW_COMPLETED_EVENT = "Assignment Workflow Completed";
    public static final String ASSIGNMENT_WORKFLOW_SOURCE_KEY = "workflowSource";
    public static final String USER_LOGGED_IN_EVENT = "User Logged In";
    public static final String USER_LOGGED_OUT_EVENT = "User Logged Out";
    public static final String SETTINGS = "Settings";
    public static final String SESSION_INACTIVITY_TIME_KEY = "inactivityTime";
    /**
     * Same property name as ASSIGNMENT_WORKFLOW_SOURCE_KEY.
     */
    public static final String WORKFLOW_SOURCE_KEY = "workflowSource";
    public static final String CALL_GUID_KEY = "callGUID";
    public static final String SEARCH_CATEGORY_SELECTED_KEY = "searchCategorySelected";
    public static final String SEARCH_LOCATION_COUNT_KEY = "searchLocationCount";
    public static final String SEARCH_LOCATION_KEY = "searchLocation";

    // Keys practically identifying search types (requires passing in a String)
    public static final String SEARCH_TYPE_KEY = "searchType";
    public static final String INACTIVITY_TIMEOUT_EVENT = "Inactivity Timer";

    public static final String CALL_HISTORY_CLEARED_EVENT = "Call History Cleared";
    public static final String USER_LOGIN_FAILED_EVENT = "User Login Failed";
    public static final String ROLE = "Role";
    public static final String TEAM = "Team";
    public static final String UNIT = "Unit";
    public static final String DEPARTMENT = "Department";
    public static final String PATIENT = "Patient";

    public static final String REMINDERS_PLAYED_EVENT = "Reminders Played";
    public static final String REMINDER_COUNT_KEY = "reminderCount";
    public static final String REMINDER_TYPE_KEY = "reminderType";

    public static final String CALL_RESCUE_DURATION_KEY = "callRescueDuration";

    /**
     * Keys filled by trackApplicationInstalled.
     */
    public static final String APPLICATION_VERSION_KEY = "version";
    public static final String APPLICATION_BUILD_KEY = "build";
    public static final String APPLICATION_INSTALLED_EVENT = "Application Installed";

    public static final String CALL_COLLISION_EVENT = "Call Collision";
    public static final String DIRECTORY = "Directory";
    public static final String ROOM = "Room";
    public static final String TEXT = "Text";
    public static final String PHOTO = "Photo";
    public static final String SEARCH_ACTIVATED_EVENT = "Search Activated";
    public static final String SEARCH_RESULT_RECEIVED_EVENT = "Search Result Received";
    public static final String SEARCH_RESULT_SELECTED_EVENT = "Search Result Selected";

    public static final String ON_CALL_SCHEDULE_EVENT = "On Call Schedule";
    public static final String FEEDBACK_SENT_EVENT = "Feedback Sent";
    public static final String QUICK_MESSAGE_ADDED_EVENT = "Quick Message Added";

    public static final String AUTOCONFIG_STARTED_EVENT = "Autoconfiguration Started";
    public static final String AUTOCONFIG_SUCCESS_EVENT = "Autoconfiguration Success";
    public static final String AUTOCONFIG_FAILED_EVENT = "Autoconfiguration Failed";


    /**
     * Write keys, one of which initialize picks according to the build type.
     */
    private static final String SEGMENT_DEBUG_LICENSE_KEY = "YOUR_SEGMENT_DEBUG_WRITE_KEY";
    private static final String SEGMENT_RELEASE_LICENSE_KEY = "YOUR_SEGMENT_RELEASE_WRITE_KEY";

    public static void initialize(Context context, boolean isReleaseBuild) {
        // Only the first call builds the client; a later call, even with a different build type,
        // keeps the first key.
        if(initializationKey == null) {
            initializationKey = SEGMENT_DEBUG_LICENSE_KEY;
            if(isReleaseBuild){
                log.info("Using segment release key");
                initializationKey = SEGMENT_RELEASE_LICENSE_KEY;
            } else {
                log.info("Using segment debug key");
            }

            // Besides the explicit events, the client is asked to record application lifecycle
            // events on its own.
            analytics = new Analytics.Builder(context, initializationKey).trackApplicationLifecycleEvents().build();
            Analytics.setSingletonInstance(analytics);
            log.info("Analytics initialized");
        }
    }

    public static void enable(boolean enable) {
        // analytics is dereferenced here without a null check, so initialize must have run first;
        // opt-out is reapplied on every call, while the log line appears only on a change.
        if (enabled != enable) {
            log.info("Setting analytics enabled to " + enable);
            enabled = enable;
        }
        analytics.optOut(!enable);
    }

    public static void trackEvent(String event, Properties props) {
        if (analytics == null) {
            log.warning("Event " + event + " tracked before analytics initialized");
            return;
        }
        // Only entries listed by stringPropertyNames are copied, so a non-String key or value put
        // into props is skipped. The log line follows that set's iteration order, for example
        // "Search Requested | searchType Role | searchCount 2".
        com.segment.analytics.Properties segmentProps = new com.segment.analytics.Properties();
        StringBuilder logMessage = new StringBuilder();
        for (String key : props.stringPropertyNames()) {
            logMessage.append(" | " + key + " " + props.getProperty(key));
            segmentProps.put(key, props.getProperty(key));
        }
        log.info(event + logMessage.toString());
        analytics.track(event, segmentProps);
    }

    /**
     * Single-property form; the value goes to Segment exactly as given.
     */
    public static void trackEvent(String event, String propName, String propValue) {
        if (analytics == null) {
            log.warning("Event " + event + " tracked before analytics initialized");
            return;
        }
        log.info(event + " | " + propName + " " + propValue);
        com.segment.analytics.Properties segmentProps = new com.segment.analytics.Properties();
        segmentProps.put(propName, propValue);
        analytics.track(event, segmentProps);
    }

    /**
     * Event with no properties.
     */
    public static void trackEvent(String event) {
        if (analytics == null) {
            log.warning("Event " + event + " tracked before analytics initialized");
            return;
        }
        log.info(event);
        analytics.track(event);
    }

    /**
     * Sends the user as traits, with the organization under the "servers" trait, then logs the
     * same values.
     */
    public static void identifyUser(String userName, String userEmail, String userOrganization,
                                    String userId) {
        if (analytics == null) {
            log.warning("Identify before analytics initialized");
            return;
        }
        Traits traits = new Traits();
        traits.put("name", userName);
        traits.put("email", userEmail);
        traits.put("servers", userOrganization);
        traits.put("userId", userId);
        analytics.identify(traits);
        log.info("Identify " + userId + " | " + userName + " | " + userEmail + " | " + userOrganization);
    }

    /**
     * For a pinch from 14 to 16 the event carries textSizeOld "14", textSizeNew "16" and the
     * method name.
     */
    public static void trackTextSizeChangedEvent(String method, int oldSize, int newSize) {
        Properties p = new Properties();
        p.setProperty(TEXT_SIZE_OLD_KEY, String.valueOf(oldSize));
        p.setProperty(TEXT_SIZE_NEW_KEY, String.valueOf(newSize));
        p.setProperty(TEXT_SIZE_METHOD_KEY, method);
        trackEvent(TEXT_SIZE_CHANGED_EVENT, p);
    }

    public static void trackExternalDeepLinkOpened(ActionInfo actionInfo) {
        // Reports nothing for a null action, a null scheme or a scheme starting with "sytetix";
        // the provider property is added only when a source is known.
        if (actionInfo != null
                && (actionInfo.getxScheme() != null && !actionInfo.getxScheme().startsWith(INTERNAL_URL))) {
            if (actionInfo.getXSource() != null) {
                trackEvent(DEEP_LINK_OPENED_EVENT, PROVIDER_KEY, actionInfo.getXSource());
            } else {
                trackEvent(DEEP_LINK_OPENED_EVENT);
            }
        }
    }

    public static void trackExternalDeepLinkOpened(String deepLink) {
        try {
            // A parseable URL is reduced to its host. When java.net.URL has no handler for the
            // scheme, as with a custom "sytetix:" link, it throws and the whole string is kept, so
            // the prefix test still sees the scheme.
            deepLink = new URL(deepLink).getHost();
        } catch (Exception e) {
        }
        // The prefix test is case-sensitive and runs after the host reduction, so a web link whose
        // host begins with "sytetix" also counts as internal and is not sent.
        if (!deepLink.startsWith(INTERNAL_URL)) {
            trackEvent(DEEP_LINK_OPENED_EVENT, PROVIDER_KEY, deepLink);
        }
    }

    public static void resetSearch() {
        analyticsSearchCount = 0;
    }

    /**
     * Counts each call since resetSearch: after a reset, three searches send searchCount "1", "2"
     * and "3".
     */
    public static void trackSearch(String searchType) {
        analyticsSearchCount++;
        Properties p = new Properties();
        p.put(SEARCH_TYPE_KEY, searchType);
        p.put(SEARCH_COUNT_KEY, String.valueOf(analyticsSearchCount));
        trackEvent(SEARCH_REQUESTED_EVENT, p);
    }

    public static void trackConnectionLost(boolean isConnectionLost, boolean onReconnectionScreen) {
        // The flag removes repeats: the sequence lost, lost, restored, restored sends one
        // Connection Lost and one Connection Restored, each tagged with whether the reconnection
        // screen was showing.
        if (isConnectionLost && !trackedConnectionLostEvent) {
            trackEvent(CONNECTION_LOST_EVENT, RECONNECTION_SCREEN_KEY, String.valueOf(onReconnectionScreen));
            trackedConnectionLostEvent = true;
        } else if (!isConnectionLost) {
            if (trackedConnectionLostEvent) {
                trackEvent(CONNECTION_RESTORED_EVENT, RECONNECTION_SCREEN_KEY, String.valueOf(onReconnectionScreen));
            }
            // Cleared on every call that is not a loss, so the next loss is reported again.
            trackedConnectionLostEvent = false;
        }
    }

    public static void trackApplicationInstalled(Context context) {
        // When the package lookup fails, the stack trace is printed and no event is sent.
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (pInfo != null) {
            Properties p = new Properties();
            // versionName is sent as is, and versionCode as its decimal string.
            p.put(APPLICATION_VERSION_KEY, pInfo.versionName);
            p.put(APPLICATION_BUILD_KEY, String.valueOf(pInfo.versionCode));
            trackEvent(APPLICATION_INSTALLED_EVENT, p);
        }
    }
}
