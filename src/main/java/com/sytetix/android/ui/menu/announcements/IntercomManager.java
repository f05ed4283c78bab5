/*
 * Routes the app's Intercom calls through static methods, most of which first check a stored
 * enable flag. initializate picks debug or release credentials, starts the SDK and keeps the app's
 * shared preferences. When Intercom is disabled, most later calls skip the SDK or return 0 or
 * false. registerUser still logs out in that case, and displayMessenger is not checked at all. One
 * push client, created when the class loads, serves the three push methods.
 */
package com.sytetix.android.ui.menu.announcements;

import android.app.Application;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Static wrapper around the Intercom client. initializate must run before any other method,
 * because all of them except displayMessenger read sytetixSharedPreferences, which stays null until
 * then.
 */
public class IntercomManager {

    private static final String INTERCOM_DEBUG_APP_ID = "<INTERCOM_DEBUG_APP_ID>";
    private static final String INTERCOM_DEBUG_LICENSE_KEY = "<INTERCOM_DEBUG_LICENSE_KEY>";
    private static final String INTERCOM_RELEASE_APP_ID = "<INTERCOM_RELEASE_APP_ID>";
    private static final String INTERCOM_RELEASE_LICENSE_KEY = "<INTERCOM_RELEASE_LICENSE_KEY>";

    private static Logger log = Logger.getLogger(IntercomManager.class.getName());
    /**
     * Created once when the class loads and shared by setPushToken, handlePush and isIntercomPush.
     */
    private static final IntercomPushClient intercomPushClient = new IntercomPushClient();
    /**
     * Read on every gated call. It is assigned only in initializate, after Intercom.initialize has
     * run.
     */
    private static SytetixSharedPreferences sytetixSharedPreferences;

    /**
     * releaseMode chooses which app id and license key pair goes to the SDK. Each choice is
     * logged, so the active mode can be seen in the logs.
     */
    public static void initializate(final AbstractSytetixApplication application,
                                    boolean releaseMode) {
        String licenseKey = INTERCOM_DEBUG_LICENSE_KEY;
        String appId = INTERCOM_DEBUG_APP_ID;
        if (releaseMode) {
            log.info("Using Intercom release key");
            licenseKey = INTERCOM_RELEASE_LICENSE_KEY;
            appId = INTERCOM_RELEASE_APP_ID;
        } else {
            log.info("Using Intercom debug key");
        }
        // Intercom.initialize has to run before any Intercom.client() call made by the other
        // methods.
        Intercom.initialize(application, licenseKey, appId);
        sytetixSharedPreferences = application.getSharedPrefs();
    }

    public static void logout() {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().logout();
        }
    }

    public static void setInAppMessageGone() {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE);
        }
    }

    public static void setInAppMessageVisible() {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
        }
    }

    /**
     * Logs out first so any earlier identity is dropped before the new user id is registered; the
     * phone string becomes the Intercom user id. When Intercom is disabled, the client is still
     * logged out, so no user stays signed in.
     */
    public static void registerUser(String allPhoneNum) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().logout();

            Registration registration = Registration.create().withUserId(allPhoneNum);
            Intercom.client().registerIdentifiedUser(registration);
        } else {
            Intercom.client().logout();
        }
    }

    /**
     * Not gated by the enable flag, so it reaches the SDK even when Intercom is disabled.
     */
    public static void displayMessenger() {
        Intercom.client().displayMessenger();
    }

    public static void addUnreadConversationCountListener(
            UnreadConversationCountListener mUnreadConversationCountListener) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().addUnreadConversationCountListener(mUnreadConversationCountListener);
        }
    }

    public static void removeUnreadConversationCountListener(
            UnreadConversationCountListener mUnreadConversationCountListener) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().removeUnreadConversationCountListener(mUnreadConversationCountListener);
        }
    }

    /**
     * Returns 0 when disabled, the same value as having no unread conversations.
     */
    public static int getUnreadConversationCount() {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            return Intercom.client().getUnreadConversationCount();
        }
        return 0;
    }

    public static void updateUser(String userName, String allPhoneNum) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            // The phone string passed in is stored as the user's email attribute, next to the
            // display name.
            UserAttributes attr = new UserAttributes.Builder().withName(userName).withEmail(allPhoneNum).build();
            Intercom.client().updateUser(attr);

        }
    }

    public static void handlePushMessage() {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            Intercom.client().handlePushMessage();
        }
    }

    public static void setPushToken(Application application, String token) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            intercomPushClient.sendTokenToIntercom(application, token);
        }
    }

    public static void handlePush(Application application, Map<String, String> data) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            intercomPushClient.handlePush(application, data);
        }
    }

    /**
     * Returns false when disabled, so no incoming push is classed as Intercom's while the feature
     * is off.
     */
    public static boolean isIntercomPush(Map<String, String> data) {
        if (sytetixSharedPreferences.isIntercomEnabled()) {
            return intercomPushClient.isIntercomPush(data);
        }
        return false;
    }

}
