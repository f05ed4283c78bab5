/*
 * Holds the shared tab names, tab indices and fragment type ids used by the navigation code. Tab
 * indices run 0 to 4: Directory, Voice, Alarms, Chats, Menu. The home ids (super home, department
 * home, user-unit home, main directory) are the values getHomeFragmentId chooses among.
 */
package com.sytetix.android.ui.navigation;

public class NavigationConstants {
    public static final String ALARM_TAB = "Alarms";
    public static final int ALARM_TAB_INDEX = 2;
    public static final int BUILDINGS_FRAGMENT_ID = 8;
    public static final int DEPARTMENTS_FRAGMENT_ID = 4;
    public static final String DIRECTORY_TAB = "Directory";
    public static final int DIRECTORY_TAB_INDEX = 0;
    public static final int FAVORITES_FRAGMENT_ID = 9;
    public static final int GROUP_SEARCH_SELECTOR_FRAGMENT_ID = 14;
    public static final int HOME_DEPARTMENT_FRAGMENT_ID = 11;
    public static final int HOME_USER_UNIT_FRAGMENT_ID = 12;
    public static final int MAIN_DIRECTORY_FRAGMENT_ID = 5;
    /**
     * Menu ids overlap other ids: MENU_CONTACTS equals USER_DEPARTMENT (2) and MENU_FAVORITES
     * equals USER_UNIT (1), so an id alone does not name one screen.
     */
    public static final int MENU_CONTACTS_FRAGMENT_ID = 2;
    public static final int MENU_FAVORITES_FRAGMENT_ID = 1;
    public static final String MENU_TAB = "Menu";
    public static final int MENU_TAB_INDEX = 4;
    /**
     * These two super-home ids sit at 101 and 102, apart from the other fragment ids, which run 1
     * to 18.
     */
    public static final int MY_PATIENTS_SUPER_HOME_FRAGMENT = 102;
    public static final int MY_ROOMS_SUPER_HOME_FRAGMENT = 101;
    public static final int PATIENT_DETAILS_FRAGMENT_ID = 17;
    public static final int PATIENT_SCORES_FRAGMENT_ID = 18;
    public static final int ROLE_USERS_FRAGMENT_ID = 13;
    public static final int ROOM_USERS_FRAGMENT_ID = 15;
    public static final int ROOM_USERS_WITH_PATIENTS_FRAGMENT_ID = 16;
    public static final int SUPER_HOME_FRAGMENT_ID = 10;
    public static final int TEAMS_FRAGMENT_ID = 6;
    public static final String TEXT_TAB = "Chats";
    public static final int TEXT_TAB_INDEX = 3;
    public static final int UNITS_FRAGMENT_ID = 3;
    public static final int USER_DEPARTMENT_FRAGMENT_ID = 2;
    public static final int USER_TEAM_FRAGMENT_ID = 7;
    public static final int USER_UNIT_FRAGMENT_ID = 1;
    public static final String VOICE_TAB = "Voice";
    public static final int VOICE_TAB_INDEX = 1;
}
