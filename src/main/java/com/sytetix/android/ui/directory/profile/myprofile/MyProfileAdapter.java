/*
 * Builds the "my profile" list as one RecyclerView adapter that puts fixed header rows in front of
 * the assignment rows it inherits. getItemCount and getItemViewType pick the row layout from two
 * profile flags: whether the user has numbers and whether the user is unavailable. An unavailable
 * user gets three settings rows after the title instead of assignments. onBindViewHolder sends
 * each row type to its inner holder, and the holders read the shared userProfile and report user
 * actions through the ProfileEvents and SettingsEvents callbacks. The adapter keeps the expanded
 * state of the numbers row, the edit-shift button state and the last title position, so these
 * outlive any single bound holder.
 */
package com.sytetix.android.ui.directory.profile.myprofile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.selfselection.AssignmentsAdapter;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.android.ui.widgets.FontEditText;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.StringUtil;

/**
 * Every header row type is handled here, and any other view type goes to the superclass, which
 * also holds the assignment list.
 */
public class MyProfileAdapter extends AssignmentsAdapter {

    /**
     * These values are also row positions. With numbers, header types 0 to 4 equal their
     * positions. The three settings types are the position plus one or two, and TYPE_ASSIGNMENT is
     * the offset of the first assignment row.
     */
    public static final int TYPE_USER_INFO = 0;
    public static final int TYPE_NUMBERS = 1;
    public static final int TYPE_STATUS = 2;
    public static final int TYPE_CUSTOM_MESSAGE = 3;
    public static final int TYPE_TITLE = 4;
    public static final int TYPE_ASSIGNMENT = 5;
    public static final int TYPE_SETTINGS_CALLS = 6;
    public static final int TYPE_SETTINGS_ALARMS = 7;
    public static final int TYPE_SETTINGS_MESSAGES = 8;

    private MyUserProfile userProfile;
    private ProfileEvents profileListener;
    private SettingsEvents settingsListener;
    private Context context;
    /**
     * Kept on the adapter rather than the holder, so a rebind of the numbers row restores whether
     * the second number pair was expanded.
     */
    private boolean isMyNumbersExpanded;
    /**
     * Both edit-shift flags are read by the title row when it binds, so the setters below rebind
     * that row after changing them.
     */
    private boolean isEditShiftEnabled = true;
    private boolean isEditShiftVisible = true;
    /**
     * Set by the title row each time it binds, and stays -1 until then, so refreshTitleRow knows
     * which row to redraw.
     */
    private int lastTitlePosition = -1;

