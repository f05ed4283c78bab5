/*
 * Extends a directory entry with the data needed to place a call to it: a uuid, a virtual
 * extension, a virtual DID, a preferred number and a callBy mode. getCallByNumber uses callBy to
 * choose one of the entry's numbers, and getCallByType gives that choice a text label. The
 * constructors chain through a few base forms. Those built from a Contact or a DirectoryNode
 * switch to calling by phone when there is no extension, and the phone-number constructor always
 * does.
 */
package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.sip.SIPCallId;

public class VoiceCallUser extends DirectoryNode
{

    /**
     * Each constant picks which number getCallByNumber returns and which label getCallByType
     * gives, so a new constant needs a case in both switches.
     */
    public enum CallByField
                        {CALL_BY_EXTENSION,
                        CALL_BY_VIRTUAL_EXTENSION,
                        CALL_BY_DID,
                        CALL_BY_VIRTUAL_DID,
                        CALL_BY_PHONE,
                        CALL_BY_PREFERRED}

    private String uuid;
    private String virtualExtension;
    private String virtualDid;
    /**
     * Starts as extension routing; the Contact, DirectoryNode and phone-number constructors can
     * change it to CALL_BY_PHONE after delegating.
     */
    private CallByField callBy = CallByField.CALL_BY_EXTENSION;
    private String preferredNum;
    private String callDisplayName;
    private String pauseActions;
    private SIPCallId attendedTransferSipCallId;

    /**
     * Base constructor that the DirectoryNode-based forms chain to; it sets the four routing
     * strings but leaves callBy at its extension default.
     */
    public VoiceCallUser(final DirectoryNode user, final String uuid, final String virtualExtension,
            final String virtualDid, final String preferredNum)
    {
        super(user);
        this.uuid = uuid;
        this.virtualExtension = virtualExtension;
        this.virtualDid = virtualDid;
        this.preferredNum = preferredNum;
    }

    /**
     * @param user the User entry that we want to create the Directory entry for
     * @param attachment attachment of the user
     * @param uuid identifier of the user
     * @param virtualExtension virtual extension of the user
     * @param virtualDid virtual DID number of the user
     */
    public VoiceCallUser(final User user, final Attachment attachment, final String uuid,
            final String virtualExtension, final String virtualDid)
    {
        super(user, attachment);
        this.uuid = uuid;
        this.virtualExtension = virtualExtension;
        this.virtualDid = virtualDid;
    }

    /**
     * @param user The user we're talking about
     * @param directoryName The name as it is listed in the directory
     * @param uuid identifier of the user
     * @param virtualExtension virtual extension of the user
     * @param virtualDid virtual DID number of the user
     */
    public VoiceCallUser(final User user, final String directoryName, final String uuid,
            String virtualExtension, String virtualDid)
    {
        super(user, directoryName);
        this.uuid = uuid;
        this.virtualExtension = virtualExtension;
        this.virtualDid = virtualDid;
    }

    public VoiceCallUser(final User user, final Attachment attachment, final String uuid)
    {
        this(user, attachment, uuid, null, null);
    }

    public VoiceCallUser(final User user, final String directoryName, final String uuid)
    {
        this(user, directoryName, uuid, null, null);
    }

    /**
     * Takes the directory data from directoryNode and the routing data from voiceCallUser. callBy
     * and callDisplayName are copied after delegation because the five-argument constructor does
     * not take them. pauseActions and attendedTransferSipCallId are not carried over.
     */
    public VoiceCallUser(final VoiceCallUser voiceCallUser, final DirectoryNode directoryNode)
    {
        this(directoryNode, voiceCallUser.getUuid(), voiceCallUser.getVirtualExtension(), voiceCallUser.getVirtualDid(), voiceCallUser.getPreferredNum());
        callBy = voiceCallUser.callBy;
        callDisplayName = voiceCallUser.callDisplayName;
    }


    public VoiceCallUser(final DirectoryNode directoryNode, final String uuid)
    {
        this(directoryNode, uuid, null, null, null);
    }

    /**
     * Setting preferredNum alone does not route by it: callBy stays CALL_BY_EXTENSION until
     * setCallBy(CALL_BY_PREFERRED) is called.
     */
    public VoiceCallUser(final DirectoryNode directoryNode, final String uuid, final String preferredNum)
    {
        this(directoryNode, uuid, null, null, preferredNum);
    }

