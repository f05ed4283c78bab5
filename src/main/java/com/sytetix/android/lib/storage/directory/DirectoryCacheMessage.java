/*
 * Bundles a message key, an optional listener and positional arguments, stored under the keys
 * "arg0", "arg1" and so on in call order.
 */
package com.sytetix.android.lib.storage.directory;

import java.util.HashMap;
import java.util.Map;

public class DirectoryCacheMessage {

    public static final String ARGUMENT_PREFIX = "arg";
    private int messageKey;
    private Map<String, Object> arguments;
    private DirectoryListener listener;

    public DirectoryCacheMessage(int messageKey, DirectoryListener listener, Object... args) {
        this.messageKey = messageKey;
        this.listener = listener;
        arguments = new HashMap<>();
        int i = 0;
        for (Object arg : args) {
            arguments.put(ARGUMENT_PREFIX + i, arg);
            i++;
        }
    }

    public int getMessageKey() {
        return messageKey;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public DirectoryListener getListener() {
        return listener;
    }

    public Object getArgument(int idx) {
        String key = ARGUMENT_PREFIX + idx;
        // The check is on the key, not the value, so an argument passed as null returns null,
        // while an index past the last argument throws, e.g. 2 when only two were given.
        if (!arguments.containsKey(key)) {
            throw new RuntimeException("Unsupported arguemnt index for directory cache message : " + idx);
        }
        return arguments.get(key);
    }
}
