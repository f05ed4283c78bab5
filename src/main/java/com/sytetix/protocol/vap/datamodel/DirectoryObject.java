/*
 * Models one directory node: an id, a display name with a cached US-lowercase copy, a parent link,
 * a set of child users, online counters and three paging markers. Every constructor goes through
 * the ten-argument reset. That reset either overwrites all fields or, with overwriteNulls false,
 * merges only the non-null arguments into the existing state. Child sets are backed by
 * ConcurrentHashMap, or by RoleSearchMap for paged role results. A ConcurrentHashMap backing
 * allows adds and removes during iteration. The printable id tag and the toString output are built
 * from the same fields, with person names hidden in full printouts.
 */
package com.sytetix.protocol.vap.datamodel;

import com.google.gson.annotations.Expose;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents an element in the directory tree.  Extended by
 * User objects.
 */
public class DirectoryObject extends VapDataType {
    /**
     * isHospital compares the display name to this value, ignoring case.
     */
    public static final String HOSPITAL_NAME = "Hospital";
    protected DirectoryObjectId obj_id;
    protected String display_name;
    @Expose(serialize = false)
    protected String printableIdTag = null;
    /**
     * Filled by reset and setDisplayName using Locale.US, so the result does not depend on the
     * default locale.
     */
    private String lowerCaseUsDisplayName;
    protected DirectoryObject parent;
    /**
     * Marked transient, so Java serialization and Gson's default settings skip it. It is only set
     * and read through setRemovedFrom and getRemovedFrom.
     */
    protected transient DirectoryObject removedFrom;
    /**
     * Iteration order is not defined because the set is hash-backed. ConcurrentHashMap-backed sets
     * reject null users.
     */
    protected Set<User> children;
    /**
     * Both counts may stay null; getOnlineCount treats null as zero.
     */
    protected Integer available_count;
    protected Integer busy_count;

    /**
     * If a role holds any of these markers, resetChildren builds its child set on RoleSearchMap.
     */
    private PositionalPageInfo prev;
    private PositionalPageInfo current;
    private PositionalPageInfo next;

    /**
     * Marked transient; nothing here reads it beyond its getter and setter.
     */
    private transient boolean updatingObject = false;

    /**
     * Goes through reset with overwriteNulls true, so every field starts null except children,
     * which is always given a new concurrent set.
     */
    public DirectoryObject() {
        reset(null, null, null, null, null, null, null, null, null);
    }

    /**
     * The id is copied into a new DirectoryObjectId rather than keeping the caller's instance.
     */
    public DirectoryObject(DirectoryObjectId obj_id) {
        reset(obj_id, null, null, null, null, null, null, null, null);
    }

    public DirectoryObject(DirectoryObjectId obj_id, String display_name) {
        reset(obj_id, display_name, null, null, null, null, null, null, null);
    }

    /**
     * children arrives as a List but is copied into a set, so duplicate users collapse to one
     * entry.
     */
    public DirectoryObject(DirectoryObjectId obj_id, String display_name,
                           DirectoryObject parent, List<User> children,
                           Integer available_count, Integer busy_count,
                           PositionalPageInfo prev, PositionalPageInfo current, PositionalPageInfo next) {
        reset(obj_id, display_name, parent, children, available_count,
                busy_count, prev, current, next);
    }

    /**
     * If not null, copies the DirectoryObjectId.  If called multiple times, it copies the values to
     * the same object instance each time.  If you want to use different instances, creating them and calling
     * setObjId() directly.
     *
     * @param obj_id           Id of this DirectoryObject
     * @param display_name     display name
     * @param parent           parent of this directory object
     * @param children         list of children for this object
     * @param available_count  number of online available children
     * @param busy_count       number of online busy children
     * @param prev             pagination object holding search information
     * @param current          pagination object holding search information
     * @param next             pagination object holding search information
     */
    public void reset(DirectoryObjectId obj_id, String display_name,
                      DirectoryObject parent, List<User> children,
                      Integer available_count, Integer busy_count, PositionalPageInfo prev, PositionalPageInfo current,
                      PositionalPageInfo next) {
        // Full overwrite: any null argument clears the matching field.
        reset(obj_id, display_name, parent, children, available_count, busy_count, prev, current, next, true);
    }

