package com.sytetix.protocol.vap.datamodel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This a map of contacts from a Role search.
 *
 * It is thread safe.
 * @param <K> - A contact type
 */
public class RoleSearchMap<K extends Profile> extends ConcurrentHashMap<K, Boolean>
{
    @Override
    public Boolean put(K key, Boolean value)
    {
        // Mark the key as a role search entry so its assignments count for equality.
        key.setRoleSearchEntry(true);
        // The flag is set before insertion so the key is hashed with its role search fields.
        return super.put(key, value);
    }
}
