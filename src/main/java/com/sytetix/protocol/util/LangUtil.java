package com.sytetix.protocol.util;

public class LangUtil
{
    /**
     * Null-safe object equals comparison between two possibly null objects
     *
     * @param o1 - first object
     * @param o2 - second object
     * @return true if the two objects are both null or equal.
     */
    public static boolean safeEquals(Object o1, Object o2)
    {
        if (o1 == null)
        {
            return o2 == null;
        }
        else if (o2 == null)
        {
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Returns false when the first object is null
     *
     * @param o1 - first object
     * @param o2 - second object
     * @return true if the first object is non-null and equal to the second.
     */
    public static boolean safeEqualsNotNull(Object o1, Object o2)
    {
        // Unlike safeEquals, two nulls give false here. The result follows o1's equals.
        if (o1 == null)
        {
            return false;
        }
        return o1.equals(o2);
    }
}
