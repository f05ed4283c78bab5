/*
 * Wraps a directory User as a tree node and adds a node type, an avatar attachment, a free-form
 * tag and a favorite flag. Every constructor delegates to a reset overload or a superclass copy
 * constructor and then sets the node type, so one instance can be refilled from a DirectoryObject,
 * a Person, a User or another node. Only reset(String, DirectoryNodeType) and its constructor can
 * give a type other than DIRECTORY_NODE. The avatar comes from a passed attachment, from another
 * node, or from the user's thumb URL with a session parameter added.
 */
package com.sytetix.android.lib.storage.directory;

import com.sytetix.android.util.ImageUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

/**
 * Represents a <code>DirectoryNode</code> in the directory model
 */
public class DirectoryNode extends User {

    /**
     * "unsubscribed"
     */
    public static final String UNSUBSCRIBED = "unsubscribed";

    /**
     * Will represent the node type
     */
    private DirectoryNodeType     nodeType;
    /**
     * Will hold the avatar attachment
     */
    private Attachment            avatar;

    /**
     * Set only through setTagInfo and read through getTag; neither reset() nor the copy
     * constructor touches it, so a reused node keeps its earlier tag.
     */
    private String tag;
    /**
     * True if the contact is marked as a favorite
     */
    private boolean               favorite;

    /**
     * @param displayName
     */
    public DirectoryNode(String displayName) {
        // Without an explicit type the node is a plain DIRECTORY_NODE.
        reset(displayName, DirectoryNodeType.DIRECTORY_NODE);
    }

    public DirectoryNode(String displayName, DirectoryNodeType nodeType) {
        reset(displayName, nodeType);
    }

    /**
     * @param o
     */
    public DirectoryNode(DirectoryObject o) {
        reset(o);
    }

    /**
     * @param o
     */
    public DirectoryNode(User o, Attachment image) {
        reset(o, image);
    }

    /**
     * Default constructor
     */
    public DirectoryNode() {
        reset();
    }

