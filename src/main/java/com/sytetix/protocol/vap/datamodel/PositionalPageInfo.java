package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

/**
 * During searches, this class is used to define the boundaries
 * for returned result sets.  It contains info to define a starting
 * position and the number of entries to return.
 *
 */

public class PositionalPageInfo implements Serializable{

    /**
     * These are boxed, so either bound can be null when not given. Unboxing a null throws
     * NullPointerException.
     */
    private Integer max;
    private Integer start_at_position;
    
    
    public Integer getMax()
    {
        return max;
    }

    public Integer getStart_at_position()
    {
        return start_at_position;
    }

}
