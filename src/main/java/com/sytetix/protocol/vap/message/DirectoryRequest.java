/*
 * Describes a "directory_req" message: which directory objects to fetch as object specifiers,
 * which child kinds to return, paging through the inherited max and start position, sort order,
 * and how often subscription updates should be pushed. Every reset overload ends in the
 * ten-argument reset. Along the way, overloads wrap a single id, a list of ids or a single
 * specifier into a specifier list, and those without a key supply a generated key and the current
 * time. Nested comparators order interval strings by their length in seconds, and getMinimumLog
 * renders the fields that are set as compact JSON.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectSpecifierType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Directory Request VAP message object.
 */

public class DirectoryRequest extends AbstractPositionalPageRequest {
    
    protected static Logger log = Logger.getLogger(DirectoryRequest.class.getName());
    
    // ROSTER TYPES
    public static final String CONTACTS_ROSTER_TYPE = "contacts";
    public static final String UNIT_ROSTER_TYPE = "unit";
    
    // VALUES FOR SORT
    public static final String STANDARD_SORTING = "standard";
    public static final String LOCATION_SORTING = "location_order";

    // VALUES FOR RETURN_CHILDREN
    public static final String RETURN_CHILDREN_NONE = "none";
    public static final String RETURN_CHILDREN_LOCATION = "location";
    public static final String RETURN_CHILDREN_PERSON = "person";
    public static final String RETURN_CHILDREN_USER = "user";
    public static final String RETURN_CHILDREN_ROLE = "role";
    public static final String RETURN_CHILDREN_DEPARTMENT = "department";

    /**
     * Deprecated set holding the user, location, person and role child kinds.
     */
    @SuppressWarnings("serial")
    @Deprecated
    public static final Set<String> RETURN_CHILDREN_ALL = new HashSet<String>(Arrays.asList(RETURN_CHILDREN_USER, RETURN_CHILDREN_LOCATION, RETURN_CHILDREN_PERSON, RETURN_CHILDREN_ROLE));

    // VALUES FOR SUBSCRIPTIONS UPDATES INTERVAL
    public static final String SUBSCRIPTION_UPDATE_INTERVAL_1s = "1s";
    public static final String SUBSCRIPTION_UPDATE_INTERVAL_15s = "15s";
    public static final String SUBSCRIPTION_UPDATE_INTERVAL_1m = "1m";
    public static final String SUBSCRIPTION_UPDATE_INTERVAL_15m = "15m";
    public static final String SUBSCRIPTION_UPDATE_INTERVAL_1h = "1h";
    public static final String SUBSCRIPTION_UPDATE_INTERVAL_NEVER = "never";

    // fields
    private List<DirectoryObjectSpecifierType> obj_specs;
    private Set<String> return_children;
    private List<String> sort;
    private Boolean reverse_sort;
    /**
     * Expected in the format IntervalComparator parses, for example "15m"; the setter and the
     * resets store any string without checking it.
     */
    private String subscription_update_interval;
    private Boolean update;
    /**
     * Set only through its setter; none of the reset overloads assign it.
     */
    private Boolean allow_partial_response;
    
    // constructors
    DirectoryRequest() {
    }
    
    /**
     * Every other overload ends here. It sets type, key and time through the parent, then writes
     * the inherited paging fields max and start_at_position along with the rest.
     */
    public VapMessage reset(String msgKey, Date msgTime, List<DirectoryObjectSpecifierType> obj_specs, Set<String> return_children, Integer max, Integer start_at_position, List<String> sort, Boolean reverse_sort, String subscription_update_interval, Boolean update) {
        super.reset("directory_req", msgKey, msgTime);
        this.obj_specs = obj_specs;
        this.return_children = return_children;
        this.max = max;
        this.start_at_position = start_at_position;
        this.sort = sort;
        this.reverse_sort = reverse_sort;
        this.subscription_update_interval = subscription_update_interval;
        this.update = update;
        return this;
    }