    /**
     * Resets the object state
     */
    public void reset(User o, Attachment image) {
        super.reset(o, true);
        this.avatar = image;
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    /**
     * Resets the object state
     */
    public void reset(String displayName) {
        reset(displayName, DirectoryNodeType.DIRECTORY_NODE);
    }

    public void reset(String displayName, DirectoryNodeType type) {
        setDisplayName(displayName);
        this.nodeType = type;
    }

    /**
     * Resets the node state from a directory object
     */
    public void reset(DirectoryObject o) {
        // The node gets a new DirectoryObjectId built from the source's id and object type rather
        // than the source's own id instance.
        reset(new DirectoryObjectId(o.getObjId().getId(), o.getObjId().getObjType()), o.getDisplayName(), o.getParent(), null, o.getAvailableCount(),
                              o.getBusyCount(), o.getPrev(), o.getCurrent(), o.getNext());
        // Only a Location carries a subtype here; any other DirectoryObject leaves the subtype as
        // the nine-argument reset set it.
        if (o instanceof Location) {
            super.setSubtype( ( (Location)o ).getSubtype());
        }
        // Children are copied after the nine-argument reset, which does not take them.
        super.setChildren(o.getChildren());
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    /**
     * Resets the node state from a person
     */
    public void reset(Person p) {
        super.reset(p);
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    /**
     * Clears the node state
     */
    public void reset() {
        // Clears the avatar and every inherited field through its setter; the boolean-style flags
        // are given false instead of null.
        this.avatar = null;
        this.setDisplayName(null);
        this.setParent(null);
        this.setSubtype(null);
        this.setAvailableCount(null);
        this.setBusyCount(null);
        this.setPrev(null);
        this.setCurrent(null);
        this.setNext(null);
        this.setChildren(null);

        this.setUsername(null);
        this.setFirstName(null);
        this.setLastName(null);
        this.setTitle(null);
        this.setPhoneNum(null);
        this.setExtension(null);
        this.setEmail(null);
        this.setDepartment(null);
        this.setDefaultUnit(null);
        this.setDomain(null);
        this.setRelationship(null);
        this.setConnected(null);
        this.setBackup(null);
        this.setEnabled(null);
        this.setAllowPasswordChange(false);
        this.setDidNumber(null);
        this.setIvrNumber(null);
        this.setName(null);

        this.setLocation(null);
        this.setUsername(null);
        this.setThumb(null);
        this.setSpecialization(null);
        this.setHospitalAffiliations(null);
        this.setProfession(null);
        this.setWorkLocation(null);
        this.setPracticeName(null);
        this.setPracticeType(null);
        this.setUnit(null);
        this.setAssignments(null);
        this.setShadowAssignments(null);
        this.setStatus(null);
        this.setPresence(null);
        this.setCallable(false);
        this.setExternalAccess(false);
        this.setLicensedCapabilities(null);

        this.setSubtype(null);
        this.setExternalIds(null);
        this.setChildrenIds(null);

        this.setFamilyName(null);
        this.setGivenName(null);
        this.setGender(null);
        this.setVitals(null);
        this.setScores(null);
        this.setPrimaryDx(null);
        this.setCode(null);

        // Any special type such as LOAD_MORE is dropped, so a cleared node is always a plain
        // directory node.
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;

        // The id object is cleared in place, so getObjId() must not return null here.
        getObjId().reset();

    }

    /**
     * True only for an online count of exactly 1; a count of 0 or 2 gives false.
     */
    public boolean isSingleUserNode() {
        // This is single user node only if online count is 1
        return getOnlineCount() == 1;
    }

    public DirectoryNode(User user,String sessionId) {
        reset(user,sessionId);
    }

    /**
     * isUser() is checked after super.reset, so it reflects the user just copied in. With no
     * thumb, the avatar is left null.
     */
    public void reset(User user,String sessionId) {
        super.reset(user, true);
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
        // Clearing first means an avatar from the previous contents never survives when the new
        // user has no thumb or is not a user.
        this.avatar = null;
        if(isUser() && !StringUtil.isNullOrEmpty(user.getThumb())){
            //if the user has a thumb set the avatar
            this.avatar = new Attachment("image/jpeg",ImageUtil.addSessionParamToUrl(user.getThumb(), sessionId));
        }

    }

    /**
     * Copy constructor
     * 
     * @param node
     */
    public DirectoryNode(DirectoryNode node) {
        // The avatar reference is shared with the source, the type is forced back to
        // DIRECTORY_NODE, and tag and favorite are not carried over.
        super(node);
        this.avatar = node.avatar;
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    /**
     * Copy contructor for the contact model
     * @param contact
     */
    public DirectoryNode(Contact contact){
        // The avatar stays null and favorite stays false, as for the User constructor below.
        super(contact);
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    /**
     * Copy constructor for the user model.
     *
     * @param user
     */
    public DirectoryNode(User user){
        super(user);
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    /**
     * Resets node state from another
     * 
     * @param node
     */
    public void reset(DirectoryNode node) {
        super.reset(node, false);

        //Keep the current avatar unless the other node has one
        if(node.avatar!=null) {
            this.avatar = node.avatar;
        }
        // Refilling a LOAD_MORE or home node from another node turns it into a plain directory
        // node.
        this.nodeType = DirectoryNodeType.DIRECTORY_NODE;
    }

    public Attachment getAvatar() {
        return avatar;
    }

    public void setAvatar(Attachment avatar) {
        this.avatar = avatar;
    }

    public DirectoryNodeType getNodeType() {
        return nodeType;
    }

    public boolean isLoadMoreNode() {
        // The null check only matters if reset(String, DirectoryNodeType) was given a null type;
        // every other path sets a non-null type.
        return nodeType != null && nodeType.equals(DirectoryNodeType.LOAD_MORE);
    }

    public boolean isSuperHomeMyRooms() {
        return nodeType != null && nodeType.equals(DirectoryNodeType.SUPER_HOME_MY_ROOMS);
    }

    public boolean isSuperHomemMyPatients() {
        return nodeType != null && nodeType.equals(DirectoryNodeType.SUPER_HOME_MY_PATIENTS);
    }

    public boolean isSuperHomeMyFavorites() {
        return nodeType != null && nodeType.equals(DirectoryNodeType.SUPER_HOME_MY_FAVORITES);
    }

    public String getTag() {
        return tag;
    }

    /**
     * Pairs with getTag; the differing name is the only setter for the tag field.
     */
    public void setTagInfo(String tag) {
        this.tag = tag;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isShellNode() {
        // A node cleared by reset() has a null display name, so it counts as a shell unless
        // isPerson() reports a person.
        return getDisplayName()==null && !isPerson();
    }

    /**
     * VIRTUAL_ROOM has no matching is-method here; it can only be checked through getNodeType().
     */
    public enum DirectoryNodeType {

        DIRECTORY_NODE,
        LOAD_MORE,
        SUPER_HOME_MY_ROOMS,
        SUPER_HOME_MY_PATIENTS,
        SUPER_HOME_MY_FAVORITES,
        VIRTUAL_ROOM
    }


}
