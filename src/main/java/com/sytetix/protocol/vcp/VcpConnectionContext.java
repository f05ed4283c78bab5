/*
 * Drives one VCP connection through a state machine whose states are Closed, SynWaiting, Listening
 * and Established. Callers fire events through the synchronized transition methods on the context,
 * which record the transition name and hand the event to the current state object. That state
 * calls actions on the owning VcpConnection and then either moves to a new state or stays where it
 * is. State objects are shared static singletons with no per-connection data, so everything a
 * connection needs is reached through the context's owner. A client goes Closed, SynWaiting,
 * Established; a server goes Closed, Listening, Established; Close, FIN and timeouts lead back to
 * Closed.
 */
package com.sytetix.protocol.vcp;

import com.sytetix.protocol.vcp.messaging.Ack;
import com.sytetix.protocol.vcp.messaging.Fin;
import com.sytetix.protocol.vcp.messaging.Psh;
import com.sytetix.protocol.vcp.messaging.Syn;
import com.sytetix.protocol.vcp.messaging.VcpMessage;

public class VcpConnectionContext
    extends statemap.FSMContext
{
    //---------------------------------------------------------------
    // Member methods.
    //

    public VcpConnectionContext(final VcpConnection owner)
    {
        // Without an explicit state a new context starts Closed, the only state that acts on
        // StartClient and StartServer rather than passing them to a default handler.
        super(VcpConnectionFsm.Closed);

        _owner = owner;

        return;
    }

    public VcpConnectionContext(final VcpConnection owner,
                              final VcpConnectionState initState)
    {
        // Any state may be passed here; its Entry action does not run until enterStartState() is
        // called.
        super(initState);

        _owner = owner;

        return;
    }

    @Override
	public synchronized void enterStartState()
    {
        // Runs the entry action of the current state; only Established has one (it tells the owner
        // the connection is established), so for a context built in Closed this does nothing.
        getState().Entry(this);

        return;
    }

    public synchronized void Close(String reason)
    {

        // The name is stored before dispatch because the base Default handler reads it through
        // getTransition() to build its TransitionUndefinedException message; it is reset to empty
        // once the state returns normally.
        mTransition = "Close";
        getState().Close(this, reason);
        mTransition = "";

        return;
    }

    public synchronized void ProcessAck(Ack message)
    {

        mTransition = "ProcessAck";
        getState().ProcessAck(this, message);
        mTransition = "";

        return;
    }

    public synchronized void ProcessFin(Fin message)
    {

        mTransition = "ProcessFin";
        getState().ProcessFin(this, message);
        mTransition = "";

        return;
    }

    public synchronized void ProcessPsh(Psh message)
    {

        mTransition = "ProcessPsh";
        getState().ProcessPsh(this, message);
        mTransition = "";

        return;
    }

    public synchronized void ProcessSyn(Syn message)
    {

        mTransition = "ProcessSyn";
        getState().ProcessSyn(this, message);
        mTransition = "";

        return;
    }

    /**
     * Closed ignores this event; the other three states pass the message and their own state name
     * to the owner.
     */
    public synchronized void ProcessUnexpectedMessage(VcpMessage message)
    {

        mTransition = "ProcessUnexpectedMessage";
        getState().ProcessUnexpectedMessage(this, message);
        mTransition = "";

        return;
    }

    public synchronized void ReceiveAckTimeout()
    {

        mTransition = "ReceiveAckTimeout";
        getState().ReceiveAckTimeout(this);
        mTransition = "";

        return;
    }

    /**
     * Only Established turns this into a PSH; in Closed the data is dropped silently, and in
     * SynWaiting or Listening it goes to the owner's default callback.
     */
    public synchronized void Send(byte[] vcpData)
    {

        mTransition = "Send";
        getState().Send(this, vcpData);
        mTransition = "";

        return;
    }

    public synchronized void SendAckTimeout()
    {

        mTransition = "SendAckTimeout";
        getState().SendAckTimeout(this);
        mTransition = "";

        return;
    }

    public synchronized void StartClient()
    {

        mTransition = "StartClient";
        getState().StartClient(this);
        mTransition = "";

        return;
    }

    public synchronized void StartServer()
    {

        mTransition = "StartServer";
        getState().StartServer(this);
        mTransition = "";

        return;
    }

    /**
     * Only Established closes on this event; SynWaiting and Listening pass it to their default
     * owner callback.
     */
    public synchronized void TransportTimeout()
    {

        mTransition = "TransportTimeout";
        getState().TransportTimeout(this);
        mTransition = "";

        return;
    }

    /**
     * Throws StateUndefinedException instead of returning null, which is what any caller gets
     * after clearState() has emptied the state while a transition's actions run, including an
     * owner action that fires another event on the same thread.
     */
    public VcpConnectionState getState()
    {
        if (mState == null)
        {
            throw(
                new statemap.StateUndefinedException());
        }

        return ((VcpConnectionState) mState);
    }

    protected VcpConnection getOwner()
    {
        return (_owner);
    }

    /**
     * Null is rejected so every state's actions can dereference the owner without checks; because
     * the field is transient it is not carried through serialization and has to be set again here.
     */
    public void setOwner(VcpConnection owner)
    {
        if (owner == null)
        {
            throw(
                new NullPointerException(
                    "null owner"));
        }
        else
        {
            _owner = owner;
        }

        return;
    }

    //---------------------------------------------------------------
    // Member data.
    //

    transient private VcpConnection _owner;

    //---------------------------------------------------------------
    // Inner classes.
    //

    static abstract class VcpConnectionFsm
    {

        //-----------------------------------------------------------
        // Constants.
        //

        public static final VcpConnectionFsm_Closed Closed = 
            new VcpConnectionFsm_Closed("VcpConnectionFsm.Closed", 0);
        /**
         * These constants are the only state instances and are shared by every context, so states
         * must keep no connection data of their own; the second argument is the state's numeric
         * id.
         */
        public static final VcpConnectionFsm_SynWaiting SynWaiting = 
            new VcpConnectionFsm_SynWaiting("VcpConnectionFsm.SynWaiting", 1);
        public static final VcpConnectionFsm_Listening Listening = 
            new VcpConnectionFsm_Listening("VcpConnectionFsm.Listening", 2);
        public static final VcpConnectionFsm_Established Established = 
            new VcpConnectionFsm_Established("VcpConnectionFsm.Established", 3);
        private static final VcpConnectionFsm_Default Default = 
            new VcpConnectionFsm_Default("VcpConnectionFsm.Default", -1);

    }

    /**
     * Common superclass of the concrete states; it adds nothing to VcpConnectionState, so an event
     * a concrete state does not override reaches that state's own Default method.
     */
    protected static class VcpConnectionFsm_Default
        extends VcpConnectionState
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        protected VcpConnectionFsm_Default(final String name,
                                                final int id)
        {
            super(name, id);
        }

    }


    /**
     * Base behaviour sends every event to Default(), which throws TransitionUndefinedException
     * naming the state and transition; each concrete state overrides the events it handles and
     * also overrides Default.
     */
    public static abstract class VcpConnectionState
        extends statemap.State
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        protected VcpConnectionState(final String name,
                                          final int id)
        {
            super(name, id);
        }

        protected void Close(VcpConnectionContext context, String reason)
        {
            Default(context);
        }

        protected void ProcessAck(VcpConnectionContext context, Ack message)
        {
            Default(context);
        }

        protected void ProcessFin(VcpConnectionContext context, Fin message)
        {
            Default(context);
        }

        protected void ProcessPsh(VcpConnectionContext context, Psh message)
        {
            Default(context);
        }

        protected void ProcessSyn(VcpConnectionContext context, Syn message)
        {
            Default(context);
        }

        protected void ProcessUnexpectedMessage(VcpConnectionContext context, VcpMessage message)
        {
            Default(context);
        }

        protected void ReceiveAckTimeout(VcpConnectionContext context)
        {
            Default(context);
        }

        protected void Send(VcpConnectionContext context, byte[] vcpData)
        {
            Default(context);
        }

        protected void SendAckTimeout(VcpConnectionContext context)
        {
            Default(context);
        }

        protected void StartClient(VcpConnectionContext context)
        {
            Default(context);
        }

        protected void StartServer(VcpConnectionContext context)
        {
            Default(context);
        }

        protected void TransportTimeout(VcpConnectionContext context)
        {
            Default(context);
        }

        protected void Default(VcpConnectionContext context)
        {
            // getState() is still valid here because no transition clears the state before falling
            // through to this method.
            throw(
                new statemap.TransitionUndefinedException(
                    "State: " +
                    context.getState().getName() +
                    ", Transition: " +
                    context.getTransition()));
        }

        /**
         * Both hooks are no-ops unless overridden; only Established overrides Entry and no state
         * overrides Exit, so the Exit calls in the transitions below have no effect.
         */
        protected void Entry(VcpConnectionContext context) {}
        protected void Exit(VcpConnectionContext context) {}

    }

    /**
     * Idle state: only StartClient and StartServer act, and the empty Default override turns every
     * other event, including Close and late messages, into a no-op.
     */
    private static final class VcpConnectionFsm_Closed
        extends VcpConnectionFsm_Default
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        private VcpConnectionFsm_Closed(final String name,
                                              final int id)
        {
            super(name, id);
        }

        @Override
        protected void StartClient(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            // Exit runs before clearState so the old state is still current; clearState then
            // leaves the context stateless while the owner's actions run.
            this.Exit(context);
            context.clearState();
            try
            {
                owner.startClient();
                owner.sendSynRequest();
            }
            finally
            {
                // The target is set in finally, so even if startClient or sendSynRequest throws,
                // the context ends in SynWaiting and the exception still propagates to the caller.
                context.setState(VcpConnectionFsm.SynWaiting);
                context.getState().Entry(context);
            }

            return;
        }

        @Override
        protected void StartServer(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // The server side sends nothing yet; it waits in Listening for the peer's SYN.
                owner.startServer();
            }
            finally
            {
                context.setState(VcpConnectionFsm.Listening);
                context.getState().Entry(context);
            }

            return;
        }

        // Other transitions are ignored while closed.
        @Override
        protected void Default(VcpConnectionContext context) {}

    }

    /**
     * Client waiting for the SYN reply after sending its own SYN: Close and an acknowledge timeout
     * go to Closed without sending FIN, a SYN moves to Established, and ProcessAck, ProcessFin,
     * ProcessPsh, Send, SendAckTimeout, StartClient, StartServer and TransportTimeout fall to
     * Default.
     */
    private static final class VcpConnectionFsm_SynWaiting
        extends VcpConnectionFsm_Default
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        private VcpConnectionFsm_SynWaiting(final String name,
                                              final int id)
        {
            super(name, id);
        }

        @Override
        protected void Close(VcpConnectionContext context, String reason)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                owner.closeConnection(reason);
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

        @Override
        protected void Default(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            // Loopback pattern: the current state is saved and restored in finally without Exit or
            // Entry, so the owner's callback runs stateless and the context stays in SynWaiting
            // even if the callback throws.
            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                owner.defaultTransitionWhileSynWaiting();
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void ProcessSyn(VcpConnectionContext context, Syn message)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // The reply is processed before the ACK goes out; entering Established afterwards
                // triggers connectionEstablished on the owner.
                owner.receiveSynResponse(message);
                owner.sendAck();
            }
            finally
            {
                context.setState(VcpConnectionFsm.Established);
                context.getState().Entry(context);
            }

            return;
        }

        @Override
        protected void ProcessUnexpectedMessage(VcpConnectionContext context, VcpMessage message)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                // The state name is passed as a literal because getState() would throw here, the
                // state having just been cleared.
                owner.receiveUnexpectedMessage(message, "SynWaiting");
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void ReceiveAckTimeout(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // No FIN is sent here, unlike the acknowledge timeout in Established.
                owner.closeConnection("receive acknowledge timeout");
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

    }

    /**
     * Server waiting for a client's SYN; Close returns to Closed, a SYN moves to Established after
     * the SYN response is sent, and any other event goes to defaultTransitionWhileListening.
     */
    private static final class VcpConnectionFsm_Listening
        extends VcpConnectionFsm_Default
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        private VcpConnectionFsm_Listening(final String name,
                                              final int id)
        {
            super(name, id);
        }

        @Override
        protected void Close(VcpConnectionContext context, String reason)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                owner.closeConnection(reason);
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Reached by ProcessAck, ProcessFin, ProcessPsh, ReceiveAckTimeout, Send, SendAckTimeout,
         * StartClient, StartServer and TransportTimeout; the owner is told and the state is kept.
         */
        @Override
        protected void Default(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                owner.defaultTransitionWhileListening();
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void ProcessSyn(VcpConnectionContext context, Syn message)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // Unlike the client side, no separate ACK is sent; the SYN response is the only
                // reply before Established's entry action runs.
                owner.sendSynResponse(message);
            }
            finally
            {
                context.setState(VcpConnectionFsm.Established);
                context.getState().Entry(context);
            }

            return;
        }

        @Override
        protected void ProcessUnexpectedMessage(VcpConnectionContext context, VcpMessage message)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                owner.receiveUnexpectedMessage(message, "Listening");
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

    }

    /**
     * Open connection: ACK, PSH, Send and the send-acknowledge timer loop back to Established,
     * while Close, FIN, acknowledge timeout and transport timeout end in Closed.
     */
    private static final class VcpConnectionFsm_Established
        extends VcpConnectionFsm_Default
    {

        //-----------------------------------------------------------
        // Member methods.
        //

        private VcpConnectionFsm_Established(final String name,
                                              final int id)
        {
            super(name, id);
        }

        @Override
        protected void Entry(VcpConnectionContext context)
        {
            // Runs on every entry, whether from SynWaiting, from Listening, or from
            // enterStartState() on a context built in Established.
            context.getOwner().connectionEstablished();
        }

        @Override
        protected void Close(VcpConnectionContext context, String reason)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // If sendFin throws, closeConnection is skipped, yet the finally block still
                // leaves the context Closed.
                owner.sendFin();
                owner.closeConnection(reason);
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

        /**
         * Only ProcessSyn, StartClient and StartServer reach here in Established; the owner is
         * told and the state is kept.
         */
        @Override
        protected void Default(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                owner.defaultTransitionWhileEstablished();
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        /**
         * An ACK only updates the owner; the state does not change.
         */
        @Override
        protected void ProcessAck(VcpConnectionContext context, Ack message)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                owner.receiveAck(message);
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void ProcessFin(VcpConnectionContext context, Fin message)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // The FIN is recorded, acknowledged, then the connection is closed with the fixed
                // reason "received FIN"; no FIN is sent in reply.
                owner.receiveFin(message);
                owner.sendAck();
                owner.closeConnection("received FIN");
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

        @Override
        protected void ProcessPsh(VcpConnectionContext context, Psh message)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                // The ACK is sent before the payload is handed to the owner, so a receivePsh that
                // throws still leaves the PSH acknowledged.
                owner.sendAck();
                owner.receivePsh(message);
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void ProcessUnexpectedMessage(VcpConnectionContext context, VcpMessage message)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                owner.receiveUnexpectedMessage(message, "Established");
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void ReceiveAckTimeout(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // Sends FIN before closing, unlike TransportTimeout below, which closes without
                // one.
                owner.sendFin();
                owner.closeConnection("receive acknowledge timeout");
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

        @Override
        protected void Send(VcpConnectionContext context, byte[] vcpData)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                // Each Send call becomes one PSH carrying vcpData; the state is unchanged.
                owner.sendPsh(vcpData);
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void SendAckTimeout(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            VcpConnectionState state = context.getState();

            context.clearState();
            try
            {
                // Sends a standalone ACK when this event fires and stays Established.
                owner.sendAck();
            }
            finally
            {
                context.setState(state);
            }

            return;
        }

        @Override
        protected void TransportTimeout(VcpConnectionContext context)
        {
            VcpConnection owner = context.getOwner();

            this.Exit(context);
            context.clearState();
            try
            {
                // Closes with the reason "transport timeout" and sends no FIN.
                owner.closeConnection("transport timeout");
            }
            finally
            {
                context.setState(VcpConnectionFsm.Closed);
                context.getState().Entry(context);
            }

            return;
        }

    }

}
