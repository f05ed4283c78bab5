package com.sytetix.android.ui.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * This class is used within activities to configure the header. The wrapped action bar is hidden;
 * showing, hiding and custom views are delegated to the owning activity.
 */
public class SytetixActionBar extends ActionBar
{

    private ActionBar mActionBarImpl = null;
    private AbstractSytetixActivity mActivity = null;

    /**
     * actionBarImpl must be non-null, since hide() is called on it at once. From here on the
     * wrapped bar stays hidden. show(), hide() and the custom view go to the activity, while the
     * other settings go to the hidden bar.
     */
    public SytetixActionBar(AbstractSytetixActivity sytetixActivity, ActionBar actionBarImpl)
    {
        mActivity = sytetixActivity;
        mActionBarImpl = actionBarImpl;
        // Immediately hide the action bar
        mActionBarImpl.hide();
    }

    /**
     * Set the icon to display in this action bar.
     *
     * @param resId Resource ID of a drawable to show as an icon
     */
    @Override
    public void setIcon(int resId)
    {
        // Like the configuration calls below, this passes straight to the hidden wrapped bar.
        mActionBarImpl.setIcon(resId);
    }

    /**
     * Set the icon to display in this action bar.
     *
     * @param icon Drawable to show as an icon
     */
    @Override
    public void setIcon(Drawable icon)
    {
        mActionBarImpl.setIcon(icon);
    }

    /**
     * Set the logo to display in the action bar.
     *
     * @param resId Resource ID of a drawable to show as a logo
     */
    @Override
    public void setLogo(int resId)
    {
        mActionBarImpl.setLogo(resId);
    }

    /**
     * Set the logo to display in the action bar.
     *
     * @param logo Drawable to show as a logo
     */
    @Override
    public void setLogo(Drawable logo)
    {
        mActionBarImpl.setLogo(logo);
    }

    /**
     * Set the adapter and navigation callback for list navigation mode.
     *
     * The supplied adapter will provide views for the expanded list as well as the currently
     * selected item. (These may be displayed differently.)
     *
     * The supplied OnNavigationListener will alert the application when the user changes the
     * current list selection.
     *
     * @param adapter An adapter that will provide views both to display the current navigation
     *                selection and populate views within the dropdown navigation menu.
     * @param callback An OnNavigationListener that will receive events when the user selects a
     *                 navigation item.
     */
    @Override
    public void setListNavigationCallbacks(SpinnerAdapter adapter, ActionBar.OnNavigationListener callback)
    {
        mActionBarImpl.setListNavigationCallbacks(adapter, callback);
    }

    /**
     * Set the selected navigation item in list or tabbed navigation modes.
     *
     * @param position Position of the item to select.
     */
    @Override
    public void setSelectedNavigationItem(int position)
    {
        mActionBarImpl.setSelectedNavigationItem(position);
    }

    /**
     * @return The current list navigation mode's selected item index.
     */
    @Override
    public int getSelectedNavigationIndex()
    {
        return mActionBarImpl.getSelectedNavigationIndex();
    }

    /**
     * @return The number of items in the current list navigation mode, 0 if not in list navigation mode.
     */
    @Override
    public int getNavigationItemCount()
    {
        return mActionBarImpl.getNavigationItemCount();
    }

    /**
     * Set the action bar's title. This will only be displayed if
     * {@link #DISPLAY_SHOW_TITLE} is set.
     *
     * @param title Title to set
     *
     * @see #setTitle(int)
     * @see #setDisplayOptions(int, int)
     */
    @Override
    public void setTitle(CharSequence title)
    {
        mActionBarImpl.setTitle(title);
    }

    /**
     * Set the action bar's title. This will only be displayed if
     * {@link #DISPLAY_SHOW_TITLE} is set.
     *
     * @param resId Resource ID of title string to set
     *
     * @see #setTitle(CharSequence)
     * @see #setDisplayOptions(int, int)
     */
    @Override
    public void setTitle(int resId)
    {
        mActionBarImpl.setTitle(resId);
    }

    /**
     * Set the action bar's subtitle. This will only be displayed if
     * {@link #DISPLAY_SHOW_TITLE} is set. Set to null to disable the
     * subtitle entirely.
     *
     * @param subtitle Subtitle to set
     *
     * @see #setSubtitle(int)
     * @see #setDisplayOptions(int, int)
     */
    @Override
    public void setSubtitle(CharSequence subtitle)
    {
        mActionBarImpl.setSubtitle(subtitle);
    }

