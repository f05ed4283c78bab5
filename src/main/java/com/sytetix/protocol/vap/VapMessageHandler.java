/*
 * Base class for handlers of one sent and received type pair: subclasses implement the sent,
 * received, error and delivery-failure callbacks and use the notify methods to pass each event to
 * every registered listener in registration order. The router reads the two types from the
 * subclass's generic superclass to choose which handlers get a response.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class VapMessageHandler<S extends VapMessage, R extends VapMessage> {
    /**
     * Listeners are called in the order registered, duplicates included.
     */
    private List<VapMessageListener<S, R>> listeners = new ArrayList<>();

    protected VapMessageHandler() {}

    public void registerListener(VapMessageListener<S, R> listener) {
        this.listeners.add(listener);
    }

    protected abstract void receivedMessage(R msg, long time);

    protected abstract void sentMessage(S msg, long time);

    protected abstract void receivedError(ErrorMessage error, S sentMessage, long time);

    protected abstract void sentError(ErrorMessage error, long time);

    protected abstract void couldNotDeliverMessage(S msg, long time);

    protected void notifyListenersOfSend(S message) {
        for (VapMessageListener<S, R> listener : this.listeners) {
            listener.sentVapMessage(message);
        }
    }

    protected void notifyListenersOfReceipt(R message) {

        for (VapMessageListener<S, R> listener : this.listeners) {
            listener.receivedVapMessage(message);
        }

    }

    protected void notifyListenersOfError(ErrorMessage error, S sentMessage) {

        for (VapMessageListener<S, R> listener : this.listeners) {
            listener.receivedVapError(error, sentMessage);
        }
    }

    protected void notifyListenersOfDeliveryFailure(S message) {

        for (VapMessageListener<S, R> listener : this.listeners) {
            listener.couldNotDeliverVapMessage(message);
        }
    }

    /**
     * Reads the type arguments of the direct generic superclass, so a subclass must extend
     * VapMessageHandler<S, R> directly with its arguments, or the cast fails.
     */
    protected Type[] getParameterizedTypes() {
        ParameterizedType pType = (ParameterizedType) getClass().getGenericSuperclass();
        return pType.getActualTypeArguments();
    }

    protected Type getSendingType() {
        return getParameterizedTypes()[0];
    }

    protected Type getReceivingType() {
        return getParameterizedTypes()[1];
    }

}
