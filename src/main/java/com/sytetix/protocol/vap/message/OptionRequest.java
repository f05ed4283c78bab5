/*
 * Builds an "option_req" message asking for the options of one category, optionally narrowed by a
 * Qualifier. Constructors go through reset overloads that generate a key and use now(). All of
 * them end in the four-argument reset, which sets type, key, time, category and qualifiers.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Qualifier;

import java.util.Date;

/**
 * Requests the options of a category; the optional qualifier constrains the resulting option tree.
 */

public class OptionRequest extends VapMessage {

    /**
     * Category names a caller can pass as option_category; nothing here restricts the category to
     * them.
     */
    public static final String HOSPITAL_CATEGORY = "hospital";
    public static final String PROFESSION_CATEGORY = "profession";
    public static final String SPECIALIZATION_CATEGORY = "specialization";
    private String option_category;

    private Qualifier qualifiers;

    public OptionRequest(String option_category, Qualifier qualifiers) {
        reset(option_category, qualifiers);
    }

    public OptionRequest(String option_category) {
        reset(option_category);
    }


    public VapMessage reset(String msgKey, Date sent, String option_category, Qualifier qualifiers) {
        super.reset("option_req", msgKey, sent);
        this.option_category = option_category;
        this.qualifiers = qualifiers;
        return this;
    }


    public VapMessage reset(String option_category, Qualifier qualifiers) {
        return reset(generateKey(), now(), option_category, qualifiers);
    }


    /**
     * Overrides VapMessage.reset(String), which LoginRequest calls with a message type; here the
     * string is the category instead, the type stays "option_req" and qualifiers become null.
     */
    @Override
    public VapMessage reset(String option_category) {
        return reset(generateKey(), now(), option_category, null);
    }


    @Override
    public VapMessage reset() {
        return reset(null, null, null, null);
    }

    public void setQualifier(String key, String value) {
        // Replaces any existing Qualifier with one that holds just this key and value.
        qualifiers = new Qualifier(key, value);
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  option_category: ");
        sb.append(option_category);
        sb.append("\n");
        sb.append("  qualifiers: ");
        sb.append(qualifiers);
    }

    public String getOptionCategory() {
        return option_category;
    }

    public Qualifier getQualifiers() {
        return qualifiers;
    }
}