    // Wraps each id in its own object specifier
    public VapMessage reset(List<DirectoryObjectId> obj_ids, Set<String> return_children, Integer max, Integer start_at_position, String subscription_update_interval) {
        // A null list stays null rather than becoming empty; otherwise each id becomes its own
        // specifier in the same order, so ids [a, b] give two specifiers.
        List<DirectoryObjectSpecifierType> obj_specs = null;
        if (obj_ids != null) {
            obj_specs = new ArrayList<DirectoryObjectSpecifierType>(obj_ids.size());
            for (DirectoryObjectId obj_id : obj_ids) {
                obj_specs.add(new DirectoryObjectSpecifierType(obj_id));
            }
        }
        return reset(generateKey(), now(), obj_specs, return_children, max, start_at_position, null, null, subscription_update_interval, null);
    }
    /**
     * Single-id form that keeps the caller's key and time; a null id leaves obj_specs null.
     */
    public VapMessage reset(String msgKey, Date msgTime, DirectoryObjectId obj_id, Set<String> return_children, Integer max, Integer start_at_position, String subscription_update_interval) {
        List<DirectoryObjectSpecifierType> obj_specs = null;
        if (obj_id != null) {
            obj_specs = new ArrayList<DirectoryObjectSpecifierType>();
            obj_specs.add(new DirectoryObjectSpecifierType(obj_id));
        }
        return reset(msgKey, msgTime, obj_specs, return_children, max, start_at_position, null, null, subscription_update_interval, null);
    }
    public VapMessage reset(DirectoryObjectId obj_id, Set<String> return_children, Integer max, Integer start_at_position, String subscription_update_interval) {
    	return reset(generateKey(), now(), obj_id, return_children, max, start_at_position, subscription_update_interval);
    }
    /**
     * The given specifier goes into a new one-element list as is, without being wrapped again.
     */
    public VapMessage reset(DirectoryObjectSpecifierType obj_spec, Set<String> return_children, Integer max, Integer start_at_position, String subscription_update_interval) {
        List<DirectoryObjectSpecifierType> obj_specs = null;
        if (obj_spec != null) {
            obj_specs = new ArrayList<DirectoryObjectSpecifierType>();
            obj_specs.add(obj_spec);
        }
        return reset(generateKey(), now(), obj_specs, return_children, max, start_at_position, null, null, subscription_update_interval, null);
    }
    /**
     * The shorter forms pass null for whatever they omit; for example, reset(id) sends no
     * return_children, max, start position or interval.
     */
    public VapMessage reset(DirectoryObjectId obj_id, Set<String> return_children, String subscription_update_interval) {
        return reset(obj_id, return_children, null, null, subscription_update_interval);
    }
    public VapMessage reset(DirectoryObjectSpecifierType obj_spec, Set<String> return_children, Integer max, String subscription_update_interval) {
        return reset(obj_spec, return_children, max, null, subscription_update_interval);
    }
    /**
     * List form that takes the specifiers as given and never sets a start position.
     */
    public VapMessage reset(List<DirectoryObjectSpecifierType> obj_specs, Set<String> return_children, Integer max, String subscription_update_interval) {
        return reset(generateKey(), now(), obj_specs, return_children, max, null, null, null, subscription_update_interval, null);
    }
    public VapMessage reset(DirectoryObjectId obj_id, Set<String> return_children) {
        return reset(obj_id, return_children, null, null, null);
    }
    public VapMessage reset(DirectoryObjectId obj_id) {
        return reset(obj_id, null, null, null, null);
    }
    
    @Override
    public VapMessage reset() {
        return reset(null, null, null, null, null, null, null, null, null, null);
    }
    
    // to string
    @Override
    protected void appendFieldsToString(StringBuffer result) {
        // Parent fields are written first, then these; obj_specs comes last, through each
        // element's toString.
        super.appendFieldsToString(result);
        result.append("  return_children: ");
        result.append(return_children);
        result.append("\n");
        result.append("  sort: ");
        result.append(sort);
        result.append("\n");
        result.append("  reverse_sort: ");
        result.append(reverse_sort);
        result.append("\n");
        result.append("  subscription_update_interval: ");
        result.append(subscription_update_interval);
        result.append("\n");
        result.append("  update: ");
        result.append(update);
        result.append("\n");
        result.append("  obj_specs: ");
        result.append(obj_specs);
        result.append("\n");
    }
    
    // get methods
    public List<DirectoryObjectSpecifierType> getObjSpecs() {
        return obj_specs;
    }
    public void setObjSpecs(List<DirectoryObjectSpecifierType> obj_specs) {
        this.obj_specs = obj_specs;
    }

    /**
     * Convenience method to return all non-<code>null</code> {@link DirectoryObjectId}
     * specified in {@link #obj_specs}.
     *  
     * @return the {@link DirectoryObjectId}, if none found, an empty list is given
     */
    public List<DirectoryObjectId> getObjIds() {
    	// Specifiers without an id are skipped, so the result can be shorter than obj_specs; for
    	// example, three specifiers where one has a null id give two ids.
    	List<DirectoryObjectId> ids = null;
    	if (obj_specs != null) {
    		ids = new ArrayList<DirectoryObjectId>(obj_specs.size());
    		for (DirectoryObjectSpecifierType obj_spec : obj_specs) {
    			if (obj_spec.getId() != null)
    				ids.add(obj_spec.getId());
    		}
    	}

    	// Never return null
    	return Collections.unmodifiableList(ids == null ? new ArrayList<DirectoryObjectId>() : ids);
    }
    
