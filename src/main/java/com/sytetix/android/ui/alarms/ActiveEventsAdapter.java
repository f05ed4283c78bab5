/*
 * A list adapter for active alarms, where each row is an event layout whose choice sliders report
 * to the listener given at construction. The list passed in serves both as ArrayAdapter's backing
 * list and as mActiveEvents, so the clear and addAll in updateActiveEvents change what getView and
 * hasHighPriorityEvent read.
 */
package com.sytetix.android.ui.alarms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.ui.widgets.Slider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display a set of active events.
 */
public class ActiveEventsAdapter extends ArrayAdapter<Alarm>
{
    private final Slider.ActivationListener<EventUtil.ChoiceInfo> mActivationListener;
    private final List<Alarm>                                      mActiveEvents;

    public ActiveEventsAdapter(final Context context, final Slider.ActivationListener<EventUtil.ChoiceInfo> activationListener, final List<Alarm> activeEvents)
    {
        super(context, 0, activeEvents);
        mActivationListener = activationListener;
        mActiveEvents = activeEvents;
    }

    public void updateActiveEvents(final List<Alarm> alarms)
    {
        clear();
        addAll(alarms);
    }

    public boolean hasHighPriorityEvent()
    {
        return EventUtil.containsHighPriorityEvent(mActiveEvents);
    }

    public List<Alarm> getActiveEvents()
    {
        // Hands out a copy, so a later clear, addAll or remove on the adapter does not change a
        // list the caller is iterating.
        return new ArrayList<>(mActiveEvents);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final ViewGroup activeEventLayout;
        // A recycled row already had its choices layout set up when it was first inflated, so only
        // new rows need initializeChoicesLayout; every row is then refilled for its own alarm.
        if (convertView != null)
        {
            activeEventLayout = (ViewGroup) convertView;
        }
        else
        {
            activeEventLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_event, null);
            EventUtil.initializeChoicesLayout((LinearLayout) activeEventLayout.findViewById(R.id.ll_layout_event_choices));
        }
        final Alarm alarm = mActiveEvents.get(position);
        EventUtil.updateEventLayout(alarm, activeEventLayout, mActivationListener, false);
        return activeEventLayout;
    }
}
