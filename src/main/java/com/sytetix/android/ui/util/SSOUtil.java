/*
 * True when the SSO configuration names a use mode other than "never" and lists at least one
 * provider; sso itself must not be null.
 */
package com.sytetix.android.ui.util;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.SSOConfiguration;

public class SSOUtil {
    public static Boolean haveValidSsoOption(SSOConfiguration sso) {
        return !StringUtil.isNullOrEmpty(sso.getUse()) && !sso.getUse().equals("never") && !CollectionUtil.isNullOrEmpty(sso.getProviders());
    }
}
