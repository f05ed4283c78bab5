/*
 * Holds the phone number and display name for a call, plus a list of the types allowed to display
 * the number, and writes them into the shared VapDataType text dump. The copy constructor passes
 * the same list object along, so a copy and its source share can_display_number until either
 * setter replaces it.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.List;

public class PbxCallInfo extends VapDataType
{
    String phone_num;
    String display_name;
    List<String> can_display_number;
    
    public PbxCallInfo(String phoneNum, String displayName, List<String> typesThatCanDisplayNumber)
    {
        this.phone_num = phoneNum;
        this.display_name = displayName;
        this.can_display_number = typesThatCanDisplayNumber;
    }

    public PbxCallInfo(PbxCallInfo info) {
        this(info.phone_num,info.display_name,info.can_display_number);
    }

    public void setPhoneNum(String phoneNum)
    {
        this.phone_num = phoneNum;
    }

    public String getPhoneNum()
    {
        return phone_num;
    }

    public List<String> typesThatCanDisplayNumber()
    {
        return can_display_number;
    }

    public String getDisplayName()
    {
        return display_name;
    }

    public void setDisplayName(String displayName)
    {
        this.display_name = displayName;
    }

    public void setTypesThatCanDisplayNumber(List<String> typesThatCanDisplayNumber)
    {
        this.can_display_number = typesThatCanDisplayNumber;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb)
    {
        super.appendFieldsToString(sb);
        // phone_num is always written, even as "null"; the other two fields appear only when set.
        sb.append(" phone_num: ");
        sb.append(phone_num);
        sb.append("\n");
        if (display_name != null)
        {
            sb.append(" display_name: ");
            sb.append(display_name);
            sb.append("\n");
        }
        if (can_display_number != null)
        {
            sb.append(" can_display_number: ");
            sb.append(can_display_number);
            sb.append("\n");
        }

    }//end appendFieldsToString
    
}