    /**
     * If not null, copies the DirectoryObjectId.  If called multiple times, it copies the values to
     * the same object instance each time.  If you want to use different instances, creating them and calling
     * setObjId() directly.
     *
     * @param obj_id           Id of this DirectoryObject
     * @param display_name     display name
     * @param parent           parent of this directory object
     * @param children         list of children for this object
     * @param available_count  number of online available children
     * @param busy_count       number of online busy children
     * @param prev             pagination object holding search information
     * @param current          pagination object holding search information
     * @param next             pagination object holding search information
     * @param overwriteNulls   Force this object's data to be the null, or not. If false then null fields are ignored
     */
    public void reset(DirectoryObjectId obj_id, String display_name,
                      DirectoryObject parent, List<User> children,
                      Integer available_count, Integer busy_count, PositionalPageInfo prev, PositionalPageInfo current,
                      PositionalPageInfo next, boolean overwriteNulls) {
        // A null id clears it only when overwriteNulls is true. A non-null id is copied,
        // never aliased to the caller's instance.
        if (obj_id != null) {
            // if the id already exists then copy the object data to the same instance.
            if (this.obj_id != null) {
                // Anything else holding this same id instance sees the new id and type. This
                // object's hashCode changes with it, since it hashes on obj_id.
                this.obj_id.reset(obj_id.getId(), obj_id.getObjType());
            } else {
                this.obj_id = new DirectoryObjectId(obj_id.getId(), obj_id.getObjType());
            }
        } else if (overwriteNulls) {
            this.obj_id = null;
        }

        // Example: merging with overwriteNulls false and a null display_name leaves both name
        // fields untouched.
        if (display_name != null || overwriteNulls) {
            this.display_name = display_name;
            if (null != display_name) {
                lowerCaseUsDisplayName = display_name.toLowerCase(Locale.US);
            }
        }
        // parent is stored by reference, not copied like obj_id.
        if (parent != null || overwriteNulls) {
            this.parent = parent;
        }
        // Merge mode with no children keeps the existing set and only creates an empty one when
        // there was none. Every other case installs a new set instance, so callers holding the old
        // set no longer see this object's children.
        if ((children == null) && !overwriteNulls) {
            if (this.children == null) {
                this.children = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
            }
        } else {
            this.children = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
            this.children.addAll(CollectionUtil.safeSet(children));
        }
        // Counters and paging markers follow one rule: each is set when the argument is non-null,
        // or cleared when overwriting.
        if (available_count != null || overwriteNulls) {
            this.available_count = available_count;
        }
        if (busy_count != null || overwriteNulls) {
            this.busy_count = busy_count;
        }
        if (prev != null || overwriteNulls) {
            this.prev = prev;
        }
        if (current != null || overwriteNulls) {
            this.current = current;
        }
        if (next != null || overwriteNulls) {
            this.next = next;
        }
    }

    /**
     * Passes overwriteNulls true through the nine-argument reset, so parent, children, counts and
     * paging are all cleared.
     */
    public void reset(DirectoryObjectId obj_id, String display_name) {
        reset(obj_id, display_name, null, null, null, null, null, null, null);
    }

    public void reset(DirectoryObjectId obj_id) {
        reset(obj_id, null, null, null, null, null, null, null, null);
    }

    /**
     * Clears the id in place, then wipes every other field. obj_id must be non-null here, or the
     * first call throws NullPointerException.
     */
    public void reset() {
        obj_id.reset();
        reset(obj_id, null, null, null, null, null, null, null, null);
    }