    public Set<String> getReturnChildren() {
    	return return_children;
    }
    public void setReturnChildren(Set<String> return_children) {
    	this.return_children = return_children;
    }
    /**
     * Writes the inherited paging fields directly, with no range check.
     */
    public void setMax(Integer max) {
        this.max = max;
    }
    public void setStartAtPosition(Integer start_at_position) {
        this.start_at_position = start_at_position;
    }
    /**
     * @return Returns the sort.
     */
	public List<String> getSort() {
		return sort;
	}
	/**
	 * @param sort The new sort to set
	 */
	public void setSort(List<String> sort) {
		this.sort = sort;
	}
	public Boolean getReverseSort() {
		return reverse_sort;
	}
	public void setReverseSort(Boolean reverse_sort) {
		this.reverse_sort = reverse_sort;
	}
	public String getSubscriptionUpdateInterval() {
		return subscription_update_interval;
	}
	public void setSubscriptionUpdateInterval(String subscription_update_interval) {
		this.subscription_update_interval = subscription_update_interval;
	}
	public Boolean getUpdate() {
	    return update;
	}
	public void setUpdate(Boolean update) {
	    this.update = update;
	}
	public Boolean getAllowPartialResponse() {
	    return allow_partial_response;
	}

	public void setAllowPartialResponse(Boolean allow_partial_response) {
	    this.allow_partial_response = allow_partial_response;
	}

	/**
	 * Orders interval strings from shortest to longest, with "never" after all others. The ternary
	 * compares instead of subtracting, because subtracting Integer.MAX_VALUE from a small value
	 * would overflow.
	 */
	public static class IntervalComparator implements Comparator<String> {
		@Override
		public int compare(String firstInterval, String secondInterval) {
			int firstVal = convertIntervalToSeconds(firstInterval);
			int secondVal = convertIntervalToSeconds(secondInterval);
	 
			return (firstVal < secondVal ? -1 : (firstVal > secondVal ? 1 : 0));
		}
	 
		/**
		 * Parses the leading number and scales it by the last letter: "15m" gives 15 * 60 = 900,
		 * "1h" gives 3600, and "1s" gives 1 because s is left unscaled, while "never" maps to
		 * Integer.MAX_VALUE. "NEVER" fails in valueOf, an empty string fails in substring, and
		 * null fails on equals.
		 */
		public static int convertIntervalToSeconds(String intervalString) {
			int interval;
			if (!intervalString.equals(DirectoryRequest.SUBSCRIPTION_UPDATE_INTERVAL_NEVER)) {
				interval = Integer.valueOf(intervalString.substring(0, intervalString.length() - 1));
				if (intervalString.endsWith("h"))
					interval *= 3600;
				else if (intervalString.endsWith("m"))
					interval *= 60;
			} else
				interval =  Integer.MAX_VALUE;
			
			return interval;
		}		
	}

	/**
	 * Swaps the arguments to the shared forward comparator, so "never" sorts first and "1s" last.
	 */
	public static class ReverseIntervalComparator implements Comparator<String> {
		@Override
		public int compare(String firstInterval, String secondInterval) {
			return intervalComparator.compare(secondInterval, firstInterval);
		}
	}

	/**
	 * Shared instances; neither comparator has fields, so one instance of each serves every
	 * caller.
	 */
	public final static IntervalComparator intervalComparator = new IntervalComparator();
	public final static ReverseIntervalComparator reverseIntervalComparator = new ReverseIntervalComparator();

    @Override
    public String getMinimumLog() {
        // Only non-null fields are added, and return_children only when non-empty, so an unset
        // request logs as {} apart from obj_specs. return_children goes in as its toString text,
        // and sort as a JSON array.
        JSONObject jsonLog = new JSONObject();

        try {
            if(!CollectionUtil.isNullOrEmpty(return_children)) {
                jsonLog.put("return_children", return_children.toString());
            }

            if(sort != null) {
                jsonLog.put("sort", new JSONArray(sort));
            }

            if(reverse_sort != null) {
                jsonLog.put("reverse_sort", reverse_sort);
            }

            if(subscription_update_interval != null) {
                jsonLog.put("sub_interval", subscription_update_interval);
            }

            if(update != null) {
                jsonLog.put("update", update);
            }

            if(allow_partial_response != null) {
                jsonLog.put("allow_partial_response", allow_partial_response);
            }

            // The helper writes into jsonLog itself, so its return value is not needed here;
            // specifiers with ids appear under "ids", others under "obj_specs".
            DirectoryLogUtil.setCollectionJsonFields(jsonLog, "obj_specs", obj_specs);

        } catch (JSONException e) {
            // Fields added before the error remain in the returned string.
            log.warning("Error logging Directory Request : " + this.getMsgKey());
        }
        return jsonLog.toString();
    }
}
