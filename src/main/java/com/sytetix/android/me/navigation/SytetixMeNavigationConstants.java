/*
 * Fixed tab positions, 0 to 3, shared by the navigation activity's switches.
 */
package com.sytetix.android.me.navigation;

public class SytetixMeNavigationConstants
{
    public static final int DIRECTORY_TAB_INDEX = 0;
    public static final int ALARM_TAB_INDEX = 1;
    public static final int TEXT_TAB_INDEX = 2;
    public static final int MENU_TAB_INDEX = 3;
}