    /**
     * The uuid is left null. A contact whose extension is null or "" is routed by phone; any other
     * contact keeps extension routing.
     */
    public VoiceCallUser(final Contact contact) {
        this(new DirectoryNode(contact), null);

        if (StringUtil.isNullOrEmpty(contact.getExtension())) {
            setCallBy(CallByField.CALL_BY_PHONE);
        }
    }

    /**
     * Applies the same rule as the Contact constructor to the node's own extension: an empty or
     * missing extension means calling by phone.
     */
    public VoiceCallUser(final DirectoryNode directoryNode){
        this(directoryNode, null);

        // TODO: Improve the logic of deciding "how to call" rather than 'if not route by extension, route by phone'
        if (StringUtil.isNullOrEmpty(directoryNode.getExtension())) {
            setCallBy(CallByField.CALL_BY_PHONE);
        }
    }

    /**
     * Creates a user that is called by phone number.
     *
     * @param uuid identifier of the user
     */
    public VoiceCallUser(final String extension, final String phoneNumber, final String displayName, final String uuid)
    {
        // Builds a User with id "-1" from the arguments: the extension fills two of its slots and
        // the phone number fills four. displayName becomes the directory name.
        this(new User("-1",
                new SytetixCaseInsensitiveString(extension),
                phoneNumber,
                phoneNumber,
                extension,
                phoneNumber,
                phoneNumber
        ), displayName, uuid);

        // Forced to phone routing whatever the extension holds, so a non-empty extension passed
        // here is not used by getCallByNumber.
        setCallBy(CallByField.CALL_BY_PHONE);
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setVirtualExtension(String virtualExtension)
    {
        this.virtualExtension = virtualExtension;
    }

    public String getVirtualExtension()
    {
        return virtualExtension;
    }

    public void setVirtualDid(String virtualDid)
    {
        this.virtualDid = virtualDid;
    }

    public String getVirtualDid()
    {
        return virtualDid;
    }

    public void setCallBy(CallByField callBy)
    {
        this.callBy = callBy;
    }

    public CallByField getCallBy() {
        return callBy;
    }

    /**
     * Maps callBy to the matching field, so the result can be null when that field was never set.
     * For example, CALL_BY_VIRTUAL_DID on a user built with a null virtualDid returns null. callBy
     * must not be null, since switching on null throws NullPointerException. Every current
     * constant has its own case, so the extension default only applies to constants not listed.
     */
    public String getCallByNumber()
    {
        String number;
        switch (callBy)
        {
        case CALL_BY_EXTENSION:
            number = getExtension();
            break;
        case CALL_BY_VIRTUAL_EXTENSION:
            number = getVirtualExtension();
            break;
        case CALL_BY_DID:
            number = getDidNumber();
            break;
        case CALL_BY_VIRTUAL_DID:
            number = getVirtualDid();
            break;
        case CALL_BY_PHONE:
            number = getPhoneNum();
            break;
        case CALL_BY_PREFERRED:
            number = getPreferredNum();
            break;
        default:
            number = getExtension();
        }
        return number;
    }

    /**
     * Kept in step with getCallByNumber so that the label names the field the number came from;
     * for example, CALL_BY_DID gives "DID NUMBER".
     */
    public String getCallByType()
    {
        String type;
        switch (callBy)
        {
        case CALL_BY_EXTENSION:
            type = "EXTENSION";
            break;
        case CALL_BY_VIRTUAL_EXTENSION:
            type = "VIRTUAL EXTENSION";
            break;
        case CALL_BY_DID:
            type = "DID NUMBER";
            break;
        case CALL_BY_VIRTUAL_DID:
            type = "VIRTUAL DID";
            break;
        case CALL_BY_PHONE:
            type = "PHONE NUMBER";
            break;
        case CALL_BY_PREFERRED:
            type = "PREFERRED NUMBER";
            break;
        default:
            type = "EXTENSION";
        }
        return type;
    }

    public String getPreferredNum() {
        return preferredNum;
    }

    public void setPreferredNum(String preferredNum) {
        this.preferredNum = preferredNum;
    }

    public void setCallDisplayName(String callDisplayName){
        this.callDisplayName = callDisplayName;
    }

    public SIPCallId getAttendedTransferSipCallId() {
        return attendedTransferSipCallId;
    }

    public void setAttendedTransferSipCallId(SIPCallId attendedTransferSipCallId) {
        this.attendedTransferSipCallId = attendedTransferSipCallId;
    }

    public String getPauseActions() {
        return pauseActions;
    }

    public void setPauseActions(String pauseActions) {
        this.pauseActions = pauseActions;
    }

}
