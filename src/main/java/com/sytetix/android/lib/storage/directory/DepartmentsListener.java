/*
 * Directory update listener that also receives department data as a plain Object.
 */
package com.sytetix.android.lib.storage.directory;

public interface DepartmentsListener extends DirectoryUpdateListener {

    public void onDepartmentsReceived(Object mentionableObject);
}