    /**
     * Set the action bar's subtitle. This will only be displayed if
     * {@link #DISPLAY_SHOW_TITLE} is set.
     *
     * @param resId Resource ID of subtitle string to set
     *
     * @see #setSubtitle(CharSequence)
     * @see #setDisplayOptions(int, int)
     */
    @Override
    public void setSubtitle(int resId)
    {
        mActionBarImpl.setSubtitle(resId);
    }

    /**
     * Set display options. This changes all display option bits at once.
     * To change a limited subset of display options, see {@link #setDisplayOptions(int, int)}.
     *
     * @param options A combination of the bits defined by the DISPLAY_ constants
     *                defined in ActionBar.
     */
    @Override
    public void setDisplayOptions(int options)
    {
        mActionBarImpl.setDisplayOptions(options);
    }

    /**
     * Set selected display options. Only the options specified by mask will be changed.
     * To change all display option bits at once, see {@link #setDisplayOptions(int)}.
     *
     * @param options A combination of the bits defined by the DISPLAY_ constants
     *                defined in ActionBar.
     * @param mask A bit mask declaring which display options should be changed.
     */
    @Override
    public void setDisplayOptions(int options, int mask)
    {
        mActionBarImpl.setDisplayOptions(options, mask);
    }

    /**
     * Set whether to display the activity logo rather than the activity icon.
     * A logo is often a wider, more complex image that certain screens may prefer to use.
     * <p>
     * <p>Enabling this flag requires that {@link #DISPLAY_SHOW_HOME} is also enabled.
     * Setting this property will have no visible effect if {@link #DISPLAY_SHOW_HOME}
     * is disabled.</p>
     *
     * @param useLogo true to use the activity logo, false to use the activity icon.
     */
    @Override
    public void setDisplayUseLogoEnabled(boolean useLogo)
    {
        mActionBarImpl.setDisplayUseLogoEnabled(useLogo);
    }

    /**
     * Set whether to include the application home affordance in the action bar.
     * Home is presented as either an activity icon or logo.
     *
     * @param showHome true to show home, false otherwise.
     */
    @Override
    public void setDisplayShowHomeEnabled(boolean showHome)
    {
        mActionBarImpl.setDisplayShowHomeEnabled(showHome);
    }