    public MyProfileAdapter(Context ctx, MyUserProfile userProfile, ProfileEvents listener, SettingsEvents settingsListener) {
        // The superclass gets the profile's assignment list, which feeds super.getItemCount and
        // the assignment rows bound through super.onBindViewHolder.
        super(userProfile.getAssignments());
        this.userProfile = userProfile;
        this.context = ctx;
        this.profileListener = listener;
        this.settingsListener = settingsListener;
        isMyNumbersExpanded = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // All three settings types share one layout and holder class. The row content is chosen
        // later in onBindViewHolder by view type.
        switch (viewType) {
            case TYPE_USER_INFO:
                View userInfoView = inflater.inflate(R.layout.layout_my_profile_user_info, parent, false);
                return new UserInfoViewHolder(userInfoView);
            case TYPE_NUMBERS:
                View myNumbersView = inflater.inflate(R.layout.layout_my_profile_my_numbers, parent, false);
                return new MyNumbersViewHolder(myNumbersView);
            case TYPE_STATUS:
                View statusView = inflater.inflate(R.layout.layout_my_profile_status, parent, false);
                return new StatusViewHolder(statusView);
            case TYPE_CUSTOM_MESSAGE:
                View customMsgView = inflater.inflate(R.layout.layout_my_profile_custom_msg, parent, false);
                return new CustomMessageViewHolder(customMsgView);
            case TYPE_TITLE:
                View titleView = inflater.inflate(R.layout.layout_my_profile_asignments_title, parent, false);
                return new TitleViewHolder(titleView);
            case TYPE_SETTINGS_CALLS:
            case TYPE_SETTINGS_ALARMS:
            case TYPE_SETTINGS_MESSAGES:
                View settingsView = inflater.inflate(R.layout.layout_my_profile_settings, parent, false);
                return new SettingsViewHolder(settingsView);
            // TYPE_ASSIGNMENT lands here, so assignment holders come from the superclass.
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder casts rely on onCreateViewHolder having built the matching holder class for
        // the same view type.
        switch (getItemViewType(position)) {
            case TYPE_USER_INFO:
                ((UserInfoViewHolder) holder).configureUserInfo();
                break;
            case TYPE_NUMBERS:
                ((MyNumbersViewHolder) holder).configureMyNumbers();
                break;
            case TYPE_STATUS:
                ((StatusViewHolder) holder).configureStatus(userProfile.getUser().getPresence().getPresenceStyle());
                break;
            case TYPE_CUSTOM_MESSAGE:
                ((CustomMessageViewHolder) holder).configureCustomMessage();
                break;
            case TYPE_TITLE:
                ((TitleViewHolder) holder).updateTitle();
                break;
            case TYPE_ASSIGNMENT:
                // Turns the adapter position into an index in the superclass's list. With numbers
                // the first assignment sits at position 5, so 5 - 5 + 0 = 0. Without numbers it
                // sits at position 4, so 4 - 5 + 1 = 0.
                int assignmentPosition = position - TYPE_ASSIGNMENT + (!userProfile.hasNumbers() ? 1 : 0);
                super.onBindViewHolder(holder, assignmentPosition);
                break;
            case TYPE_SETTINGS_CALLS:
                ((SettingsViewHolder) holder).configureSettingCalls();
                break;
            case TYPE_SETTINGS_ALARMS:
                ((SettingsViewHolder) holder).configureSettingAlarms();
                break;
            case TYPE_SETTINGS_MESSAGES:
                ((SettingsViewHolder) holder).configureSettingMessages();
                break;
            default:
                // This shouldn't happen!
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Unavailable users get a fixed count with settings rows and no assignments, for example 8
        // rows with numbers and 7 without. Available users get the header rows plus the
        // superclass's count, for example 5 + 3 = 8 with numbers and three assignments.
        if (userProfile.hasNumbers()) {
            return userProfile.isUserUnavailable()
                    ? 1 + 1 + 2 + 1 + 3 // UserInfo, Numbers, Status and CustomMessage, Title, 3 settings rows
                    : super.getItemCount() + 1 + 1 + 2 + 1; // 1 for UserInfo, 1 for Numbers, 2 for Status and CustomMessage, 1 for Title
        }

        return userProfile.isUserUnavailable()
                ? 1 + 2 + 1 + 3 // UserInfo, Status and CustomMessage, Title, 3 settings rows - no numbers
                : 1 + 2 + 1 + super.getItemCount(); // 1 for UserInfo, 2 for Status and CustomMessage, 1 for Title
    }

    @Override
    public int getItemViewType(int position) {
        // When the user is unavailable, the rows after the title are the settings rows
        int assignmentsType = userProfile.isUserUnavailable()
                ? userProfile.hasNumbers() ? position + 1 : position + 2
                : TYPE_ASSIGNMENT;

        // With numbers, positions 0 to 4 map straight to USER_INFO, NUMBERS, STATUS,
        // CUSTOM_MESSAGE and TITLE.
        if (userProfile.hasNumbers()) {
            if (position < 5) {
                return position;
            } else {
                return assignmentsType;
            }
        }

        // Without numbers there is no NUMBERS row, so positions 1 to 3 shift up by one to reach
        // STATUS, CUSTOM_MESSAGE and TITLE. Position 4 is then the first assignment or settings
        // row.
        if (position < 1) {
            return TYPE_USER_INFO;
        } else if (position < 4) {
            return position + 1;
        } else {
            return assignmentsType;
        }
    }

    /**
     * Setting the flag and refreshing the row makes the title's button redraw with the new enabled
     * state. Clicks also check the flag at the time they happen.
     */
    public void setEditShiftEnabled(boolean enabled) {
        isEditShiftEnabled = enabled;
        refreshTitleRow();
    }

    /**
     * Rebinds the title row so its button switches between visible and invisible.
     */
    public void setEditShiftVisible(boolean visible) {
        isEditShiftVisible = visible;
        refreshTitleRow();
    }

    /**
     * Redraws only the title row rather than the whole list.
     */
    private void refreshTitleRow() {
        int lastIndex = getItemCount() - 1;
        // Skips the redraw while the title has not bound yet (-1), or when the recorded position
        // no longer fits in the current item count.
        if (lastTitlePosition >= 0 && lastTitlePosition <= lastIndex) {
            notifyItemChanged(lastTitlePosition);
        }
    }

    private class UserInfoViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView;
        private TextView departmentTextView;
        private TextView titleTextView;
        private ImageView avatarImageView;

        UserInfoViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_my_profile_full_name);
            departmentTextView = (TextView) itemView.findViewById(R.id.tv_my_profile_department);
            titleTextView = (TextView) itemView.findViewById(R.id.tv_my_profile_user_title);
            avatarImageView = (ImageView) itemView.findViewById(R.id.iv_my_profile_avatar);
        }

