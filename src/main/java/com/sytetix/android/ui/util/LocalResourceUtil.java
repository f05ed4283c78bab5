/*
 * Looks up resources by name in the app's own package and turns them into ids, android.resource
 * URIs or file descriptors. The name-based methods use the same getIdentifier lookup, and the
 * descriptor methods build on the raw-resource id.
 */
package com.sytetix.android.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileDescriptor;

public class LocalResourceUtil {
    public static int getRawResourceIdFromFileName(Context context,
                                                   String name) {
        return getResourceId(context, name, "raw");
    }

    public static Uri getRawResourceUriFromFileName(Context context,
                                                    String name) {
        return getResourceUri(context, name, "raw");
    }

    public static int getResourceId(Context context,
                                    String name,
                                    String resourceType) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources()
            .getIdentifier(name, resourceType, context.getPackageName());
    }

    public static Uri getResourceUri(Context context,
                                     String name,
                                     String resourceType) {
        int resourceId =
            context.getResources()
                .getIdentifier(name, resourceType, context.getPackageName());
        // An unknown name still gives a URI, one that ends in /0.
        return getResourceUri(context, resourceId);
    }

    public static Uri getResourceUri(Context context, int resourceId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
            context.getPackageName() + "/" + resourceId);
    }
    public static AssetFileDescriptor getRawAssetFdFromFileName(Context context,String name){
        int resourceId = getRawResourceIdFromFileName(context,name);
        return context.getResources().openRawResourceFd(resourceId);
    }
    /**
     * Returns only the FileDescriptor, without the AssetFileDescriptor's start offset and length;
     * callers that need those should use getRawAssetFdFromFileName.
     */
    public static FileDescriptor getRawFdFromFileName(Context context,String name){
        AssetFileDescriptor fd = getRawAssetFdFromFileName(context,name);
        FileDescriptor fileDescriptor = null;
        if (null!=fd){
            fileDescriptor = fd.getFileDescriptor();
        }
        return fileDescriptor;
    }
}
