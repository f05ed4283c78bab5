/*
 * Fragment that only inflates the sign-on wizard's bottom layout, passing false so the container's
 * owner attaches the view itself.
 */
package com.sytetix.android.ui.selfselection;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytetix.android.R;

public class BottomSignOnWizardFragment extends Fragment {
  private Button activeButton;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_signon_wizard_bottom, container, false);
  }

}