    /**
     * Looks only at the first element the iterator yields; a null or empty set counts as not
     * users.
     */
    private boolean areChildrenUsers() {
        return (children != null) && !children.isEmpty() &&
                children.iterator().next().isUser();
    }

    /**
     * Returns null when the first child is a user. Otherwise it copies the children into a new
     * list typed as DirectoryObject.
     */
    private List<DirectoryObject> getDirectoryObjectChildren() {
        List<DirectoryObject> directoryObjectChildren = null;
        if (!areChildrenUsers()) {
            directoryObjectChildren = new ArrayList<>();
            for (User u : children) {
                directoryObjectChildren.add(u);
            }
        }
        return directoryObjectChildren;
    }

    /**
     * The inherited abridgePrintouts flag chooses between two forms. The short form is this
     * object's id tag plus each child's tag; the long form lists every field on its own line.
     */
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        if (abridgePrintouts) {
            sb.append(getPrintableIdTag());
            if (!CollectionUtil.isNullOrEmpty(children)) {
                for (User child : children) {
                    sb.append("  children: ").append(child.getPrintableIdTag());
                }
            }
        } else {
            // In the long form, person names are replaced with "[redacted]".
            String name = isPerson() ? "[redacted]" : this.display_name;
            sb.append("  obj_id: ");
            sb.append(obj_id);
            sb.append("\n");
            sb.append("  display_name: ");
            sb.append(name);
            sb.append("\n");
            sb.append("  parent: ");
            sb.append(this.parent);
            sb.append("\n");
            sb.append("  available_count: ");
            sb.append(this.available_count);
            sb.append("\n");
            sb.append("  busy_count: ");
            sb.append(this.busy_count);
            sb.append("\n");
            sb.append("  prev: ");
            sb.append(this.prev);
            sb.append("\n");
            sb.append("  current: ");
            sb.append(this.current);
            sb.append("\n");
            sb.append("  next: ");
            sb.append(this.next);
            sb.append("\n");
            if (!CollectionUtil.isNullOrEmpty(children)) {
                sb.append("  children: ");
                sb.append(children);
            }
        }
        // Only the long form ends with a newline, so abridged output nested in other printouts
        // stays on one line.
        if (!abridgePrintouts) {
            sb.append("\n");
        }
    }

    /**
     * The tag is built once from id, name and parent and then reused; the child count is computed
     * fresh on every call. Example: id user/42, name Ward A, no parent and two children gives
     * "<user-42:Ward A , 2 children >". With no children it gives "<user-42:Ward A  >".
     */
    public String getPrintableIdTag() {
        if (StringUtil.isNullOrEmpty(printableIdTag)) {
            setPrintableIdTag();
        }

        int actualSize = CollectionUtil.isNullOrEmpty(children) ? 0 : children.size();

        StringBuffer sb = new StringBuffer();
        sb.append("<" + printableIdTag + " ");
        if (actualSize > 0) {
            sb.append(", ");
            sb.append(actualSize);
            sb.append(" children");
        }
        return sb.append(" >").toString();
    }

    /**
     * Needs a non-null obj_id, and a non-null id on the parent when a parent is set. Example with
     * parent location 7: "user-42:Ward A, parent: location-7 ".
     */
    protected void setPrintableIdTag() {
        final StringBuilder sb = new StringBuilder();
        sb.append(obj_id.getObjType() + "-" + obj_id.getId() + ":" + display_name);

        if (null != parent) {
            sb.append(", parent: " + parent.getObjId().getObjType() + "-" + parent.getObjId().getId() + " ");
        }
        printableIdTag = sb.toString();
    }

    /**
     * @param items Collection of DirectoryObject objects, which must include the member obj_id.
     * @return A list of DirectoryObjectIds
     */
    public static List<DirectoryObjectId> getIds(Collection<? extends DirectoryObject> items) {
        // A null collection gives an empty list; items whose id is null add null entries.
        List<DirectoryObjectId> result = new ArrayList<>();
        if (null != items) {
            for (DirectoryObject item : items) {
                result.add(item.getObjId());
            }
        }
        return result;
    }

    public DirectoryObjectId getObjId() {
        return obj_id;
    }

    public void setObjId(DirectoryObjectId objId) {
        this.obj_id = objId;
    }

    public String getDisplayName() {
        return display_name;
    }

    /**
     * Stays null until a non-null name has been set.
     */
    public String getLowerCaseUsDisplayName() {
        return lowerCaseUsDisplayName;
    }

    public void setDisplayName(String name) {
        this.display_name = name;
        if (null != name) {
            lowerCaseUsDisplayName = name.toLowerCase(Locale.US);
        }
    }

    public DirectoryObject getParent() {
        return parent;
    }

    /**
     * Only this link changes; the parent's own children set is left alone.
     */
    public void setParent(DirectoryObject location) {
        parent = location;
    }

    public DirectoryObject getRemovedFrom() {
        return removedFrom;
    }

    public void setRemovedFrom(DirectoryObject location) {
        removedFrom = location;
    }

    /**
     * @return Set of <code>User</code> objects, maybe <code>null</code>.
     */
    public Set<User> getChildren() {
        // Returns the live set, so changes made through it alter this object's children.
        return children;
    }

    /**
     * Returns null when there is no child set, otherwise a new and possibly empty list. type must
     * be non-null. Matching against each child's obj_type is exact and case-sensitive.
     */
    public List<User> getChildrenOfType(String type) {
        if (null == children) {
            return null;
        }
        List<User> ret = new ArrayList<>();
        for (User u : children) {
            if (type.equals(u.getObjId().getObjType())) {
                ret.add(u);
            }
        }
        return ret;
    }

    /**
     * Returns null when children is null, or when returnChildren is null or empty. If the
     * requested types equal this node's child node types exactly, every child id is returned
     * without checking its type; otherwise only children of a listed type are returned. Example: a
     * location's types are location, person, user and department, so asking for just user returns
     * only the user children.
     */
    public List<DirectoryObjectId> getChildrenIdsOfType(Set<String> returnChildren) {
        if (null == children || CollectionUtil.isNullOrEmpty(returnChildren)) {
            return null;
        }

        Set<String> nodeObjTypes = getChildNodeTypes();

        boolean requestedAll = returnChildren.equals(nodeObjTypes);

        List<DirectoryObjectId> ret = new ArrayList<>();
        for (User u : children) {
            if (requestedAll || returnChildren.contains(u.getObjId().getObjType())) {
                ret.add(u.getObjId());
            }
        }
        return ret;
    }

    public Integer getAvailableCount() {
        return available_count;
    }

    /**
     * A null argument is ignored, so the counts can only be cleared through reset with
     * overwriteNulls true.
     */
    public void setAvailableCount(Integer available_count) {
        if (null != available_count) {
            this.available_count = available_count;
        }
    }

    public Integer getBusyCount() {
        return busy_count;
    }

    public void setBusyCount(Integer busy_count) {
        if (null != busy_count) {
            this.busy_count = busy_count;
        }
    }

    /**
     * Null counts add nothing; for example available 3 and busy null gives 3.
     */
    public int getOnlineCount() {
        int online_count = 0;
        if (available_count != null) {
            online_count += available_count.intValue();
        }
        if (busy_count != null) {
            online_count += busy_count.intValue();
        }
        return online_count;
    }

    /**
     * A null count becomes 1; otherwise it is incremented by one.
     */
    public void increaseAvailableCount() {
        if (available_count == null) {
            available_count = new Integer(1);
        } else {
            available_count++;
        }
    }

    public void increaseBusyCount() {
        if (busy_count == null) {
            busy_count = new Integer(1);
        } else {
            busy_count++;
        }
    }

    public PositionalPageInfo getPrev() {
        return prev;
    }

    public void setPrev(PositionalPageInfo prev) {
        this.prev = prev;
    }

    public PositionalPageInfo getCurrent() {
        return current;
    }

    public void setCurrent(PositionalPageInfo current) {
        this.current = current;
    }

    public PositionalPageInfo getNext() {
        return next;
    }

    public void setNext(PositionalPageInfo next) {
        this.next = next;
    }

    /**
     * Compares children, name and id. hashCode uses only obj_id, which equal objects share, so the
     * two stay consistent. The instanceof check lets subclass instances pass the type test.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectoryObject)) {
            return false;
        }
        final DirectoryObject other = (DirectoryObject) obj;
        if (children != null ? !children.equals(other.children) : other.children != null) {
            return false;
        }
        if (display_name != null ? !display_name.equals(other.display_name) : other.display_name != null) {
            return false;
        }
        if (!obj_id.equals(other.obj_id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        /* display_name can change, so we just hash on the obj_id. */
        return obj_id.hashCode();
    }

    public boolean isUser() {
        return isType(DirectoryObjectId.USER_OBJ_TYPE);
    }

    public boolean isRole() {
        return isType(DirectoryObjectId.ROLE_OBJ_TYPE);
    }

    /**
     * These checks use the id's own isX methods, which treat a null or empty type as no match.
     */
    public boolean isLocation() {
        return getObjId().isLocation();
    }

    public boolean isTeam() {
        return getObjId().isTeam();
    }

    public boolean isDepartment() {
        return getObjId().isDepartment();
    }

    public boolean isPerson() {
        return getObjId().isPerson();
    }

    /**
     * Decided by the display name alone, ignoring case, not by obj_type.
     */
    public boolean isHospital() {
        final String display = getDisplayName();
        return !StringUtil.isNullOrEmpty(display) &&
                display.equalsIgnoreCase(HOSPITAL_NAME);
    }

    private boolean isType(String objectType) {
        return LangUtil.safeEquals(getObjId().getObjType(), objectType);
    }

    /**
     * Replaces the children, reusing the existing set instance when there is one.
     */
    public void setChildren(Set<User> c) {
        // Passing the current set itself does nothing, because clearing first would empty the
        // source before the copy. A null argument drops the set entirely rather than emptying it.
        if (null == c) {
            children = null;
        } else if (null == children) {
            children = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
            children.addAll(CollectionUtil.safeSet(c));
        } else if (c != children) {
            children.clear();
            children.addAll(c);
        }
    }

    /**
     * Adds to existing children.
     */
    public void addChildren(Set<User> c) {
        // c must be non-null. The set is created on first use.
        if (null == children) {
            children = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
        }
        children.addAll(c);
    }

    /**
     * Adds to existing children.
     */
    public void addChild(User u) {
        if (null == children) {
            children = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
        }
        children.add(u);
    }

    public boolean isUpdatingObject() {
        return updatingObject;
    }

    public void setUpdatingObject(boolean updatingObject) {
        this.updatingObject = updatingObject;
    }

    public Set<String> getChildNodeTypes() {
        return obj_id.getChildNodeTypes();
    }

    /**
     * Removes by equals; children must be non-null here.
     */
    public void removeChild(DirectoryObject obj) {
        children.remove(obj);
    }

    /**
     * Always installs a new set instance, unlike setChildren. A role holding any paging marker
     * gets a RoleSearchMap-backed set; everything else gets a ConcurrentHashMap-backed one.
     * Duplicate users in the list collapse to one entry.
     */
    public void resetChildren(List<User> users) {
        if (isRole() && (null != prev || null != current || null != next)) {
            children = Collections.newSetFromMap(new RoleSearchMap<User>());
        } else {
            children = Collections.newSetFromMap(new ConcurrentHashMap<User, Boolean>());
        }
        children.addAll(CollectionUtil.safeList(users));
    }
}
