/*
 * Builds the client's "login_req" message, carrying credentials, domain, client type, phone number
 * and device, app and push data. The deprecated constructors chain down to the thirteen-argument
 * one, which sets key and send time. The newer public ones chain into a private constructor that
 * calls the one-argument VapMessage reset. Both paths call setClientType, which throws for
 * anything outside four accepted client types, so such a request is never built. A boolean flag on
 * some constructors decides whether the credential string is a password or a session token, and
 * exactly one of the two fields then holds it.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.PushData;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.Date;

public class LoginRequest extends VapMessage {

    private SytetixCaseInsensitiveString username;
    /**
     * The flag-taking constructors set at most one of password and session_token; setSessionToken
     * can still add a token afterwards.
     */
    private String password;
    private String domain;
    private String client_type;
    private String phone_number;
    private DeviceInfo device_info;
    private AppInfo app_info;
    private PushData push_data;
    private String session_token;

    /**
     * cluster_name, use_class_type and use_verified are ignored.
     */
    @Deprecated
    public LoginRequest(String msgKey, Date sent, SytetixCaseInsensitiveString username, String password,
            String cluster_name, // DEPRECATED
            String domain, String client_type, Boolean use_class_type, Boolean use_verified, String phone_number,
            DeviceInfo device_info, AppInfo app_info, PushData push_data) {
        super.reset("login_req", msgKey, sent);
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.phone_number = phone_number;
        this.device_info = device_info;
        this.app_info = app_info;
        this.push_data = push_data;
        // Runs last; an unsupported client_type throws RuntimeException and a null one throws
        // NullPointerException from the equals call, so construction fails either way.
        setClientType(client_type);
    }

    @Deprecated
    public LoginRequest(String msgKey, Date sent, SytetixCaseInsensitiveString username, String password,
            String cluster_name, // DEPRECATED
            String domain, String client_type, Boolean use_class_type, DeviceInfo device_info, AppInfo app_info,
            PushData push_data) {
        // Fills use_verified with false and phone_number with null.
        this(msgKey, sent, username, password, cluster_name, domain, client_type, use_class_type, false, null,
                device_info, app_info, push_data);
    }

    @Deprecated
    public LoginRequest(String msgKey, Date sent, SytetixCaseInsensitiveString username, String password,
            String cluster_name, // DEPRECATED
            String domain, String client_type, DeviceInfo device_info, AppInfo app_info) {
        // Fills use_class_type with false and push_data with null, reaching the constructor above.
        this(msgKey, sent, username, password, cluster_name, domain, client_type, false, device_info, app_info, null);
    }

    @Deprecated
    public LoginRequest(SytetixCaseInsensitiveString username, String password, String cluster_name, // DEPRECATED
            String domain, String client_type, Boolean use_class_type, Boolean use_verified, String phone_number,
            DeviceInfo device_info, AppInfo app_info, PushData push_data) {
        // Generates a key and stamps the current time from System.currentTimeMillis.
        this(generateKey(), new Date(System.currentTimeMillis()), username, password, cluster_name, domain,
                client_type, use_class_type, use_verified, phone_number, device_info, app_info, push_data);
    }

    @Deprecated
    public LoginRequest(SytetixCaseInsensitiveString username, String password, String cluster_name, // DEPRECATED
            String domain, String client_type, Boolean use_class_type, Boolean use_verified, String phone_number,
            DeviceInfo device_info, AppInfo app_info) {
        // Same as above, but with push_data null.
        this(generateKey(), new Date(System.currentTimeMillis()), username, password, cluster_name, domain,
                client_type, use_class_type, use_verified, phone_number, device_info, app_info, null);
    }

    @Deprecated
    public LoginRequest(SytetixCaseInsensitiveString username, String password, String cluster_name, // DEPRECATED
            String domain, String client_type, DeviceInfo device_info, AppInfo app_info) {
        // Uses use_class_type false and use_verified true, both ignored, with a null phone number
        // and null push data.
        this(username, password, cluster_name, domain, client_type, false, true, null, device_info, app_info, null);
    }

    @Deprecated
    public LoginRequest(SytetixCaseInsensitiveString username, String password, String cluster_name, // DEPRECATED
            String domain, String client_type, DeviceInfo device_info, AppInfo app_info, PushData push_data) {
        this(username, password, cluster_name, domain, client_type, false, true, null, device_info, app_info,
                push_data);
    }

    @Deprecated
    public LoginRequest(boolean useSessionToken, SytetixCaseInsensitiveString username, String password_or_token,
            String cluster_name, // DEPRECATED
            String domain, String client_type, DeviceInfo device_info, AppInfo app_info) {
        // For a token login, passes null as the password so the chained constructor stores none,
        // then stores the token once the chain returns; useSessionToken true with "abc" gives
        // password null and session_token "abc".
        this(username, useSessionToken ? null : password_or_token, cluster_name, domain, client_type, false, true,
                null, device_info, app_info, null);
        session_token = useSessionToken ? password_or_token : null;
    }

    /* New public constructors: use these! */

    private LoginRequest(boolean useSessionToken, SytetixCaseInsensitiveString username, String password_or_token,
            String domain, String client_type, DeviceInfo device_info, AppInfo app_info, PushData push_data,
            String phone_number) {
        // Uses the one-argument VapMessage reset, so unlike the deprecated path no key or send
        // time is passed here.
        super.reset("login_req");
        this.username = username;
        // Splits password_or_token: false keeps it as the password and leaves session_token null,
        // true does the reverse.
        this.password = useSessionToken ? null : password_or_token;
        this.domain = domain;
        this.phone_number = phone_number;
        this.device_info = device_info;
        this.app_info = app_info;
        this.push_data = push_data;
        // Throws for an unsupported or null client type before session_token is set.
        setClientType(client_type);
        this.session_token = useSessionToken ? password_or_token : null;
    }

    public LoginRequest(SytetixCaseInsensitiveString username, String password, String domain, String client_type,
            DeviceInfo device_info, AppInfo app_info, PushData push_data) {
        // Password login with no phone number.
        this(false, username, password, domain, client_type, device_info, app_info, push_data, null);
    }

    public LoginRequest(SytetixCaseInsensitiveString username, String password, String domain, String client_type,
            DeviceInfo device_info, AppInfo app_info) {
        // Same, with push_data null.
        this(username, password, domain, client_type, device_info, app_info, null);
    }

    public LoginRequest(boolean useSessionToken, SytetixCaseInsensitiveString username, String password_or_token,
            String domain, String client_type,
            DeviceInfo device_info, AppInfo app_info, PushData push_data) {
        // Chooses password or token by the flag, with no phone number.
        this(useSessionToken, username, password_or_token, domain, client_type, device_info, app_info, push_data, null);
    }

    public LoginRequest(boolean useSessionToken, SytetixCaseInsensitiveString username, String password_or_token,
            String domain, String client_type, DeviceInfo device_info, AppInfo app_info) {
        // As above, with push_data also null.
        this(useSessionToken, username, password_or_token, domain, client_type, device_info, app_info, null, null);
    }


    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  username: ");
        // A null username prints as empty, while a null domain, client_type, phone_number or any
        // of the three info objects prints as "null".
        sb.append(username != null ? username.toString() : "");
        sb.append("\n");
        sb.append("  password: ");
        // Password and session token go through redactIfNotNull instead of being appended as they
        // are.
        sb.append(redactIfNotNull(password));
        sb.append("\n");
        sb.append("  session_token: ");
        sb.append(redactIfNotNull(session_token));
        sb.append("\n");
        sb.append("  domain: ");
        sb.append(domain);
        sb.append("\n");
        sb.append("  client_type: ");
        sb.append(client_type);
        sb.append("\n");
        sb.append("  phone_number: ");
        sb.append(phone_number);
        sb.append("\n");
        // The labels device_info_type and remote_push_type differ from the field names device_info
        // and push_data.
        sb.append("  device_info_type: { ");
        sb.append(device_info);
        sb.append("  }");
        sb.append("\n");
        sb.append("  remote_push_type: { ");
        sb.append(push_data);
        sb.append("  }");
        sb.append("\n");
        sb.append("  app_info: { ");
        sb.append(app_info);
        sb.append("  }");
        sb.append("\n");
    }


    public SytetixCaseInsensitiveString getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getClientType() {
        return client_type;
    }


    private void setClientType(String client_type) {
        // Accepts exactly the four listed strings, compared case-sensitively with equals, so
        // "Seahawk" throws.
        if (client_type.equals("sytetix_one") || client_type.equals("sytetix_messenger")
                || client_type.equals("seahawk") || client_type.equals("sytetix_me")) {
            this.client_type = client_type;
        } else {
            // Unchecked, so the constructors need no throws clause and the failure propagates to
            // whoever builds the request.
            throw new RuntimeException("Unsupported client type: " + client_type);
        }
    }

    public DeviceInfo getDeviceInfoType() {
        return device_info;
    }

    public void setDeviceInfoType(DeviceInfo device_info) {
        this.device_info = device_info;
    }

    public AppInfo getAppInfo() {
        return app_info;
    }

    public void setAppInfo(AppInfo app_info) {
        this.app_info = app_info;
    }

    /**
     * Leaves password untouched, so after this call a request can carry both a password and a
     * token.
     */
    public void setSessionToken(String session_token) {
        this.session_token = session_token;
    }

    public String getSessionToken() {
        return session_token;
    }

    public PushData getPushData() {
        return push_data;
    }

    public void setPushData(PushData push_data) {
        this.push_data = push_data;
    }
}
