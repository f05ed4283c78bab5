/*
 * Carries a list of EhrPatientLink entries, stored and returned as given. toString prints the list
 * under the label interapp.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.List;

public class EhrInterApp extends VapDataType {
    private List<EhrPatientLink> patient;

    public List<EhrPatientLink> getInterapp() {
        return patient;
    }

    public void setInterapp(List<EhrPatientLink> patient) {
        this.patient = patient;
    }

    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(" interapp: ");
        sb.append(patient);
    }
}