        /**
         * Fills the single user row from the profile on each bind, and dims it when the user is
         * unavailable.
         */
        void configureUserInfo() {
            // The thumbnail is loaded only when an avatar exists. Without one, the image view is
            // left as it is.
            if (userProfile.getUser().getAvatar() != null) {
                ImageCacheManager.getInstance().loadThumbBitmap(
                        context, userProfile.getUser().getAvatar().getUrl(), avatarImageView,
                        240, 240, 0);
            }
            // The title line is removed from the layout when empty, so no blank line remains.
            if (StringUtil.isNullOrEmpty(userProfile.getUser().getTitle())) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(userProfile.getUser().getTitle());
            }
            nameTextView.setText(userProfile.getUser().getDisplayName());
            departmentTextView.setText(userProfile.getUser().getUserDepartmentName());
            // When unavailable, the name is dimmed more (0.3) than the avatar and department
            // (0.5).
            avatarImageView.setAlpha(userProfile.isUserUnavailable() ? 0.5f : 1f);
            nameTextView.setAlpha(userProfile.isUserUnavailable() ? 0.3f : 1f);
            departmentTextView.setAlpha(userProfile.isUserUnavailable() ? 0.5f : 1f);
        }
    }

    private class MyNumbersViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout titleLayout;
        ImageView arrowImageView;
        TextView firstNumberLabelTextView;
        TextView firstNumberValueTextView;
        TextView secondNumberLabelTextView;
        TextView secondNumberValueTextView;

        MyNumbersViewHolder(View itemView) {
            super(itemView);
            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_my_numbers_title);
            arrowImageView = (ImageView) itemView.findViewById(R.id.iv_my_numbers_action);
            firstNumberLabelTextView = (TextView) itemView.findViewById(R.id.tv_my_numbers_label_ext);
            firstNumberValueTextView = (TextView) itemView.findViewById(R.id.tv_my_numbers_value_ext);
            secondNumberLabelTextView = (TextView) itemView.findViewById(R.id.tv_my_numbers_label_main);
            secondNumberValueTextView = (TextView) itemView.findViewById(R.id.tv_my_numbers_value_main);
        }

        /**
         * The first pair is the extension or preferred number, and the second is the IVR or direct
         * number. Each pair holds the text and its type.
         */
        void configureMyNumbers() {
            final Pair<String, MyUserProfile.UserNumberType> firstNumber = userProfile.getExtOrMainNumber();
            final Pair<String, MyUserProfile.UserNumberType> secondNumber = userProfile.getIvrOrDidNumber();
            // The row can collapse only when both numbers exist. With only one, there is nothing
            // to hide behind the title.
            boolean expandable = !StringUtil.isNullOrEmpty(firstNumber.first) && !StringUtil.isNullOrEmpty(secondNumber.first);
            if (expandable) {
                titleLayout.setVisibility(View.VISIBLE);
                showNumbers(firstNumber, secondNumber, isMyNumbersExpanded);
                // The listener flips the adapter-level flag, so a later rebind shows the same
                // expanded state.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isMyNumbersExpanded = !isMyNumbersExpanded;

                        // Turns the arrow to 180 degrees when expanded and back to 0 when
                        // collapsed.
                        arrowImageView.animate().rotation(isMyNumbersExpanded ? 180 : 0).start();
                        showNumbers(firstNumber, secondNumber, isMyNumbersExpanded);
                    }
                });
            } else {
                // With at most one number there is no title or toggle, and whatever number exists
                // is always shown.
                titleLayout.setVisibility(View.GONE);
                showNumbers(firstNumber, secondNumber, true);
            }
        }

        /**
         * Each label and value is visible only when its number is non-empty and show is true. Text
         * is written only while shown, so hidden views keep their earlier text.
         */
        public void showNumbers(final Pair<String, MyUserProfile.UserNumberType> firstNumber, final Pair<String, MyUserProfile.UserNumberType> secondNumber, boolean show) {
            firstNumberLabelTextView.setVisibility(!StringUtil.isNullOrEmpty(firstNumber.first) && show ? View.VISIBLE : View.GONE);
            firstNumberValueTextView.setVisibility(!StringUtil.isNullOrEmpty(firstNumber.first) && show ? View.VISIBLE : View.GONE);

            secondNumberLabelTextView.setVisibility(!StringUtil.isNullOrEmpty(secondNumber.first) && show ? View.VISIBLE : View.GONE);
            secondNumberValueTextView.setVisibility(!StringUtil.isNullOrEmpty(secondNumber.first) && show ? View.VISIBLE : View.GONE);

            // The extension number is shown as given, while the other three types go through the
            // phone number formatter.
            if (firstNumber.second == MyUserProfile.UserNumberType.EXT_NUMBER && show) {
                firstNumberValueTextView.setText(firstNumber.first);
                firstNumberLabelTextView.setText(itemView.getResources().getString(R.string.my_profile_my_numbers_ext));
            }

            if (firstNumber.second == MyUserProfile.UserNumberType.PREFERRED_NUMBER && show) {
                firstNumberValueTextView.setText(SytetixTextFormatUtil.getFormattedPhoneNumber(StringUtil.getSafeString(firstNumber.first)));
                firstNumberLabelTextView.setText(itemView.getResources().getString(R.string.my_profile_my_numbers_preferred));
            }

            // The second number's label depends on its type: the main label for IVR and the direct
            // label for DID.
            if (secondNumber.second == MyUserProfile.UserNumberType.IVR_NUMBER && show) {
                secondNumberValueTextView.setText(SytetixTextFormatUtil.getFormattedPhoneNumber(StringUtil.getSafeString(secondNumber.first)));
                secondNumberLabelTextView.setText(itemView.getResources().getString(R.string.my_profile_my_numbers_main));
            }

            if (secondNumber.second == MyUserProfile.UserNumberType.DID_NUMBER && show) {
                secondNumberValueTextView.setText(SytetixTextFormatUtil.getFormattedPhoneNumber(StringUtil.getSafeString(secondNumber.first)));
                secondNumberLabelTextView.setText(itemView.getResources().getString(R.string.my_profile_my_numbers_direct));
            }
        }
    }

    private class StatusViewHolder extends RecyclerView.ViewHolder {

        TextView statusTextView;

        StatusViewHolder(View itemView) {
            super(itemView);
            statusTextView = (TextView) itemView.findViewById(R.id.tv_status_value);
        }

        /**
         * Colours the text for the three known presence values. Any other value keeps whatever
         * colour the view already had.
         */
        void configureStatus(String status) {
            switch (StringUtil.getSafeString(status)) {
                case "available":
                    statusTextView.setTextColor(statusTextView.getResources().getColor(R.color.my_profile_available));
                    break;
                case "busy":
                    statusTextView.setTextColor(statusTextView.getResources().getColor(R.color.my_profile_busy));
                    break;
                case "offline":
                    statusTextView.setTextColor(statusTextView.getResources().getColor(R.color.gray_light));
                    break;
            }

            if (!StringUtil.isNullOrEmpty(status)) {
                // Capitalises only the first letter for display, so "busy" shows as "Busy". An
                // empty or null status leaves the text unchanged.
                statusTextView.setText(status.substring(0, 1).toUpperCase() + status.substring(1));
                // Offline presence is shown with the "unavailable" string instead of the
                // capitalised value.
                if (status.equals("offline")) {
                    statusTextView.setText(itemView.getResources().getString(R.string.my_profile_presence_unavailable));
                }
            }

            // The listener is set again on every bind. Tapping anywhere on the row asks the
            // listener to change the status.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profileListener != null) {
                        profileListener.statusButtonClicked();
                    }
                }
            });
        }
    }

    private class CustomMessageViewHolder extends RecyclerView.ViewHolder {

        FontEditText messageEditText;
        ImageView editClearButton;

        /**
         * When true, the button shows a close icon and clears the text. When false, it shows a
         * pencil icon and starts editing.
         */
        boolean clearState;

        CustomMessageViewHolder(View itemView) {
            super(itemView);
            messageEditText = (FontEditText) itemView.findViewById(R.id.et_custom_message);
            AbstractSytetixApplication.getInstance().makeHipaaCompliant(messageEditText);
            editClearButton = (ImageView) itemView.findViewById(R.id.iv_custom_message_clear);
            editClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing empties the field and keeps focus. Editing, handled below, focuses
                    // the field and opens the keyboard.
                    if (clearState) {
                        messageEditText.setText("");
                    } else {
                        // Setting the text empty and then appending it back puts the cursor after
                        // the existing message. Each of these two changes reaches
                        // afterTextChanged, so the listener gets "" and then the full text.
                        String currentText = messageEditText.getText().toString();
                        messageEditText.setText("");
                        messageEditText.append(currentText);
                        messageEditText.requestFocus();

                        KeyboardUtil.showSoftInput(messageEditText);
                    }
                }
            });

            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Ignored
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Ignored
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reports every text change, including those made by bind and by the pencil
                    // button, not just typed input.
                    profileListener.customMessageUpdated(s.toString());
                }
            });

            messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If the user is not available for now, it's useless to do anything
                    if (userProfile.isUserUnavailable()) {
                        return;
                    }

                    // Nothing below runs for an unavailable user, matching the disabled field set
                    // in configureCustomMessage.
                    if (profileListener != null) {
                        profileListener.customMessageFocusChanged(messageEditText);
                    }
                    // Gaining focus switches the button to clear. Losing focus switches it back to
                    // edit, hides the keyboard and sends the final message to the listener.
                    if (hasFocus) {
                        setClearOrEditState(true);
                    } else {
                        setClearOrEditState(false);
                        KeyboardUtil.hideSoftInput(messageEditText);
                        if (profileListener != null) {
                            profileListener.customMessageSet(messageEditText.getText().toString());
                        }
                    }
                }
            });

            messageEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setClearOrEditState(true);
                }
            });

            messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key sends the message and ends editing the same way losing focus
                    // does. Returning true stops any further handling of that action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (profileListener != null) {
                            profileListener.customMessageSet(messageEditText.getText().toString());
                        }
                        KeyboardUtil.hideSoftInput(messageEditText);
                        messageEditText.clearFocus();
                        setClearOrEditState(false);
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Keeps the flag and the icon in step, so a click on the button always does what its icon
         * shows.
         */
        void setClearOrEditState(boolean isClear) {
            clearState = isClear;
            editClearButton.setImageResource(isClear ? R.drawable.ic_close_grey : R.drawable
                    .ic_pencil_grey);
        }

        void configureCustomMessage() {
            // If the user is not available, he cannot set a custom message
            if (userProfile.isUserUnavailable()) {
                // Forcing edit state here means the button never shows clear for an unavailable
                // user, even if it was in clear state before.
                clearState = false;
                messageEditText.setEnabled(false);
                messageEditText.clearFocus();
                editClearButton.setClickable(false);
            } else {
                messageEditText.setEnabled(true);
                editClearButton.setClickable(true);
            }

            // Reapplies the icon for the current state on every bind, because the holder may have
            // been redrawn since the state was set.
            setClearOrEditState(clearState);
            // Loads the stored status message into the field. The text watcher then reports it
            // through customMessageUpdated.
            messageEditText.setText(userProfile.getUser().getStatus());
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView, buttonTextView;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.tv_assignments_title);
            buttonTextView = (TextView) itemView.findViewById(R.id.tv_assignments_button);
            buttonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is checked at click time, so a tap has no effect while editing
                    // shifts is disabled, even if the view has not been redrawn yet.
                    if (profileListener != null && isEditShiftEnabled) {
                        profileListener.editShiftClicked();
                    }
                }
            });
        }

        void updateTitle() {
            // Records where the title currently sits, so refreshTitleRow can redraw it after the
            // edit-shift flags change.
            lastTitlePosition = getAdapterPosition();
            // For an unavailable user the rows below are settings, so the heading is the settings
            // title rather than assignments.
            titleTextView.setText(itemView.getResources().getText(
                    userProfile.isUserUnavailable() ? R.string.action_settings : R.string.my_profile_assignments));

            buttonTextView.setEnabled(isEditShiftEnabled);
            // The button is hidden with INVISIBLE rather than GONE, so it still takes its space in
            // the layout. An unavailable user never sees it, whatever isEditShiftVisible says.
            if (userProfile.isUserUnavailable()) {
                buttonTextView.setVisibility(View.INVISIBLE);
            } else {
                buttonTextView.setVisibility(isEditShiftVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private class SettingsViewHolder extends RecyclerView.ViewHolder {

        private TextView labelTextView;
        private TextView infoTextView;
        private ImageView actionIconImageView;
        private SwitchCompat onOffSwitch;

        SettingsViewHolder(View itemView) {
            super(itemView);

            labelTextView = (TextView) itemView.findViewById(R.id.tv_setting_label);
            infoTextView = (TextView) itemView.findViewById(R.id.tv_setting_info);

            onOffSwitch = (SwitchCompat) itemView.findViewById(R.id.sw_action_icon);
            actionIconImageView = (ImageView) itemView.findViewById(R.id.iv_action_icon);
        }

        /**
         * Shows the label, the info text and the switch, and hides the action icon. A change of
         * the switch is reported to the settings listener.
         */
        void configureSettingCalls() {
            labelTextView.setText(itemView.getResources().getString(R.string.my_profile_settings_calls));
            infoTextView.setText(itemView.getResources().getString(R.string.my_profile_settings_calls_info));
            infoTextView.setVisibility(View.VISIBLE);

            actionIconImageView.setVisibility(View.GONE);
            onOffSwitch.setVisibility(View.VISIBLE);
            // The checked state is applied before this binding's listener is attached, so setting
            // it here does not go through the new listener.
            onOffSwitch.setChecked(userProfile.getUserCallableSetting());
            onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                    if (settingsListener != null) {
                        settingsListener.callSettingUpdated(isChecked);
                    }
                }
            });

            // The switch is shown for everyone but only works when the profile has a preferred
            // number.
            if (userProfile.hasPreferredNumber()) {
                onOffSwitch.setEnabled(true);
            } else {
                onOffSwitch.setEnabled(false);
            }
        }

        /**
         * Like the calls row, but without info text and with the alarm setting on the switch.
         */
        void configureSettingAlarms() {
            labelTextView.setText(itemView.getResources().getString(R.string.my_profile_settings_alarms));
            infoTextView.setVisibility(View.GONE);

            actionIconImageView.setVisibility(View.GONE);
            onOffSwitch.setVisibility(View.VISIBLE);
            onOffSwitch.setChecked(userProfile.getUserAlarmSetting());
            onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                    if (settingsListener != null) {
                        settingsListener.alarmSettingUpdated(isChecked);
                    }
                }
            });
        }

        /**
         * Unlike the other two settings rows, this one has no switch. It shows the current message
         * setting as info text with an action icon, and the whole row is clickable.
         */
        void configureSettingMessages() {
            labelTextView.setText(itemView.getResources().getString(R.string.my_profile_settings_messages));

            infoTextView.setText(userProfile.getMessageSettingText());
            infoTextView.setVisibility(View.VISIBLE);

            onOffSwitch.setVisibility(View.GONE);
            actionIconImageView.setVisibility(View.VISIBLE);

            // The row only reports the tap. Changing the setting is left to the listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settingsListener != null) {
                        settingsListener.messageSettingChangeClicked();
                    }
                }
            });
        }
    }

    /**
     * Callbacks for the header rows. Every use except the text watcher checks the listener for
     * null first.
     */
    public interface ProfileEvents {
        void statusButtonClicked();
        // Custom message listeners
        void customMessageFocusChanged(EditText customMessageEditText);
        void customMessageUpdated(String message);
        void customMessageSet(String message);
        // Edit shift listener
        void editShiftClicked();
    }

    /**
     * Callbacks for the three settings rows. Switch rows pass the new checked value, and the
     * message row only reports a tap.
     */
    public interface SettingsEvents {
        void callSettingUpdated(boolean isChecked);
        void alarmSettingUpdated(boolean isChecked);
        void messageSettingChangeClicked();
    }
}
