package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.datamodel.VapDataType;

import java.io.Closeable;
import java.util.logging.Logger;

/**
 * The SytetixClient class is the main point of entry into the VAP protocol. All messages, both incoming and
 * outgoing, should be handled through an instance of this class.
 *
 * <p>Usage - At the application startup this class will be initialized with the SytetixClient.getClient method. This
 * will create a connection to VCP, all necessary components of processing the VAP protocol and allow the application
 * to make requests and receive notifications of events that occur on the VAP channel.</p>
 *
 * <p>The SytetixClient must be properly configured in the configuration object.</p>
 * <p/>
 * Example:<br/>
 * <p/>
 * <pre>
 *     SytetixClient.getClient();
 * </pre>
 * <p/>
 */

public class SytetixClient implements Closeable {

    /** singleton instance of this class */
    private static SytetixClient client;
    private static Logger log = Logger.getLogger(SytetixClient.class.getName());

    /**
     * The possible states that can be reached through
     * {@link SytetixConnectionListener}.
     */
    public enum ConnectionState {
        /**
         * isConnectionReady accepts only READY; CONNECTED alone does not count.
         */
        INIT, CONNECTING, CONNECTED, READY, CLOSED
    }

    /** manages the extended client communication over VAP */
    private ConnectionSupervisor connectionSupervisor;
    /** Manages access to chat related operations */
    private ChatManager chatManager;
    /** Access to AddressBook related operations */
    private DirectoryManager directoryManager;
    /** Access to Alarm related operations */
    private AlarmManager alarmManager;
    /** Access to Call related operations */
    private CallManager callManager;

    /**
     * The SytetixClient constructor opens a connection to the configured VCP instance and sets up components of
     * processing and handling messages in the protocol.
     */
    protected SytetixClient() {
        // Raw server messages are not logged by default.
        this(false);
    }

    /**
     * Creates a SytetixClient that has the option of logging all raw messages sent to the server. If the release
     * build is configured, the abridged printouts of the data model objects will be used.
     *
     * @param logRawServerMessages TRUE if raw messages sent and received from the server should be logged
     */
    SytetixClient(boolean logRawServerMessages) {
        // Sets a static flag that affects printouts across the whole process. Nothing here sets it
        // back to false.
        if (Configuration.releaseBuild ) {
            VapDataType.abridgePrintouts = true;
        }
        // The supervisor is created first because every manager takes its shared router, and most
        // also take its session manager.
        connectionSupervisor = new ConnectionSupervisor(false, logRawServerMessages);
        chatManager = new ChatManager(connectionSupervisor.getSessionManager(), connectionSupervisor.getMessageRouter());
        // DirectoryManager gets the router only, not the session manager.
        directoryManager = new DirectoryManager(connectionSupervisor.getMessageRouter());
        alarmManager = new AlarmManager(connectionSupervisor.getSessionManager(), connectionSupervisor.getMessageRouter());
        callManager = new CallManager(connectionSupervisor.getSessionManager(), connectionSupervisor.getMessageRouter());
    }

    /**
     * Static class method to get the shared instance of the client. This will automatically initialize the
     * communication layer and protocol level, and is the start of a connection to the chosen VCP instance.
     */
    public static SytetixClient getClient() {
        // Created on first call. After close() clears the field, the next call builds a new client
        // and a new connection.
        if (client == null) {
            client = new SytetixClient();
        }
        return client;
    }

    /**
     * Checks whether a SytetixClient object has been created and not closed.
     *
     * @return TRUE only if there is an existing SytetixClient
     */
    public static boolean doesExist() {
        // Returns false again after close().
        return client != null;
    }

    /**
     * Register a listener that will be notified of client state changes.
     *
     * @param listener the listener to add to the list of listeners
     */
    public void registerConnectionListener(SytetixConnectionListener listener) {
        connectionSupervisor.registerConnectionListener(listener);
    }

    /**
     * Returns the most recent state of this client connection in the lifecycle.
     *
     * @return the state of this connection
     */
    public ConnectionState getConnectionState() {
        return connectionSupervisor.getConnectionState();
    }

    /**
     * Returns TRUE when {@link #getConnectionState()} returns {@link ConnectionState#READY}.
     *
     * @return TRUE only if the connection to the VCP instance is ready for use
     */
    public boolean isConnectionReady() {
        return getConnectionState().equals(ConnectionState.READY);
    }

    /**
     * Asks the message router to reconnect. This can be used for reestablishing connections after an error has
     * occurred.
     */
    public void reconnect() {
        // Unlike resume(), this leaves the supervisor's automatic-reconnection flag unchanged, so
        // after suspend() it stays off.
        connectionSupervisor.getMessageRouter().reconnect();
    }

    /**
     * Used when user wants to suspend the client. It will set auto reconnect to false so that client can not reconnect
     * in the background, until user wants to resume. 
     */
    public void suspend() {
        log.info("Request connection supervisor to suspend and set attempt reconnection to false in connection supervisor");
        // Automatic reconnection is turned off before the router is suspended, and remains off
        // until resume().
        connectionSupervisor.setAttemptReconnection(false);
        connectionSupervisor.getMessageRouter().suspend();
    }
    
    /**
     * Called from UI when user has made a decision to resume the connection. It will set auto reconnect to true
     * mean, if something happens to the connection after this point, client can attempt the reconnection on its own.   
     */
    public void resume() {
        log.info("Request connection supervisor to resume a suspended connection");
        // The flag is restored before reconnecting, so failures after this point may reconnect on
        // their own.
        connectionSupervisor.setAttemptReconnection(true);  
        connectionSupervisor.getMessageRouter().reconnect();
    }
    
    /**
     * Asks the message router to reconnect to the given host name or ip address.
     *
     * @param address the address of the server in a string host name or IP address.
     */
    public void reconnect(String address) {
        connectionSupervisor.getMessageRouter().reconnect(address);
    }

    /** @return the session manager for the protocol */
    public SessionManager getSessionManager() {
        // Fetched from the supervisor on each call, unlike the other managers, which are stored in
        // fields.
        return connectionSupervisor.getSessionManager();
    }

    /** @return the chat manager for the protocol */
    public ChatManager getChatManager() {
        return chatManager;
    }

    /** @return the address book manager for the protocol */
    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    /** @return the alarm manager for the protocol */
    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    /** @return the call manager for the protocol */
    public CallManager getCallManager() {
        return callManager;
    }

    /**
     * Disconnects from the server and cleans up supporting objects.
     */
    @Override
    public void close() {
        log.info("Closing connection supervisor");
        connectionSupervisor.close();
        // Clearing the singleton lets getClient() build a new instance. This object keeps its
        // managers, which still use the closed supervisor's router.
        client = null;
    }

    /**
     * Turn on or off logging of raw messages heading out to the server and raw data coming in from the server.
     *
     * @param enabled specifies whether raw message logging should be enabled or disabled
     */
    public void logRawServerMessages(boolean enabled) {
        connectionSupervisor.logRawServerMessages(enabled);
    }
}
