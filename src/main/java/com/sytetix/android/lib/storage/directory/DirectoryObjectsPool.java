/*
 * Keeps static queues of reusable DirectoryObjectId and DirectoryCacheNode instances, so callers
 * can borrow and return objects instead of allocating new ones. initialize pre-fills each queue
 * with 2000 objects. A borrow polls a queue and, when the queue is empty, falls back to reflective
 * construction, so borrowing works even before initialize. Node borrows reset the node from the
 * given id, user, session or attachment before handing it out. Returns reset the object and
 * requeue it only while its queue is below the cap.
 */
package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DirectoryObjectsPool {
    /**
     * Size cap for each queue: initialize adds exactly this many objects, and returns stop
     * requeueing once a queue holds this many.
     */
    private static final int MAX_POOL_SIZE = 2000;

    private static Queue<DirectoryObjectId> directoryObjectIdPool = new ConcurrentLinkedQueue<DirectoryObjectId>();
    private static Queue<DirectoryCacheNode> directoryCacheNodePool = new ConcurrentLinkedQueue<DirectoryCacheNode>();

    // lifecycle

    // Fills the pools only when both are empty; returns whether they were filled
    public static boolean initialize() {
        if (directoryObjectIdPool.isEmpty() && directoryCacheNodePool.isEmpty()) {
            for (int i=0; i< MAX_POOL_SIZE; i++){
                directoryObjectIdPool.add(new DirectoryObjectId());
                directoryCacheNodePool.add(new DirectoryCacheNode());
            }
            return true;
        }
        return false;
    }

    // Directory Object Id
    public static DirectoryObjectId borrowDirectoryObjectId() {
        return removeOrCreateElement(directoryObjectIdPool, DirectoryObjectId.class);
    }

    public static void returnDirectoryObjectId(DirectoryObjectId directoryObjectId) {
        // If the pool is full, the id is not reset or kept, and is simply dropped.
        if (directoryObjectIdPool.size() < MAX_POOL_SIZE) {
            directoryObjectId.reset();
            directoryObjectIdPool.add(directoryObjectId);
        }
    }

    // Directory Cache Node
    public static DirectoryCacheNode borrowDirectoryCacheNode(DirectoryObjectId objId) {
        DirectoryCacheNode directoryCacheNode = removeOrCreateElement(directoryCacheNodePool, DirectoryCacheNode.class);
        directoryCacheNode.reset(objId);
        return directoryCacheNode;
    }

    public static DirectoryCacheNode borrowDirectoryCacheNode(User user) {
        DirectoryCacheNode directoryCacheNode = removeOrCreateElement(directoryCacheNodePool, DirectoryCacheNode.class);
        directoryCacheNode.reset(user, true);
        return directoryCacheNode;
    }

    public static DirectoryCacheNode borrowDirectoryCacheNode(User user, String sessionId) {
        DirectoryCacheNode directoryCacheNode = removeOrCreateElement(directoryCacheNodePool, DirectoryCacheNode.class);
        directoryCacheNode.reset(user, sessionId);
        return directoryCacheNode;
    }

    public static DirectoryCacheNode borrowDirectoryCacheNode(User user, Attachment attachment) {
        DirectoryCacheNode directoryCacheNode = removeOrCreateElement(directoryCacheNodePool, DirectoryCacheNode.class);
        directoryCacheNode.reset(user, attachment);
        return directoryCacheNode;
    }


    public static void returnDirectoryCacheNode(DirectoryCacheNode directoryCacheNode) {
        if (directoryCacheNodePool.size() < MAX_POOL_SIZE) {
            directoryCacheNode.reset();
            directoryCacheNodePool.add(directoryCacheNode);
        } else {
            returnDirectoryObjectId(directoryCacheNode.getObjId());
        }
    }

    /**
     * Shared borrow path: poll yields null on an empty queue, and then a fresh instance is made
     * through the no-argument constructor, with reflection failures rethrown unchecked.
     */
    private static <T> T removeOrCreateElement(Queue<T> queue, Class<T> clazz) {
        T element = queue.poll();
        if (element == null) {
            try {
                element = clazz.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return element;
    }

}