    /**
     * Set whether home should be displayed as an "up" affordance.
     * Set this to true if selecting "home" returns up by a single level in your UI
     * rather than back to the top level or front page.
     *
     * @param showHomeAsUp true to show the user that selecting home will return one
     *                     level up rather than to the the top level of the app.
     */
    @Override
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        mActionBarImpl.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Set whether an activity title/subtitle should be displayed.
     *
     * @param showTitle true to display a title/subtitle if present.
     */
    @Override
    public void setDisplayShowTitleEnabled(boolean showTitle)
    {
        mActionBarImpl.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * Set whether a custom view should be displayed, if set.
     *
     * @param showCustom true if the currently set custom view should be displayed, false otherwise.
     */
    @Override
    public void setDisplayShowCustomEnabled(boolean showCustom)
    {
        mActionBarImpl.setDisplayShowCustomEnabled(showCustom);
    }

    /**
     * Set the ActionBar's background. This will be used for the primary
     * action bar.
     *
     * @param d Background drawable
     * @see #setStackedBackgroundDrawable(Drawable)
     * @see #setSplitBackgroundDrawable(Drawable)
     */
    @Override
    public void setBackgroundDrawable(Drawable d)
    {
        mActionBarImpl.setBackgroundDrawable(d);
    }

    /**
     * Set/add a background drawable for a second stacked row of the ActionBar.
     * This will be used for the secondary action bar.
     *
     * @param d Background drawable for the second row
     * @see #setBackgroundDrawable(Drawable)
     * @see #setSplitBackgroundDrawable(Drawable)
     */
    @Override
    public void setStackedBackgroundDrawable(Drawable d)
    {
        mActionBarImpl.setStackedBackgroundDrawable(d);
    }

    /**
     * Set/add a background drawable for a split action bar.
     * This will be used in ICS+ configurations for a second floating
     * action bar that hosts primary action buttons.
     *
     * @param d Background drawable for the split action bar
     * @see #setBackgroundDrawable(Drawable)
     * @see #setStackedBackgroundDrawable(Drawable)
     */
    @Override
    public void setSplitBackgroundDrawable(Drawable d)
    {
        mActionBarImpl.setSplitBackgroundDrawable(d);
    }

    /**
     * Get the current custom view of the wrapped action bar if one has been set.
     *
     * @return The custom view, if set.
     *
     * @see #setDisplayShowCustomEnabled(boolean)
     */
    @Override
    public View getCustomView()
    {
        // Returns the wrapped bar's custom view, not a view passed to setCustomView, because those
        // go to the activity.
        return mActionBarImpl.getCustomView();
    }

    /**
     * @return The current title.
     */
    @Override
    public CharSequence getTitle()
    {
        return mActionBarImpl.getTitle();
    }

    /**
     * @return The current subtitle.
     */
    @Override
    public CharSequence getSubtitle()
    {
        return mActionBarImpl.getSubtitle();
    }

    /**
     * Get the current navigation mode.
     *
     * @return The current navigation mode.
     */
    @Override
    public int getNavigationMode()
    {
        return mActionBarImpl.getNavigationMode();
    }

    /**
     * Set the current navigation mode.
     *
     * @param mode The new mode to set.
     *
     * @see #NAVIGATION_MODE_STANDARD
     * @see #NAVIGATION_MODE_LIST
     * @see #NAVIGATION_MODE_TABS
     */
    @Override
    public void setNavigationMode(int mode)
    {
        mActionBarImpl.setNavigationMode(mode);
    }

    /**
     * @return The current set of display options.
     */
    @Override
    public int getDisplayOptions()
    {
        return mActionBarImpl.getDisplayOptions();
    }

    /**
     * Create and return a new {@link ActionBar.Tab}.
     * This tab will not be included in the action bar until it is added.
     *
     * @return A new Tab
     *
     * @see ActionBar.Tab
     * @see #addTab(ActionBar.Tab)
     * @see #addTab(ActionBar.Tab, boolean)
     * @see #addTab(ActionBar.Tab, int)
     * @see #addTab(ActionBar.Tab, int, boolean)
     */
    @Override
    public ActionBar.Tab newTab()
    {
        return mActionBarImpl.newTab();
    }

    /**
     * Add a tab for use in tabbed navigation mode.
     * The tab will be added at the end of the list.
     * If this is the first tab to be added it will become the selected tab.
     *
     * @param tab Tab to add
     *
     * @see #newTab()
     * @see #addTab(ActionBar.Tab, boolean)
     * @see #addTab(ActionBar.Tab, int)
     * @see #addTab(ActionBar.Tab, int, boolean)
     */
    @Override
    public void addTab(ActionBar.Tab tab)
    {
        mActionBarImpl.addTab(tab);
    }

    /**
     * Add a tab for use in tabbed navigation mode.
     * The tab will be added at the end of the list.
     *
     * @param tab Tab to add
     * @param setSelected True if the added tab should become the selected tab.
     *
     * @see #newTab()
     * @see #addTab(ActionBar.Tab)
     * @see #addTab(ActionBar.Tab, int)
     * @see #addTab(ActionBar.Tab, int, boolean)
     */
    @Override
    public void addTab(ActionBar.Tab tab, boolean setSelected)
    {
        mActionBarImpl.addTab(tab, setSelected);
    }

    /**
     * Add a tab for use in tabbed navigation mode.
     * If this is the first tab to be added it will become the selected tab.
     *
     * @param tab Tab to add
     * @param position Position at which to insert the tab
     *
     * @see #newTab()
     * @see #addTab(ActionBar.Tab)
     * @see #addTab(ActionBar.Tab, boolean)
     * @see #addTab(ActionBar.Tab, int, boolean)
     */
    @Override
    public void addTab(ActionBar.Tab tab, int position)
    {
        mActionBarImpl.addTab(tab, position);
    }

    /**
     * Add a tab for use in tabbed navigation mode.
     *
     * @param tab Tab to add
     * @param position Position at which to insert the tab
     * @param setSelected True if the added tab should become the selected tab.
     *
     * @see #newTab()
     * @see #addTab(ActionBar.Tab)
     * @see #addTab(ActionBar.Tab, boolean)
     * @see #addTab(ActionBar.Tab, int)
     */
    @Override
    public void addTab(ActionBar.Tab tab, int position, boolean setSelected)
    {
        mActionBarImpl.addTab(tab, position, setSelected);
    }

    /**
     * Remove a tab from the action bar. If the removed tab was selected it will be deselected
     * and another tab will be selected if present.
     *
     * @param tab The tab to remove
     */
    @Override
    public void removeTab(ActionBar.Tab tab)
    {
        mActionBarImpl.removeTab(tab);
    }

    /**
     * Remove a tab from the action bar. If the removed tab was selected it will be deselected
     * and another tab will be selected if present.
     *
     * @param position Position of the tab to remove
     */
    @Override
    public void removeTabAt(int position)
    {
        mActionBarImpl.removeTabAt(position);
    }

    /**
     * Remove all tabs from the action bar and deselect the current tab.
     */
    @Override
    public void removeAllTabs()
    {
        mActionBarImpl.removeAllTabs();
    }

    /**
     * Select the specified tab. If it is not a child of this action bar it will be added.
     * <p>
     * <p>Note: If you want to select by index, use {@link #setSelectedNavigationItem(int)}.</p>
     *
     * @param tab Tab to select
     */
    @Override
    public void selectTab(ActionBar.Tab tab)
    {
        mActionBarImpl.selectTab(tab);
    }

    /**
     * Returns the currently selected tab if in tabbed navigation mode and there is at least
     * one tab present.
     *
     * @return The currently selected tab or null
     */
    @Override
    public ActionBar.Tab getSelectedTab()
    {
        return mActionBarImpl.getSelectedTab();
    }

    /**
     * Returns the tab at the specified index.
     *
     * @param index Index of the tab
     * @return The tab at the given index
     */
    @Override
    public ActionBar.Tab getTabAt(int index)
    {
        return mActionBarImpl.getTabAt(index);
    }

    /**
     * Returns the number of tabs currently registered with the action bar.
     *
     * @return Tab count
     */
    @Override
    public int getTabCount()
    {
        return mActionBarImpl.getTabCount();
    }

    /**
     * Retrieve the current height of the ActionBar.
     *
     * @return The ActionBar's height
     */
    @Override
    public int getHeight()
    {
        return mActionBarImpl.getHeight();
    }

    /**
     * @return true if the wrapped ActionBar is currently showing.
     */
    @Override
    public boolean isShowing()
    {
        // Reports the wrapped, hidden bar, not the activity header that show() and hide() control.
        return mActionBarImpl.isShowing();
    }

    /**
     * Register a listener to be notified about changes to the visibility
     * of the global menu ("options menu"). These correspond to the arguments
     * passed to {@link android.app.Activity#onCreateOptionsMenu(android.view.Menu)} and
     * {@link android.app.Activity#onPrepareOptionsMenu(android.view.Menu)} of the owning
     * Activity.
     * If the global menu is open when the listener is registered it will receive
     * a call to {@link ActionBar.OnMenuVisibilityListener#onMenuVisibilityChanged(boolean)}
     * during registration. The global menu is dismissed whenever
     * an item is selected, the menu button is pressed, or back (or escape
     * on a hardware keyboard) is pressed.
     *
     * @param listener Listener to register
     */
    @Override
    public void addOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener)
    {
        mActionBarImpl.addOnMenuVisibilityListener(listener);
    }

