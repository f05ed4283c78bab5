/*
 * Describes a call by number or by profile username, plus a uuid with caller ID number and name
 * when given. parseUri fills these from the query after the inherited username and domain.
 * createUri builds the matching call URI, taking its scheme, authority and path from app string
 * resources rather than constants.
 */
package com.sytetix.android.ui.interapp.actions;

import android.content.Context;
import android.net.Uri;

import com.sytetix.android.R;
import com.sytetix.protocol.util.StringUtil;

public class VoiceActionInfo extends ProfileActionInfo {

    private static final String VOICE_NUMBER_PARAM = "number";
    public static final String UUID = "uuid";
    public static final String CALLER_ID_NUMBER = "callerIdNumber";
    public static final String CALLER_ID_NAME = "callerIdName";

    private String name;
    private String number;
    private String uuid;

    @Override
    public Action getAction() {
        return Action.VOICE;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        // This first read is always replaced by the branch below.
        this.number = uri.getQueryParameter(VOICE_NUMBER_PARAM);
        this.uuid = uri.getQueryParameter(UUID);
        // A non-empty uuid switches the number to callerIdNumber, e.g.
        // ?number=1&uuid=u&callerIdNumber=2 gives number 2; otherwise number comes from the number
        // parameter and name stays null.
        if (!StringUtil.isNullOrEmpty(uuid)) {
            this.number = uri.getQueryParameter(CALLER_ID_NUMBER);
            this.name = uri.getQueryParameter(CALLER_ID_NAME);
        } else {
            this.number = uri.getQueryParameter(VOICE_NUMBER_PARAM);
        }
    }

    public static Uri createUri(Context context, String number) {
        String scheme = context.getResources().getString(R.string.sytetix_scheme);
        String authority = context.getResources().getString(R.string.sytetix_scheme_authority);
        String action = context.getResources().getString(R.string.sytetix_scheme_call_action);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        builder.appendPath(action);
        // The builder encodes the number, so a value like +1 555 is escaped in the query.
        builder.appendQueryParameter(VOICE_NUMBER_PARAM, number);

        return builder.build();
    }
}
