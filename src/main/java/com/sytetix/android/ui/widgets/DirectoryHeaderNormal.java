/*
 * Shows the directory header's non-search state: two TabLayouts holding the same view-type tabs, a
 * right-hand control that toggles group-message mode, and a search icon. blue is visible outside
 * group-message mode and green inside it, and the right image and right text swap the same way.
 * setup fills both tab rows from the container, and onTabSelected keeps their selections in step
 * while reporting the chosen view type to the listener.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;

public class DirectoryHeaderNormal extends LinearLayout implements TabLayout.OnTabSelectedListener {
    /**
     * Both stay null until setup is given a tab list, which is why the visibility updates check
     * them.
     */
    private TabLayout blue;
    private TabLayout green;
    private View rightImage;
    private View rightText;

    private DirectoryHeader.DirectoryHeaderEvents listener;

    public DirectoryHeaderNormal(Context context) {
        super(context);
        init(null);
    }

    public DirectoryHeaderNormal(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DirectoryHeaderNormal(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    protected void updateVisibilityWithGroupMessageMode(boolean inGroupMode) {
        updateTabsVisibility(inGroupMode);
        updateGroupMessageIconVisibility(inGroupMode);
    }

    private void updateGroupMessageIconVisibility(boolean inGroupMode) {
        if(rightImage != null) {
            rightImage.setVisibility(inGroupMode ? INVISIBLE : VISIBLE);
        }
        if(rightText != null) {
            rightText.setVisibility(inGroupMode ? VISIBLE : INVISIBLE);
        }
    }

    private void updateTabsVisibility(boolean inGroupMode) {
        if (blue != null) {
            blue.setVisibility(inGroupMode ? INVISIBLE : VISIBLE);
        }
        if (green != null) {
            green.setVisibility(inGroupMode ? VISIBLE : INVISIBLE);
        }
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.directory_header_normal, this);

        // A visible right image means group-message mode is off, so a tap asks to enter it and
        // switches the views only if there is no listener or it returns true. A tap in group mode
        // only notifies the listener; the views change back when
        // updateVisibilityWithGroupMessageMode(false) is called from outside.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rightImage.getVisibility() == VISIBLE) {
                    if (listener == null || listener.onEnterGroupMessageModeClicked()) {
                        updateVisibilityWithGroupMessageMode(true);
                    }
                } else{
                    if (listener != null) {
                        listener.onExitGroupMessageModeClicked();
                    }
                }
            }
        };

        ImageView magnifyingGlass = (ImageView)findViewById(R.id.search_image);
        magnifyingGlass.setColorFilter(getContext().getResources().getColor(R.color.search_icon_gray));

        findViewById(R.id.right).setOnClickListener(clickListener);

        rightImage = findViewById(R.id.right_image);
        rightImage.setOnClickListener(clickListener);

        rightText = findViewById(R.id.right_text);
        rightText.setOnClickListener(clickListener);

        // When the listener comes from DirectoryHeader.setListener, this call also switches the
        // header into search mode.
        findViewById(R.id.search_image_root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onEnterSearchModeClicked();
                }
            }
        });

        findViewById(R.id.search_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onEnterSearchModeClicked();
                }
            }
        });
    }

    public void setup(DirectoryHeader.DirectoryHeaderContainer container) {
        updateGroupMessageIconVisibility(container.inGroupMessageMode());

        // Without a tab list only the right-hand icons are updated, and the tab rows keep whatever
        // state they had.
        if(container.getTabsViews() == null){
            return;
        }

        UsersListAdapter.ViewType selectedViewType = container.getSelectedViewType();

        blue = (TabLayout) findViewById(R.id.blue);
        green = (TabLayout) findViewById(R.id.green);
        updateTabsVisibility(container.inGroupMessageMode());

        if (container.showUserSelectorTabs()) {
            // Listeners are removed while the tabs are rebuilt, so selections made during
            // building, including newTab.select in addTab, never reach onTabSelected; they are
            // attached again once both rows hold the same tabs in the same order.
            blue.removeAllTabs();
            blue.setOnTabSelectedListener(null);
            green.removeAllTabs();
            green.setOnTabSelectedListener(null);

            for(UsersListAdapter.ViewType viewType : container.getTabsViews()){

                addTab(blue, viewType, selectedViewType, getResources().getColor(R.color.cyan));
                addTab(green, viewType, selectedViewType, getResources().getColor(R.color.group_msg_green));
            }

            blue.setOnTabSelectedListener(this);
            green.setOnTabSelectedListener(this);
        } else {
            blue.setVisibility(INVISIBLE);
            green.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Finds the row the tab came from by comparing it with green's tab at the same position,
        // then selects that position in the other row with its listener detached, so the mirrored
        // selection does not call back here. Example: tapping green tab 2 silently selects blue
        // tab 2 and reports green tab 2's view type.
        if (tab == green.getTabAt(tab.getPosition())) {
            blue.setOnTabSelectedListener(null);
            blue.getTabAt(tab.getPosition()).select();
            blue.setOnTabSelectedListener(this);
        } else {
            green.setOnTabSelectedListener(null);
            green.getTabAt(tab.getPosition()).select();
            green.setOnTabSelectedListener(this);
        }

        // The tag is the ViewType stored by addTab.
        if (tab.getPosition()  >= 0 && tab.getPosition() < blue.getTabCount()) {
            if (listener != null) {
                listener.onViewTypeSelected((UsersListAdapter.ViewType)tab.getTag());
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Each tab gets a newly inflated custom view showing the view type's title in the given color,
     * plus the ViewType as its tag; the tab equal to selectedViewType is selected as soon as it is
     * added.
     */
    private void addTab(TabLayout tabs, UsersListAdapter.ViewType viewType, UsersListAdapter.ViewType selectedViewType, int textColor) {
        LayoutInflater inflater = (LayoutInflater)getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View shrinker = inflater.inflate(R.layout.tab_shrink_view, null, false);
        AutoResizeTextView textView = (AutoResizeTextView)shrinker.findViewById(R.id.text);

        textView.setId(viewType.getId());
        textView.setText(viewType.getTitle());
        textView.setTextColor(textColor);

        TabLayout.Tab newTab = tabs.newTab();
        newTab.setCustomView(shrinker);
        newTab.setTag(viewType);

        tabs.addTab(newTab);

        if (viewType.equals(selectedViewType)) {
            newTab.select();
        }
    }

    public void setListener(DirectoryHeader.DirectoryHeaderEvents listener) {
        this.listener = listener;
    }
}
