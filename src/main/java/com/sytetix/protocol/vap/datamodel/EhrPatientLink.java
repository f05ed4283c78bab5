/*
 * Holds one EHR link behind getters only and adds id, label and link to the toString text that
 * VapDataType builds.
 */
package com.sytetix.protocol.vap.datamodel;

/**
 * One EHR inter-app link: a label and the URL it opens.
 */
public class EhrPatientLink extends VapDataType {
    /**
     * Boxed, so a link without an id keeps null here instead of 0.
     */
    private Integer id;
    private String label;
    private String link;

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(" id: ").append(id);
        sb.append(", label: ").append(label);
        sb.append(", link: ").append(link);
    }
}
