/*
 * Dimmed, frameless dialog that shows an assignment-limit title, message and unit, room and team
 * counts. The caller must call populateUIForLimitInfo before the view is created, because
 * onCreateView reads those fields only once. If the title is null or empty, only the OK button is
 * wired, and the layout's own texts and visibility stay as they are. On dismiss, the host activity
 * is told if it implements DialogInterface.OnDismissListener.
 */
package com.sytetix.android.ui.selfselection;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.protocol.util.StringUtil;

import java.util.logging.Logger;

public class AssignmentLimitDialogFragment extends DialogFragment {

  private static Logger log = Logger.getLogger(AssignmentLimitDialogFragment.class.getName());
  TextView titleText, messageText, unitsText, roomsText, teamsText;
  TextView okButton;
  String infoTitle, infoMessage, infoUnits, infoRooms, infoTeams;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A theme of 0 makes the framework pick a theme that fits the no-frame style.
    setStyle(DialogFragment.STYLE_NO_FRAME, 0);
  }

  public void onStart() {
    super.onStart();

    final Window window = getDialog().getWindow();
    final WindowManager.LayoutParams layoutParams = window.getAttributes();
    // The 0.8 dim amount only takes effect because FLAG_DIM_BEHIND is also set.
    layoutParams.dimAmount = 0.8f;
    layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    window.setAttributes(layoutParams);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.dialog_fragment_assignments_limit, container);
    okButton = (TextView) v.findViewById(R.id.ok_button_id);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss();
      }
    });

    // The title decides the whole branch: message and counts are shown only when a title is
    // present.
    if (!StringUtil.isNullOrEmpty(infoTitle)) {
      titleText = (TextView) v.findViewById(R.id.assignment_limits_title);
      titleText.setText(infoTitle);
      messageText = (TextView) v.findViewById(R.id.limit_details_message);
      messageText.setText(infoMessage);

      unitsText = (TextView) v.findViewById(R.id.units_count);
      unitsText.setText(infoUnits);
      // The count views are made visible only on this path.
      unitsText.setVisibility(View.VISIBLE);
      roomsText = (TextView) v.findViewById(R.id.rooms_count);
      roomsText.setText(infoRooms);
      roomsText.setVisibility(View.VISIBLE);
      teamsText = (TextView) v.findViewById(R.id.teams_count);
      teamsText.setText(infoTeams);
      teamsText.setVisibility(View.VISIBLE);
      okButton.setText(getString(R.string.Ok));
    }
    return v;
  }

  /**
   * Stores the texts for onCreateView, so it must run before the dialog is shown; the dialog can
   * also be cancelled with back or an outside tap.
   */
  public void populateUIForLimitInfo(String title, String msg, String units, String rooms, String teams) {
    this.infoTitle = title;
    this.infoMessage = msg;
    this.infoUnits = units;
    this.infoRooms = rooms;
    this.infoTeams = teams;
    setCancelable(true);
  }

  /**
   * The host activity is notified after the fragment's own dismiss handling has run.
   */
  public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    final Activity activity = getActivity();
    if (activity instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
    }
  }
}
