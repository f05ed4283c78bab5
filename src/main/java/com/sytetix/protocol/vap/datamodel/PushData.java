package com.sytetix.protocol.vap.datamodel;

/**
 * Push data object.
 */
public class PushData extends VapDataType
{
    /**
     * Every constructor stores this as push_backend, and there is no setter, so every instance
     * carries it.
     */
    public static final String NOTIFICATION_TYPE = "gcm";

    // Environments
    private static final String ENVIRONMENT_TYPE_PRODUCTION = "prod";
    private static final String ENVIRONMENT_TYPE_DEVELOPMENT = "dev";

    // push_backend is currently always gcm
    private String push_backend; // gcm, string (per notification type)
    private String push_token; // push token, string
    private String env_name; // Environment type (production or development), string
    private String app_name; // Application name, string
    private String partial_crypto_key; // Partial crypto key, string

    /**
     * Construct a PushData object with the push token and whether it is a development or production environment.
     *
     * @param push_token
     * @param isDevelopment
     * @param app_name
     * @param partial_crypto_key
     */
    public PushData(String push_token, boolean isDevelopment, String app_name, String partial_crypto_key)
    {
        this.push_token = push_token;
        this.push_backend = NOTIFICATION_TYPE;
        // Any instance that is not development gets "prod". setEnvName can later store any string.
        this.env_name = isDevelopment ? ENVIRONMENT_TYPE_DEVELOPMENT : ENVIRONMENT_TYPE_PRODUCTION;
        this.app_name = app_name;
        this.partial_crypto_key = partial_crypto_key;
    }

    /**
     * Shorthand for a production environment.
     */
    public PushData(String push_token, String app_name, String partial_crypto_key)
    {
        this(push_token, false, app_name, partial_crypto_key);
    }

    public String getPushToken()
    {
        return push_token;
    }

    public void setPushToken(String push_token)
    {
        this.push_token = push_token;
    }

    public String getPushBackend()
    {
        return push_backend;
    }


    public String getEnvName()
    {
        return env_name;
    }

    public void setEnvName(String env_name)
    {
        this.env_name = env_name;
    }

    public String getPartialCryptoKey()
    {
        return partial_crypto_key;
    }

    public void setPartialCryptoKey(String partial_crypto_key)
    {
        this.partial_crypto_key = partial_crypto_key;
    }

    /**
     * Adds each push field on its own line after the superclass fields.
     */
    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append("  push_backend: ");
        str.append(push_backend);
        str.append("\n");
        str.append("  push_token: ");
        str.append(push_token);
        str.append("\n");
        str.append("  env_name: ");
        str.append(env_name);
        str.append("\n");
        str.append("  app_name: ");
        str.append(app_name);
        str.append("\n");
        str.append("  partial_crypto_key: ");
        str.append(partial_crypto_key);
        str.append("\n");
    }
}
