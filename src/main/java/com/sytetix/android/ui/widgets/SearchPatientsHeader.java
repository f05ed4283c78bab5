/*
 * A tab strip with two fixed tabs, directory first and patients second, each drawn from an
 * inflated custom view with white auto-resizing text. Both constructors call init, which adds the
 * tabs and registers the widget as its own selection listener. A selected tab is reported to one
 * optional listener according to its position.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.sytetix.android.R;

public class SearchPatientsHeader extends TabLayout implements TabLayout.OnTabSelectedListener
{
    public interface OnSearchPatientsHeaderSelectedListener
    {
        void onDirectoryHeaderSelected();

        void onPatientsHeaderSelected();
    }

    /**
     * May be null, in which case selections are ignored until setListener is called.
     */
    private OnSearchPatientsHeaderSelectedListener listener;

    public SearchPatientsHeader( final Context context )
    {
        super( context );
        init();
    }

    public SearchPatientsHeader( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public void setListener( final OnSearchPatientsHeaderSelectedListener listener )
    {
        this.listener = listener;
    }

    private void init()
    {
        // The order matters: onTabSelected treats position 0 as directory, so swapping these calls
        // swaps the callbacks.
        addTab( createTab( this, getContext().getString( R.string.directory ),
                getResources().getColor( R.color.white ) ) );
        addTab( createTab( this, getContext().getString( R.string.patients ),
                getResources().getColor( R.color.white ) ) );

        // Registered after the tabs are added, so the first tab's automatic selection sends no
        // callback.
        setOnTabSelectedListener( this );
    }

    private Tab createTab( final TabLayout parent, final String text, final int textColor )
    {
        final View v = ( ( LayoutInflater )getContext().getApplicationContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                .inflate( R.layout.tab_shrink_view, null, false );

        final AutoResizeTextView tv = ( AutoResizeTextView )v.findViewById( R.id.text );
        tv.setText( text );
        tv.setTextColor( textColor );
        final Tab tab = parent.newTab();
        tab.setCustomView( v );
        return tab;
    }

    @Override
    public void onTabSelected( final Tab tab )
    {
        final int pos = tab.getPosition();
        // Any position other than 0 counts as patients.
        if ( pos == 0 )
        {
            if ( listener != null ) listener.onDirectoryHeaderSelected();
        }
        else if ( listener != null ) listener.onPatientsHeaderSelected();
    }

    @Override
    public void onTabUnselected( final Tab tab )
    {

    }

    /**
     * Tapping the selected tab again sends no callback.
     */
    @Override
    public void onTabReselected( final Tab tab )
    {

    }
}
