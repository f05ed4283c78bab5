/*
 * Displays one image: the URL comes from the string extra and is loaded into the detail image view
 * at the screen-size limits by the shared image cache. The done button navigates up, and no
 * trigger leads to another activity, so getNextActivity returns null.
 */
package com.sytetix.android.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.UiUtil;
import com.sytetix.android.util.ImageCacheManager;

public class ImageDetailActivity extends AbstractSytetixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        String url=super.getExtraStringData();

        ImageCacheManager.getInstance().loadLargeBitmap(getApplicationContext(), url,
                (ImageView) super.findViewById(R.id.image_detail), UiUtil.SCREEN_WIDTH_SIZE,UiUtil.SCREEN_HEIGHT_SIZE, 0);
    }

    public void onDoneButtonClicked(View view) {
        super.navigateUp();
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        return null;
    }
}