    /**
     * Remove a menu visibility listener. This listener will no longer
     * receive events.
     *
     * @param listener Listener to unregister
     */
    @Override
    public void removeOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener)
    {
        mActionBarImpl.removeOnMenuVisibilityListener(listener);
    }

    /**
     * Set the custom view shown in the activity's action bar.
     *
     * @param view Custom view to display
     */
    @Override
    public void setCustomView(View view)
    {
        // The view goes only to the activity; the wrapped bar's custom view is left unchanged.
        mActivity.setActionBarView(view);
    }

    /**
     * Set the custom view shown in the activity's action bar. The layout parameters are ignored.
     *
     * @param view Custom view to display
     */
    @Override
    public void setCustomView(View view, ActionBar.LayoutParams layoutParams)
    {
        mActivity.setActionBarView(view);
    }

    /**
     * Set the custom view shown in the activity's action bar from a layout resource.
     *
     * @param layoutResId Resource ID of a layout to inflate into the action bar
     */
    @Override
    public void setCustomView(int layoutResId)
    {
        mActivity.setActionBarView(layoutResId);
    }

    /**
     * Show the activity's action bar.
     */
    @Override
    public void show()
    {
        // The wrapped bar is not shown; only the activity's header changes.
        mActivity.showActionBar();
    }

    /**
     * Hide the activity's action bar.
     */
    @Override
    public void hide()
    {
        mActivity.hideActionBar();
    }

}
