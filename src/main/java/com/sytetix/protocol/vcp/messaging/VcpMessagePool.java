/*
 * Recycles message objects of four kinds, with one lock-free queue per kind held in static fields
 * that all threads share. borrowMessage picks a borrow method from a type code, and returnMessage
 * picks a return method from the message's runtime class. Both throw RuntimeException for any
 * other kind. A borrow takes a pooled instance if one is waiting and otherwise constructs a new
 * one, so the pools start empty and grow only as messages are returned. Returned messages are
 * queued as they are, and this class does not reset them.
 */
package com.sytetix.protocol.vcp.messaging;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VcpMessagePool {

    /**
     * The queues are unbounded, so each pool holds as many messages as have been returned and not
     * borrowed again.
     */
    private static Queue<Syn> synPool = new ConcurrentLinkedQueue<Syn>();
    private static Queue<Ack> ackPool = new ConcurrentLinkedQueue<Ack>();
    private static Queue<Psh> pshPool = new ConcurrentLinkedQueue<Psh>();
    private static Queue<Fin> finPool = new ConcurrentLinkedQueue<Fin>();

    /**
     * Dispatches on the constants declared in VcpMessage; for example, the PSH type code yields
     * whatever borrowPsh() hands out, pooled or new.
     */
    public static VcpMessage borrowMessage(int messageType) {
        VcpMessage message;
        if (messageType == VcpMessage.SYN_MSG_TYPE) {
            message = borrowSyn();
        } else if (messageType == VcpMessage.ACK_MSG_TYPE) {
            message = borrowAck();
        } else if (messageType == VcpMessage.PSH_MSG_TYPE) {
            message = borrowPsh();
        } else if (messageType == VcpMessage.FIN_MSG_TYPE) {
            message = borrowFin();
        } else {
            throw new RuntimeException("Unsupported message type: " + messageType);
        }
        return message;
    }

    /**
     * A null message fails every instanceof test and reaches the final branch, where
     * message.getClass() throws NullPointerException.
     */
    public static <T extends VcpMessage> void returnMessage(T message) {
        if (message instanceof Syn) {
            returnSyn((Syn)message);
        } else if (message instanceof Ack) {
            returnAck((Ack)message);
        } else if (message instanceof Psh) {
            returnPsh((Psh)message);
        } else if (message instanceof Fin) {
            returnFin((Fin)message);
        } else {
            throw new RuntimeException("Unsupported message type: " + message.getClass().getName());
        }
    }

    public static Syn borrowSyn() {
        return removeOrCreateElement(synPool, Syn.class);
    }

    /**
     * After returning syn the caller must stop using it, since the next borrowSyn may hand the
     * same object to someone else; a null argument throws NullPointerException because
     * ConcurrentLinkedQueue rejects null elements.
     */
    public static void returnSyn(Syn syn) {
        synPool.add(syn);
    }

    public static Ack borrowAck() {
        return removeOrCreateElement(ackPool, Ack.class);
    }

    public static void returnAck(Ack ack) {
        ackPool.add(ack);
    }

    public static Psh borrowPsh() {
        return removeOrCreateElement(pshPool, Psh.class);
    }

    public static void returnPsh(Psh psh) {
        pshPool.add(psh);
    }

    public static Fin borrowFin() {
        return removeOrCreateElement(finPool, Fin.class);
    }

    public static void returnFin(Fin fin) {
        finPool.add(fin);
    }

    /**
     * Creates a new instance through the public no-argument constructor when the pool is empty.
     * Reflection failures are rethrown unchecked. poll() takes and tests in one step, since another
     * thread may empty the pool between an isEmpty() check and a remove().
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
