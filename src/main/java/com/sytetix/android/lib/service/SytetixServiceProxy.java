package com.sytetix.android.lib.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.sytetix.android.lib.dns.DnsRequest;
import com.sytetix.android.lib.service.app.DirectoryProxy;
import com.sytetix.android.lib.service.server.SytetixServiceRunConfiguration;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcRestMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.system.AndroidUserAgent;
import com.sytetix.android.lib.system.UserAgent;
import com.sytetix.android.lib.voice.VoiceRequest;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.QueuedOutgoingMessenger;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.rest.FeedbackRequest;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.AssignmentSpecifier;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.CallHistoryRequestFilter;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectSpecifierType;
import com.sytetix.protocol.vap.datamodel.FilterRoleOption;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.PushData;
import com.sytetix.protocol.vap.datamodel.RoleLocation;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.AbstractWctpMessage;
import com.sytetix.protocol.vap.message.CallHistoryClearRequest;
import com.sytetix.protocol.vap.message.CallHistoryReadReceipt;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ConversationClearRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.RejectCall;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.WctpHistoryClearRequest;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpStatus;
import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * The SytetixServiceProxy is available to all clients of SytetixService.
 * <p>
 * This proxy isolates the apps from knowing much about the internals of
 * SytetixService. The proxy is a client of SytetixService.
 * <p>
 * The SytetixServiceProxy handles calls to SytetixService and passes the
 * messages to {@link MessageTrafficHandler#handleIncomingMessage} and
 * {@link MessageTrafficHandler#handleOutgoingMessage}.
 */
public class SytetixServiceProxy {

    /**
     * Directory side of the proxy, handed to DirectoryCache. Requests made between
     * startGroupingReqs and stopGroupingReqs are merged into a few batched DirectoryRequest
     * messages; all others are sent at once through the owning proxy.
     */
    public class SytetixDirectoryProxy implements DirectoryProxy {
        /**
         * Batch size threshold. See stopGroupingReqs for how many ids a batch ends up holding.
         */
        private static final int MAX_GROUPED_NODES = 20;
        /**
         * Stands in for a null subscription interval, which cannot be a ConcurrentHashMap key.
         */
        private static final String NULL_SUBSCRIPTION_INTERVAL_STRING = "never";
        private SytetixServiceProxy proxy;
        /**
         * Nesting depth of open groupings; requests are held back only while it is above zero.
         */
        private AtomicInteger groupingRequests = new AtomicInteger(0);
        /**
         * Pending grouped ids, keyed by subscription interval, then by requested field set, then
         * by update flag.
         */
        private Map<String, Map<Set<String>, Map<Boolean,Set<DirectoryObjectId>>>> groupedRequests;
        private DirectoryCacheMessageHandler dir;

        private SytetixDirectoryProxy(SytetixServiceProxy proxy) {
            this.proxy = proxy;
            groupedRequests = new ConcurrentHashMap<String, Map<Set<String>, Map<Boolean, Set<DirectoryObjectId>>>>();
        }

        public void setDirectoryCacheInstance(DirectoryCacheMessageHandler dir) {
            this.dir = dir;
        }

        @Override
        public void requestDirectoryRoot() {
            requestDirectory(null, null, null);
        }

        @Override
        public void requestTeams() {
            Set<String> fields = new HashSet<String>();
            fields.add("team");
            requestDirectoryObjects("team", fields);
        }

        @Override
        public void requestDepartments() {
            Set<String> fields = new HashSet<String>();
            fields.add("department");
            requestDirectoryObjects("department", fields);
        }

        @Override
        public void requestBuildings() {
            requestDirectoryObjects("location", Collections.singleton("location"));
        }

        @Override
        public void requestUsersWithinNode(DirectoryObjectId id, int startPosition, int max, String sortField) {
            DirectoryRequest request = VapMessage.borrowDirectoryRequest(id, Collections.singleton("user"), null);
            request.setStartAtPosition(startPosition);
            request.setMax(max);
            ArrayList<String> l = new ArrayList<String>();
            l.add(sortField);
            request.setSort(l);
            proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
        }

        @Override
        public void requestDirectoryObject(DirectoryObjectId id, Set<String> fields) {
            requestDirectory(id, fields, null);
        }

        public void requestDirectoryObjects(String objType, Set<String> fields) {
            requestDirectory(new DirectoryObjectId(objType), fields, null);
        }

        @Override
        public void requestDirectory(DirectoryObjectId id, Set<String> fields, String subscriptionInterval) {
            requestDirectory(id, fields, subscriptionInterval, false);
        }

        @Override
        public synchronized void requestDirectory(DirectoryObjectId id, Set<String> fields, String subscriptionInterval, boolean isUpdate) {
            // With no grouping open, the request is sent at once. Otherwise it is recorded and
            // sent from the outermost stopGroupingReqs.
            if(groupingRequests.get() == 0) {
                // No groupingRequests in progress
                // generate new request
                DirectoryRequest request = VapMessage.borrowDirectoryRequest(id == null ? null : new DirectoryObjectId(id.getId(), id.getObjType()), fields, subscriptionInterval);
                // The update flag is set only when a field set is given; an update request with
                // null fields goes out as a plain request.
                if(isUpdate && fields != null) {
                    request.setUpdate(true);
                }
                // send the request immediately
                proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
                if(dir != null && id != null) {
                    // Tells the directory cache which children were requested; skipped until
                    // setDirectoryCacheInstance has run.
                    dir.updateRequestedChildren(id, fields);
                }
            } else {
                // update existing request
                if(fields == null) {
                    fields = new HashSet<String>();
                }
                // ConcurrentHashMap rejects null keys, so a null interval is stored under the
                // "never" marker and a null field set as an empty set. When the batch is sent,
                // generateDirectoryRequest turns the marker back into a null interval.
                if(subscriptionInterval == null) {
                    subscriptionInterval = NULL_SUBSCRIPTION_INTERVAL_STRING;
                }
                // Requests are merged only when interval, field set and update flag all match. A
                // request that differs in any one of them is sent as a separate request.
                Map<Set<String>, Map<Boolean, Set<DirectoryObjectId>>> byFields = groupedRequests.get(subscriptionInterval);
                if(byFields == null) {
                    byFields = new ConcurrentHashMap<Set<String>, Map<Boolean, Set<DirectoryObjectId>>>();
                }
                Map<Boolean, Set<DirectoryObjectId>> byIsUpdate = byFields.get(fields);
                if(byIsUpdate == null) {
                    byIsUpdate = new ConcurrentHashMap<Boolean,Set<DirectoryObjectId>>();
                }
                Set<DirectoryObjectId> ids = byIsUpdate.get(isUpdate);
                if(ids == null) {
                    ids = Collections.newSetFromMap(new ConcurrentHashMap<DirectoryObjectId, Boolean>());
                }
                ids.add(id);
                byIsUpdate.put(isUpdate, ids);
                // The field set becomes a map key here. Callers must not change a set after
                // passing it in while grouping is active, or it will no longer hash to its entry.
                byFields.put(fields, byIsUpdate);
                groupedRequests.put(subscriptionInterval, byFields);
            }
        }

        @Override
        public void requestUpdate(DirectoryObjectId id, Set<String> fields, String subscriptionInterval) {
            requestDirectory(id, fields, subscriptionInterval, true);
        }

        @Override
        public void unsubscribe(List<DirectoryObjectId> ids) {

            // Each id is sent as a new DirectoryObjectId built from its id and object type.
            List<DirectoryObjectId> tempIds = new ArrayList<DirectoryObjectId>();
            for (DirectoryObjectId id : ids) {
                tempIds.add(new DirectoryObjectId(id.getId(), id.getObjType()));
            }
            DirectoryUnsubscribe unsubscribe = new DirectoryUnsubscribe(tempIds);
            proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_UNSUBSCRIBE_MSG_TYPE, unsubscribe);
        }
        
        public void unsubscribe(DirectoryObjectId id) {
            DirectoryUnsubscribe unsubscribe = new DirectoryUnsubscribe(new DirectoryObjectId(id.getId(), id.getObjType()));
            proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_UNSUBSCRIBE_MSG_TYPE, unsubscribe);
        }

        @Override
        public synchronized void startGroupingReqs() {
            // Each call must be matched by exactly one stopGroupingReqs; requests are held back
            // until the last one.
            groupingRequests.incrementAndGet();
        }

        private DirectoryRequest generateDirectoryRequest(DirectoryObjectId id, Set<String> fields,
                String subscriptionInterval, boolean isUpdate) {
            // The "never" marker is sent as a null interval, and the update flag is dropped for
            // it. The immediate path in requestDirectory drops the flag only when fields is null.
            DirectoryRequest request = VapMessage.borrowDirectoryRequest(id, fields, subscriptionInterval.equals(NULL_SUBSCRIPTION_INTERVAL_STRING) ? null : subscriptionInterval);
            if(isUpdate && !subscriptionInterval.equals(NULL_SUBSCRIPTION_INTERVAL_STRING)) {
                request.setUpdate(true);
            }
            return request;
        }

        @Override
        public synchronized void stopGroupingReqs() {
            // Requests are flushed only when the outermost stopGroupingReqs balances the first
            // startGroupingReqs, so nested groupings collect into one flush. A stop with no
            // matching start drives the counter below zero and throws instead of sending anything.
            if(groupingRequests.decrementAndGet() == 0) {

                List<String> subscriptionIntervals = new ArrayList<String>();
                subscriptionIntervals.addAll(groupedRequests.keySet());
                // Intervals are flushed in the order given by
                // DirectoryRequest.reverseIntervalComparator, so every request for one interval
                // goes out before any request for the next.
                Collections.sort(subscriptionIntervals, DirectoryRequest.reverseIntervalComparator);
                for(String subscriptionInterval : subscriptionIntervals) {
                    Map<Set<String>, Map<Boolean, Set<DirectoryObjectId>>> byFields = groupedRequests.get(subscriptionInterval);
                    for(Set<String> fields : byFields.keySet()) {
                        Map<Boolean, Set<DirectoryObjectId>> byIsUpdate = byFields.get(fields);
                        for(Boolean isUpdate : byIsUpdate.keySet()) {
                            Set<DirectoryObjectId> ids = byIsUpdate.get(isUpdate);
                            DirectoryRequest request = null;
                            // Each batch keeps accepting ids while it holds 20 or fewer
                            // specifiers, so a full batch carries 21. For example, 45 ids with the
                            // same interval, fields and update flag go out as three requests of
                            // 21, 21 and 3.
                            for(DirectoryObjectId id : ids) {
                                if(request != null) {
                                    if(request.getObjSpecs().size() > MAX_GROUPED_NODES) {
                                        proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
                                        // The id that overflowed the previous batch becomes the
                                        // first specifier of the new one, so no id is dropped at a
                                        // batch boundary.
                                        request = generateDirectoryRequest(id, fields, subscriptionInterval, isUpdate);
                                    }else {
                                        request.getObjSpecs().add(new DirectoryObjectSpecifierType(id));
                                    }
                                }else {
                                    request = generateDirectoryRequest(id, fields, subscriptionInterval, isUpdate);
                                }
                                // The directory cache is told about every batched id, whichever
                                // request carried it. This is skipped while dir is still null,
                                // before setDirectoryCacheInstance runs.
                                if(dir != null) {
                                    dir.updateRequestedChildren(id, fields);
                                }
                            }
                            if(request != null) {
                                proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
                            }
                            // Clearing each id set and then the outer map means nothing is resent
                            // on the next flush; a later grouping starts from empty maps.
                            ids.clear();
                        }
                    }
                }
                groupedRequests.clear();
            }else if(groupingRequests.get() < 0) {
                throw new RuntimeException("Unbalanced startGrouping/StopGrouping calls.");
            }
        }

        @Override
        public String requestUser(String username, String domain) {
            // The returned message key lets the caller match the server's reply to this request.
            DirectoryRequest request = VapMessage.borrowUserRequest(username, domain);
            proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
            return request.getMsgKey();
        }

        @Override
        public String requestUsers(List<String> usernames, String domain, boolean allowPartialResponse) {
            DirectoryRequest request = VapMessage.borrowUsersRequest(usernames, domain, allowPartialResponse);
            proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
            return request.getMsgKey();
        }

        @Override
        public String requestUser(String extension) {
            DirectoryRequest request = VapMessage.borrowUserRequestByExtension(extension);
            proxy.send(SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE, request);
            return request.getMsgKey();
        }

        @Deprecated
        public void updateProfile(Profile profile, String pin, String password, String oldPassword) {
            ProfileUpdate update = new ProfileUpdate(profile, pin, password, oldPassword);
            proxy.send(SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE, update);
        }

        @Override
        public void updateProfile(Profile profile, String pin) {
            ProfileUpdate update = new ProfileUpdate(profile, pin, null, null);
            proxy.send(SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE, update);
        }
    }

    private static Logger log = Logger.getLogger(SytetixServiceProxy.class .getName());
    protected Context context;
    private MessageTrafficHandler handler;
    private SytetixServiceConnection serviceConnection;
    private Messenger incomingMessenger;
    private QueuedOutgoingMessenger queuedOutgoingMessenger;
    /**
     * Decides whether resetServerConnection starts the service or only asks the running one to
     * reset.
     */
    private boolean serviceStarted = false;
    /**
     * Null until preferences are given. Logins and directory setup read the domain, client type
     * and build flag from it.
     */
    private SytetixSharedPreferences vsp;
    private Class<? extends SytetixService> sytetixServiceClass;

    /**
     * Constructs a SytetixServiceProxy, which represents your client to
     * SytetixService, and starts the given SytetixService class.
     * 
     * @param context
     *            The Android context used to start and bind the service
     * @param handler
     *            SytetixService and SytetixServiceProxy use a MessageTrafficHandler
     *            for processing messages sent or received. The handler has
     *            methods to handle incoming and outgoing traffic, as well as
     *            handling service connectivity changes.
     * @param vsp
     *            An instance of {@link SytetixSharedPreferences}, or null to
     *            start without connecting to a server
     * @param serviceConfiguration
     *            The {@link SytetixServiceRunConfiguration} passed to the
     *            started {@link SytetixService}
     * @param clazz
     *            The class of the service to start; must extend
     *            <code>SytetixService</code>
     */
    protected SytetixServiceProxy(Context context, MessageTrafficHandler handler,
            SytetixSharedPreferences vsp, SytetixServiceRunConfiguration serviceConfiguration,
            Class<? extends SytetixService> clazz) {
        if (vsp != null) {
            log.info("Starting Sytetix Service with clientType '"
                    + vsp.getClientType() + "' and connecting to url: "
                    + vsp.getVcpUrl());
        } else {
            log.info("Starting Sytetix Service without connecting to a server");
        }

        this.context = context;
        this.handler = handler;

        // Created before the service is started, so it is ready when onServiceConnected runs. The
        // no-argument Handler binds to the looper of the constructing thread, so the proxy must be
        // built on a thread that has one.
        this.incomingMessenger = new Messenger(new SytetixServiceMessageHandler());
        this.queuedOutgoingMessenger = new QueuedOutgoingMessenger();

        this.sytetixServiceClass = clazz;

        startSytetixService(vsp, serviceConfiguration);
    }

    /**
     * The simplest and common use of this constructor is to provide just the
     * context. If SytetixService is to be connected with a server, call
     * {@link #startServerConnection(SytetixSharedPreferences)} after
     * construction of the SytetixServiceProxy object.
     * 
     * @param context
     * @param handler
     * @param serviceConfiguration
     *            Pass an instance of {@link SytetixServiceRunConfiguration} for
     *            telling SytetixService what features to make available. See
     *            {@link SytetixServiceRunConfiguration}.
     */
    public SytetixServiceProxy(Context context, MessageTrafficHandler handler,
            SytetixServiceRunConfiguration serviceConfiguration) {
        this(context, handler, null, serviceConfiguration, SytetixService.class);
    }

    /**
     * Starts the default {@link SytetixService} with the given preferences.
     * 
     * @param context
     * @param handler
     * @param vsp
     * @param serviceConfiguration
     */
    public SytetixServiceProxy(Context context, MessageTrafficHandler handler,
            SytetixSharedPreferences vsp, SytetixServiceRunConfiguration serviceConfiguration) {
        this(context, handler, vsp, serviceConfiguration, SytetixService.class);
    }

    // *****************************************************************************************
    // Basic SytetixServiceProxy methods follow
    // *****************************************************************************************
    /**
     * Performs the internals of starting the SytetixService.
     * 
     * @param vsp
     *            An instance of {@link SytetixSharedPreferences}, or null
     * @param serviceConfiguration
     *            see
     *            {@link SytetixServiceProxy#SytetixServiceProxy(android.content.Context, MessageTrafficHandler, SytetixSharedPreferences, SytetixServiceRunConfiguration, Class)}
     */
    private void startSytetixService(SytetixSharedPreferences vsp,
            SytetixServiceRunConfiguration serviceConfiguration) {
        this.vsp = vsp;

        Intent i = new Intent(context, sytetixServiceClass);
        i.putExtra("serviceConfiguration", serviceConfiguration);
        
        if (vsp != null) {
            log.info("Starting Sytetix Service with clientType '"
                    + vsp.getClientType() + "' and connecting to url: "
                    + vsp.getVcpUrl());
        } else {
            log.info("Starting Sytetix Service without connecting to a server");
        }
        
        // The service is both started and bound. Starting keeps it alive after the app unbinds,
        // which is why stopSytetixService must also call stopService.
        context.startService(i);
        
        serviceConnection = new SytetixServiceConnection();
        context.bindService(i, serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Set as soon as the bind is requested, not when the connection is established.
        serviceStarted = true;
    }

    /**
     * Stops the SytetixService. All connections and state are destroyed. VERY
     * important to call from the Activity.onDestroy method
     */
    public void stopSytetixService() {
        // Both the binding and the started state have to be ended for the service to stop.
        context.unbindService(serviceConnection);
        serviceConnection = null;
        context.stopService(new Intent(context, sytetixServiceClass));
    }

    /**
     * Starts the SytetixService if it has not been started yet; otherwise asks
     * the running SytetixService to reset its server connection.
     * 
     * @param vspWithUrl
     *            The {@link SytetixSharedPreferences} instance with VCP url
     *            parameter filled
     * @param serviceConfiguration
     *            used only when the service is started
     * @see SytetixSharedPreferences#getVcpUrl()
     */
    public void resetServerConnection(SytetixSharedPreferences vspWithUrl,
            SytetixServiceRunConfiguration serviceConfiguration) {
        // Before the first start, the given preferences and configuration are used to start the
        // service. Afterwards they are ignored and only a reset request is sent.
        if (serviceStarted == false) {
            // service hasn't started yet, so just fire it up
            startSytetixService(vspWithUrl, serviceConfiguration);
        } else {
            send(SytetixIpcControlMessageType.RESET_SERVER_CONNECTION, null);
        }
    }
    
    public boolean isServerConnectionStarted() {
        // True as soon as preferences are stored, whether or not a server connection has been
        // made.
        return vsp != null;
    }

    /**
     * Call this method when starting up a connection to the server when the
     * preferences were not provided to the constructor of SytetixServiceProxy.
     * It stores the preferences and asks SytetixService to start the server
     * connection.
     * 
     * @param vsp
     *            the {@link SytetixSharedPreferences} object for proper starting
     *            of the connection; must not be null
     */
    public void startServerConnection(SytetixSharedPreferences vsp) {
        if (vsp == null) {
            throw new IllegalArgumentException(
                    "SytetixSharedPreferences arg cannot be null when starting a server connection");
        }
        // The preferences are stored even if send throws because the service is not bound yet.
        // onServiceConnected then starts the server connection with them.
        this.vsp = vsp;
        send(SytetixIpcControlMessageType.START_SERVER_CONNECTION, null);        
    }

    /**
     * @return true if the app is still connected ot the service; false if a
     *         disconnect has occurred
     */
    public boolean isConnectedToService() {
        return queuedOutgoingMessenger.isStarted();
    }

    /**
     * Send a message over to SytetixService with a given data object. The obj
     * will be wrapped in a Message object.
     * 
     * @param what
     *            The message type integer.
     * @param obj
     *            The object that be included in the message object.
     */
    public void send(int what, Object obj) {
        // Message.obtain takes the message from Android's shared message pool.
        Message msg = Message.obtain(null, what, obj);
        send(msg);
    }

    /**
     * Sends a message to the SytetixService if the message is approved by the
     * {@link MessageTrafficHandler#handleOutgoingMessage}.
     * 
     * @param msg
     */
    public void send(Message msg) {
        // While the app is not bound to the service, sending throws before the handler is
        // consulted. A message the handler rejects is dropped with only a warning.
        if (queuedOutgoingMessenger.isStarted()) {
            if (handler.handleOutgoingMessage(msg)) {
                queuedOutgoingMessenger.enqueueOutgoingMessage(msg);
            } else {
                log.warning("Handler denied sending of message type  " + msg.what 
                        + ", msgkey : " 
                        + (msg.obj != null
                                ? (msg.obj instanceof VapMessage ? ((VapMessage)msg.obj).getMsgKey() : String.valueOf(msg.obj))
                                : "msg.obj is null "));
            }
        } else {
            throw new RuntimeException(
                    "Can't send message to SytetixService because the app is not connected to it");
        }
    }

    // *****************************************************************************************
    // Various VAP messages follow; none of these take a Message as an argument.
    // Instead, they use primitives, like String, etc.
    // *****************************************************************************************
    @Deprecated
    public void logIn(String username, String password, AppInfo appInfo, PushData pushData) {
        logIn( new SytetixCaseInsensitiveString(username), password, appInfo, pushData);
    }
    /**
     * This log in version is for a traditional username/password authentication
     * login.
     * 
     * @param username
     * @param password
     * @param appInfo
     *            And instance of AppInfo with metadata about the SytetixService App sending the login request
     * @param pushData
     *            Push registration information needed by a normal log in
     */
    public void logIn(SytetixCaseInsensitiveString username, String password, AppInfo appInfo, PushData pushData) {
        // Needs preferences supplied through the constructor or startServerConnection, because the
        // domain and client type come from them.
        LoginRequest loginRequest = new LoginRequest(username, password, vsp.getDomain(),
                vsp.getClientType(), getDeviceInfo(), appInfo, pushData);

        send(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, loginRequest);
    }

    @Deprecated
    public void logInWithSessionToken(String username, String sessionToken, AppInfo appInfo) {
        logInWithSessionToken( new SytetixCaseInsensitiveString(username),  sessionToken, appInfo);
    }
    
    /**
     * This log in version is for a session-token authentication login.
     * 
     * @param username
     * @param sessionToken
     * @param appInfo
     *            And instance of AppInfo with metadata about the SytetixService App sending the login request
     * @return The MsgKey of the login request. This can be used to identify the login result 
     * when later processing the LoginResult  
     */
    public String logInWithSessionToken(SytetixCaseInsensitiveString username, String sessionToken, AppInfo appInfo) {
        LoginRequest loginRequest = new LoginRequest(true, username, sessionToken, vsp.getDomain(),
                vsp.getClientType(), getDeviceInfo(), appInfo);
        send(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, loginRequest);
        return loginRequest.getMsgKey();
    }

    public String logInWithSessionToken(SytetixCaseInsensitiveString username, String sessionToken, AppInfo appInfo,
            PushData pushData) {
        LoginRequest loginRequest = new LoginRequest(true, username,sessionToken, vsp.getDomain(),
                    vsp.getClientType(), getDeviceInfo(), appInfo, pushData);
        send(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, loginRequest);
        return loginRequest.getMsgKey();
    }

    public void logout() {
        send(SytetixIpcControlMessageType.LOGOUT_MSG_TYPE, null);
    }

    public void clientUpdate(PushData clientUpdatePushData) {
        ClientUpdate clientUpdate = new ClientUpdate(getDeviceInfo(), clientUpdatePushData);
        send(SytetixIpcControlMessageType.CLIENT_UPDATE_MSG_TYPE, clientUpdate);
    }

    @Deprecated
    public void sendContinueRequest(String username, String password, String msgKeyToContinue) {
        sendContinueRequest( new SytetixCaseInsensitiveString(username), password, msgKeyToContinue);
    }
    
    /**
     * Sends a continue request for the given message key.
     * 
     * @param username
     * @param password
     * @param msgKeyToContinue
     *            key of the message to continue
     */
    public void sendContinueRequest(SytetixCaseInsensitiveString username, String password, String msgKeyToContinue) {
        ContinueRequest continueRequest = new ContinueRequest(msgKeyToContinue, username, password);
        send(SytetixIpcControlMessageType.CONTINUE_MSG_TYPE, continueRequest);
    }

    public void verify(Integer session) {
        send(SytetixIpcControlMessageType.VERIFY_MSG_TYPE, session);
    }

    public void requestOptions(OptionRequest optionRequest) {
        send(SytetixIpcDirectoryMessageType.OPTION_REQ_MSG_TYPE, optionRequest);
    }

    public void changePassword(String currentPassword, String newPassword) {
        ProfileUpdate pu = new ProfileUpdate(null, null, newPassword, currentPassword);
        send(SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE, pu);

    }

    public void changePin(String pin, String currentPassword) {
        ProfileUpdate pu = new ProfileUpdate(null, pin, null, currentPassword);
        send(SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE, pu);
    }

    public void sendInvite(Contact c) {
        send(SytetixIpcDirectoryMessageType.ADD_CONTACT_MSG_TYPE, c);
    }

    public void sendChat(ChatMessage chatMessage) {
        send(SytetixIpcChatMessageType.CHAT_MSG_TYPE, chatMessage);
    }

    /**
     * Uses {@link VapMessage#borrowClientChat(GroupInfo, String, String, Boolean)},
     * and sends the message over to server.
     * 
     * @param recipient
     * @param sender
     * @param text
     * @return The {@link ChatMessage} object
     */
    public ChatMessage sendChat(GroupInfo recipient, String sender, String text, Boolean isPtt) {
        ChatMessage cm = VapMessage.borrowClientChat(recipient, sender, text, isPtt);
        sendChat(cm);
        return cm;
    }

    public ChatMessage sendChat(GroupInfo recipient, String sender, String text, String attachFileName, String attachURL, Boolean isPtt) {
        // isPtt is unboxed here, so this overload must not be given null.
        ChatMessage cm = VapMessage.borrowClientChat(recipient, sender, text, getAttachmentList(attachFileName, attachURL), isPtt.booleanValue());
        sendChat(cm);
        return cm;
    }

    /**
     * Builds the chat without sending it; the caller must send it, for example through
     * sendChat(ChatMessage).
     */
    public ChatMessage getChat(List<String> recipients, String sender, String text, String xmlData, Boolean isPtt) {
        return VapMessage.borrowClientChat(recipients, sender, text, xmlData, isPtt);
    }

    public ChatMessage getChat(List<String> recipients, String sender, String text, String xmlData, boolean isBroadcast, String attachFileName, String attachURL) {
        return VapMessage.borrowClientChat(recipients, sender, text, getAttachmentList(attachFileName, attachURL), xmlData, isBroadcast);
    }


    public void sendChat(String recipient, String sender, String text) {
        ChatMessage cm = VapMessage.borrowClientChat(recipient, sender, text);
        send(SytetixIpcChatMessageType.CHAT_MSG_TYPE, cm);
    }

    public void sendChat(String recipient, String sender, String attachFileName, String attachURL, String text) {
        ChatMessage cm = VapMessage.borrowClientChat(recipient, sender, getAttachmentList(attachFileName, attachURL), text);
        send(SytetixIpcChatMessageType.CHAT_MSG_TYPE, cm);
    }

    public void sendReadReceipt(String messageId, String conversationId, String userId) {
        send(SytetixIpcChatMessageType.READ_RECEIPT_MSG_TYPE, VapMessage.borrowReadReceipt(messageId, conversationId, userId));
    }

    public void clearConversation(String conversationId, String userId) {
        ConversationClearRequest conversationClearRequest = new ConversationClearRequest(conversationId, userId);
        send(SytetixIpcChatMessageType.CONVERSATION_CLEAR_REQUEST, conversationClearRequest);
    }

    public List<Attachment> getAttachmentList(String fileName, String attachmentURL) {
        // Always returns a one-element list, even when both the name and the URL are null.
        Attachment a = new Attachment(fileName, attachmentURL, false);

        List<Attachment> attachmentList = new ArrayList<Attachment>();
        attachmentList.add(a);

        return attachmentList;
    }

    public void requestChatHistory(String conversationId, Integer minMessageCount, String keyOfLastReceivedMessageInConversation) {
        ChatHistoryRequest ch = new ChatHistoryRequest(conversationId, minMessageCount, keyOfLastReceivedMessageInConversation);
        send(SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE, ch);
    }

    public String requestChatHistory(Integer minMessageCount, Integer maxMessageCount, boolean enterWindowMututally) {
        ChatHistoryRequest chr = new ChatHistoryRequest(minMessageCount, maxMessageCount);
        // The transient flag is set only when requested; otherwise the request keeps its default.
        if (enterWindowMututally) {
            chr.setTransient(true);
        }
        send(SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE, chr);
        return chr.getMsgKey();

    }
    
    /**
     * Requests chat history.
     * 
     * @param minMessageCount
     * @param maxMessageCount
     * @param conversationId
     *            optional
     * @return The normal VAP based string MsgKey that you can use to process in
     *         a chat avalanche that occurs as a result of this request.
     */
    public String requestChatHistory(Integer minMessageCount, Integer maxMessageCount, Integer minMessagesBeforeStartDateCount,
            String conversationId) {
        ChatHistoryRequest chr = new ChatHistoryRequest(minMessageCount, maxMessageCount, minMessagesBeforeStartDateCount, conversationId);
        send(SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE, chr);
        return chr.getMsgKey();
    }
    
    /**
     * Requests chat history within a date range.
     * 
     * @param minMessageCount
     * @param maxMessageCount
     * @param minMessagesBeforeStartDateCount
     * @param conversationId
     * @param startDate
     * @param endDate
     * @return The normal VAP based string MsgKey that you can use to process in
     *         a chat avalanche that occurs as a result of this request.
     */
    public String requestChatHistory(Integer minMessageCount,
            Integer maxMessageCount, Integer minMessagesBeforeStartDateCount,
            String conversationId, Date startDate, Date endDate) {
        ChatHistoryRequest chr = new ChatHistoryRequest(minMessageCount,
                maxMessageCount, minMessagesBeforeStartDateCount,
                conversationId, startDate, endDate);
        send(SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE, chr);
        return chr.getMsgKey();
    }

    public void requestConversationInfo(String conversationId) {
        ConversationInfoRequest cir = new ConversationInfoRequest(conversationId);
        send(SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE, cir);
    }

    public void requestConversationMute(String messageId, boolean mute) {
        ConversationMuteRequest cmr = new ConversationMuteRequest(messageId, mute);
        send(SytetixIpcChatMessageType.CONVERSATION_MUTE_REQUEST, cmr);
    }

    /**
     * Sends a typing notification. Will borrow a Message object with the
     * parameters and send a "user activity update" message with the
     * typing notification.
     * 
     * @param conversationId
     * @param msgId
     * @param userId
     */
    public void sendTypingNotification(String conversationId, String msgId, String userId) {
        send(SytetixIpcChatMessageType.USER_ACTIVITY_MSG_TYPE, VapMessage.borrowUserActivityUpdate(conversationId, msgId, userId, "typing"));
    }

    /**
     * Sends a user activity update with numeric conversation and message ids.
     * 
     * @param conversationId
     * @param msgId
     * @param activity
     */
    public void sendUserActivity(int conversationId, int msgId, String activity) {
        // Unlike sendTypingNotification, the ids are numbers converted to strings, the user id is
        // the fixed string "-1", and the activity is supplied by the caller.
        send(SytetixIpcChatMessageType.USER_ACTIVITY_MSG_TYPE, VapMessage.borrowUserActivityUpdate(Integer.toString(conversationId),
                Integer.toString(msgId), "-1", activity));
    }

    public void sendShiftSelection(ShiftSelection shiftSelection) {
        send(SytetixIpcDirectoryMessageType.SHIFT_SELECTION, shiftSelection);
    }

    public void requestShiftOptions(String userId) {
        ShiftOptionRequest sor = new ShiftOptionRequest(userId);
        send(SytetixIpcDirectoryMessageType.SHIFT_OPTION_REQ, sor);
    }

    public void sendPreferenceRequest(PrefRequest prefRequest) {
        send(SytetixIpcPreferencesMessageType.PREFERENCE_REQUEST_MSG_TYPE, prefRequest);
    }

    public void sendPreferenceUpdate(PrefUpdate prefUpdate) {
        send(SytetixIpcPreferencesMessageType.PREFERENCE_UPDATE_MSG_TYPE, prefUpdate);
    }

    public String requestFavorites() {
        String[] keysList = { "favorite_user", "favorite_unit", "favorite_team" };
        return requestFavorites(keysList);
    }

    public String requestFavorites(String[] keysList) {
        PrefRequest prRequest = new PrefRequest(Arrays.asList(keysList));
        send(SytetixIpcPreferencesMessageType.PREFERENCE_REQUEST_MSG_TYPE, prRequest);
        return prRequest.getMsgKey();
    }

    public String requestPref(boolean enterWindowMututally) {
        PrefRequest prRequest = new PrefRequest(new ArrayList<String>());
        if (enterWindowMututally) {
            prRequest.setTransient(true);
        }

        send(SytetixIpcPreferencesMessageType.PREFERENCE_REQUEST_MSG_TYPE, prRequest);
        return prRequest.getMsgKey();
    }

    public void sendWctpReply(WctpReply wr) {
        send(SytetixIpcAlarmMessageType.ALARM, wr);
    }

    public void sendWctpStatus(WctpStatus ws) {
        send(SytetixIpcAlarmMessageType.ALARM_STATUS, ws);
    }

    public String requestAlarmHistory(boolean enterWindowMututally) {
        WctpHistoryRequest wctpHistoryRequest = new WctpHistoryRequest();
        if (enterWindowMututally) {
            wctpHistoryRequest.setTransient(true);
        }

        return requestAlarmHistory(wctpHistoryRequest);
    }

    public String requestAlarmHistory(Integer minMessageCount, Integer sinceStartDate) {
        WctpHistoryRequest wctpHistoryRequest = new WctpHistoryRequest(minMessageCount, sinceStartDate);
        return requestAlarmHistory(wctpHistoryRequest);
    }

    public String requestAlarmHistory(Integer minMessageCount,
            Integer minMessagesBeforeStartDate, Date startDate, Date endDate) {
        WctpHistoryRequest wctpHistoryRequest = new WctpHistoryRequest(minMessageCount, minMessagesBeforeStartDate, startDate, endDate);
        return requestAlarmHistory(wctpHistoryRequest);
    }

    private String requestAlarmHistory(WctpHistoryRequest wctpHistoryRequest) {
        send(SytetixIpcAlarmMessageType.ALARM_HISTORY, wctpHistoryRequest);
        return wctpHistoryRequest.getMsgKey();
    }

    public void clearAlarms(List<AbstractWctpMessage> alarms) {
        WctpHistoryClearRequest whcr = new WctpHistoryClearRequest(alarms);
        send(SytetixIpcAlarmMessageType.ALARM_HISTORY_CLEAR_REQUEST, whcr);
    }

    public void voiceMakeOutgoingCall(String fromNumber, String toNumber) {
        // Outgoing and answered calls use the same request type. A null call id marks an outgoing
        // call, while answering passes the caller's id.
        voiceMakeCall(fromNumber, null, toNumber);
    }

    public void voiceAnswerIncomingCall(String fromNumber, String myCallId, String toNumber) {
        voiceMakeCall(fromNumber, myCallId, toNumber);
    }

    public void voiceAnswerIncomingCall(CallNotification cn, String toNumber) {
        // Answers using the caller's number and uuid taken from the notification.
        voiceAnswerIncomingCall(cn.getCallerNumber(), cn.getCallerUuid(), toNumber);
    }

    @Deprecated
    public void voiceMakeCall(String fromNumber, String myCallId, String toNumber) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_MAKE_CALL, null, fromNumber, toNumber, myCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceHangCall(SIPCallId sipCallId) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_HANG_CALL, sipCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceRejectCall(String callID) {
        RejectCall rc = new RejectCall(callID);
        log.info("Rejecting call: " + rc);
        send(SytetixIpcVoiceMessageType.REJECT_CALL, rc);
    }

    public void voiceSetCallOnHold(SIPCallId sipCallId) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_SET_CALL_ON_HOLD, sipCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceResumeCall(SIPCallId sipCallId) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_RESUME_CALL, sipCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceSendDTMF(SIPCallId sipCallId, DTMF dtmf) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_SEND_DTMF, sipCallId);
        vr.setDtmfId(dtmf);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceXferCall(SIPCallId xferFrom, String xferTo) {
        // Transfers to a number, using a different request type from the overload below, which
        // transfers onto another call.
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_XFER_CALL, null,
                xferTo, xferFrom);

        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceEnableStreamStatusUpdates(SIPCallId sipCallId) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_ENABLE_STREAM_UPDATES, sipCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceXferCall(SIPCallId callId, SIPCallId replacesCallId) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_ATT_XFER_CALL, callId);
        // The call being replaced is sent as the destination call id.
        vr.setDstCallId(replacesCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    /**
     * This is to be used when sending PBX extensions to an
     * <code>answering system</code> or <code>operator</code> on the
     * specified call.
     * 
     * @param sipCallId
     * @param extension
     */
    public void voiceDialPhoneExtension(SIPCallId sipCallId, String extension) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_SEND_EXT, sipCallId);
        vr.setExtension(extension);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public String voiceRequestCallHistory(Integer minMessageCount, Integer sinceStartDate) {
        CallHistoryRequest callHistoryRequest = new CallHistoryRequest(minMessageCount, sinceStartDate);
        send(SytetixIpcVoiceMessageType.CALL_HISTORY_REQUEST, callHistoryRequest);
        return callHistoryRequest.getMsgKey();
    }

    public String voiceRequestCallHistory(Integer minMessageCount,
            Integer minMessagesBeforeStartDate, Date startDate, Date endDate) {
        CallHistoryRequest callHistoryRequest = new CallHistoryRequest(minMessageCount, minMessagesBeforeStartDate, startDate,
                endDate);
        send(SytetixIpcVoiceMessageType.CALL_HISTORY_REQUEST, callHistoryRequest);
        return callHistoryRequest.getMsgKey();
    }

    public String voiceRequestCallHistory(Integer minMessageCount, boolean enterWindowMututally) {
        CallHistoryRequest callHistoryRequest = new CallHistoryRequest(minMessageCount);
        if (enterWindowMututally) {
            callHistoryRequest.setTransient(true);
        }

        send(SytetixIpcVoiceMessageType.CALL_HISTORY_REQUEST, callHistoryRequest);
        return callHistoryRequest.getMsgKey();
    }

    public String voiceRequestCallHistoryForUser(Integer minMessageCount, Integer sinceStartDate, BPartyInfo userInfo) {
        CallHistoryRequestFilter filter = null;

        // Builds a filter for the one kind of party the info holds. For any other type nothing is
        // sent, and null is returned instead of a message key.
        switch (userInfo.getType()) {
            case BPARTY_PHONE_NUMBER:
                filter = new CallHistoryRequestFilter(null, userInfo.getPhoneNumberData());
                break;
            case BPARTY_ROLE:
                RoleLocation rolePair = userInfo.getRoleData();
                FilterRoleOption ro = new FilterRoleOption(rolePair.getRole_id(), rolePair.getLocation_id());
                filter = new CallHistoryRequestFilter(ro);
                break;
            case BPARTY_USER:
                filter = new CallHistoryRequestFilter(userInfo.getUserData().getUserId(), null);
                break;
            default:
                return null;

        }
        CallHistoryRequest callHistoryRequest = new CallHistoryRequest(minMessageCount, sinceStartDate, filter);
        send(SytetixIpcVoiceMessageType.CALL_HISTORY_REQUEST, callHistoryRequest);
        return callHistoryRequest.getMsgKey();
    }

    public void voiceRequestClearCallHistory(List<Integer> id) {
        CallHistoryClearRequest chcr = new CallHistoryClearRequest(id);
        send(SytetixIpcVoiceMessageType.CALL_HISTORY_CLEAR_REQUEST, chcr);
    }

    public void voiceRequestCallStats(SIPCallId id) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_CALL_STATS, id);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceReplaceFromField(String from, String displayName) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_REPLACE_LOCAL_ACCOUNT, from, null, displayName, null, null, null);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voiceEnableMicrophone(SIPCallId sipCallId) {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_ENABLE_MIC, sipCallId);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void voicePrepareCallResources() {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_PREPARE_CALL, null);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void releasePreparedCallResources() {
        VoiceRequest vr = new VoiceRequest(VoiceRequest.ReqType.VREQ_DISCARD_PREPARED_CALL, null);
        send(SytetixIpcVoiceMessageType.VOICE_REQ_TYPE, vr);
    }

    public void sendCallHistoryReadReceipt(String textArg) {
        CallHistoryReadReceipt chrr = new CallHistoryReadReceipt(textArg);
        send(SytetixIpcVoiceMessageType.CALL_HISTORY_READ_RECEIPT, chrr);
    }

    public String sendSearchRequest(String message, String scope, Integer level, Integer limit) {
        SearchRequest request = new SearchRequest(message, scope, level, limit);
        send(SytetixIpcDirectoryMessageType.SEARCH_REQUEST_MSG_TYPE, request);
        return request.getMsgKey();
    }

    public void sendFeedback(String feedback, String feedbackLocation) {
        FeedbackRequest fr = new FeedbackRequest(
                DirectoryCache.getDirectory().getLoggedInUser()
                        .getDisplayName(), feedback, feedbackLocation);
        send(SytetixIpcRestMessageType.FEEDBACK_REQUEST, fr);
    }

    public void initializeDirectoryCache(User user, String sessionToken) {
        SytetixDirectoryProxy vdp = new SytetixDirectoryProxy(this);
        // The cache is created with the new directory proxy before the proxy can point back at it;
        // until setDirectoryCacheInstance below runs, the proxy skips its cache updates. The
        // stored preferences must be non-null here, while the directory limit is read from
        // SytetixSharedPreferences.getInstance(context).
        DirectoryCache.init(user, sessionToken, SytetixSharedPreferences.getInstance(context).getDirLimit(), vdp, vsp.isReleaseBuild());
        vdp.setDirectoryCacheInstance(DirectoryCache.getDirectory());
    }


    // *****************************************************************************************
    // Basic other SytetixServiceProxy methods that just deal with the service in
    // some way
    // *****************************************************************************************
    /**
     * This is useful for suspending the SytetixService due to your app going to
     * the background, etc.
     */
    public void suspendServerConnection() {
        send(SytetixIpcControlMessageType.SUSPEND_SERVER_CONNECTION, null);
    }

    /**
     * This is useful for resuming the SytetixService due to your app coming from
     * the background, etc. Use if you've called
     * {@link #suspendServerConnection()}.
     */
    public void resumeServerConnection() {
        send(SytetixIpcControlMessageType.RESUME_SERVER_CONNECTION, null);
    }

    /**
     * Sends a notification to SytetixService for showing the service.
     * 
     * @param notification
     *            A Notification object that is defined how you like a user to
     *            see the SytetixService
     */
    public void showSytetixServiceNotification(Notification notification) {
        send(SytetixIpcControlMessageType.RUN_SERVICE_IN_FOREGROUND, notification);
    }

    /**
     * Asks SytetixService to move itself to the background within Android.
     */
    public void moveSytetixServiceToTheBackground() {
        send(SytetixIpcControlMessageType.RUN_SERVICE_IN_BACKGROUND, null);
    }

    /**
     * Issues a request to SytetixService to get the authenticated user and
     * login-post data.
     */
    public void requestSessionStatus() {
        send(SytetixIpcControlMessageType.REQUEST_SESSION_STATUS, null);
    }

    /**
     * Issue a request to SytetixService to get information about the
     * authenticated user.
     */
    public void requestLoggedInUserInfo() {
        send(SytetixIpcControlMessageType.REQUEST_LOGGED_IN_USER_INFO, null);
    }

    /**
     * Asks the running SytetixService to reset its server connection.
     */
    public void resetServerConnection() {
        send(SytetixIpcControlMessageType.RESET_SERVER_CONNECTION, null);
    }

    // *****************************************************************************************
    // Methods for areas outside of plain directory, such as DRO, or org object
    // actions. Will interface with the service and get these executed.
    // *****************************************************************************************

    public void addPatientAssignment(DirectoryObjectId patientId) {
        List<AssignmentSpecifier> assignmentSpec = Collections.singletonList(new AssignmentSpecifier(null, patientId));
        addAssignments(assignmentSpec);
    }

    public void removePatientAssignment(DirectoryObjectId patientId) {
        List<AssignmentSpecifier> assignmentSpec = Collections.singletonList(new AssignmentSpecifier(null, patientId));
        removeAssignments(assignmentSpec);
    }

    /**
     * Pushes the Message for adding a collection of assignments as a request.
     * Does not check for authorization here.
     * 
     * @param assignments
     */
    public void addAssignments(List<AssignmentSpecifier> assignments) {
        send(SytetixIpcDirectoryMessageType.ADD_ASSIGNMENTS_MSG_TYPE, VapMessage.borrowAddAssignments(assignments));
    }

    /**
     * Pushes the Message for removing a collection of assignments as a
     * request. Does not check for authorization here.
     * 
     * @param as
     */
    public void removeAssignments(List<AssignmentSpecifier> as) {
        send(SytetixIpcDirectoryMessageType.REMOVE_ASSIGNMENTS_MSG_TYPE, VapMessage.borrowRemoveAssignments(as));
    }

    /**
     * Sends a request to audit the fact that a directory object, such as a
     * patient, is displayed on the screen.
     * 
     * @param patientId
     *            The ID of the patient object.
     */
    public void auditDirectoryDisplay(DirectoryObjectId patientId) {
        auditDirectoryDisplay(CollectionUtil.toList(patientId));
    }

    /**
     * Sends a request to audit the display of a list of directory objects.
     * 
     * @param patientIds
     */
    public void auditDirectoryDisplay(List<DirectoryObjectId> patientIds) {
        send(SytetixIpcDirectoryMessageType.DIRECTORY_DISPLAY_MSG_TYPE, VapMessage.borrowDirectoryDisplay(patientIds));
    }
    
    /**
     * Requests DNS discovery for the given domain.
     * @param domainName
     */
    public void dnsDiscovery(String domainName) {
        DnsRequest dnsRequest = new DnsRequest(domainName, 0);
        dnsDiscovery(dnsRequest);
    }
    
    /**
     * Requests DNS discovery with the whole dns request object.
     * @param dnsRequest
     */
    public void dnsDiscovery(DnsRequest dnsRequest) {
        send(SytetixIpcControlMessageType.DNS_DISCOVERY, dnsRequest);
    }

    // *************************************************
    // Supporting inner classes follow here
    // *************************************************
    private class SytetixServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            log.info("Connected to SytetixService");
            // send all enqueued messages and future messages sent will go to
            // service via the outgoingMessenger
            queuedOutgoingMessenger.start(new Messenger(service));

            // Send the incomingMessenger to SytetixService; once the service
            // receives this message,
            // it will have two way communications with client
            Message msg = Message.obtain(null, SytetixIpcControlMessageType.APP_CONNECTED_TO_SERVICE_MSG_TYPE, null);
            msg.replyTo = incomingMessenger;
            queuedOutgoingMessenger.enqueueOutgoingMessage(msg);
            
            // notifies the handler client that it can start sending messages
            handler.onServiceConnectivityChanged(true);
            
            log.info("sent outgoing messenger to SytetixService: two-way communications established.");
            
            // connect to the server if parameters exist
            if (vsp != null) {
                startServerConnection(vsp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            log.info("Disconnected from SytetixService");
            // After this, send throws until onServiceConnected runs again. Android calls it again
            // if the service is restarted while still bound, and that resends the reply messenger.
            queuedOutgoingMessenger.stop();
            
            handler.onServiceConnectivityChanged(false);
        }
    }

    /*
     * Handler of incoming messages from service.
     */
    private class SytetixServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Type 0 only flows from app to service, so receiving it here is logged and ignored.
            // Every other type goes to the current handler.
            switch (msg.what) {
                case SytetixIpcControlMessageType.APP_CONNECTED_TO_SERVICE_MSG_TYPE:
                    log.warning("Got an 'APP_CONNECTED_TO_SERVICE_MSG_TYPE' message from the service; "
                            + "this type of message should only go from app to service,not vice-versa.");
                    break;
                default:
                    handler.handleIncomingMessage(msg);
            }
        }
    }

    /**
     * Information about the physical Android device.
     * 
     * @return the device info for this instance
     */
    public DeviceInfo getDeviceInfo() {
        UserAgent agent = new AndroidUserAgent(context);
        // Built anew on each call, so the IP address reflects the network at the time of the call.
        return new DeviceInfo(agent.getDeviceId(), "android", agent.getManufacturer(),
                agent.getModel(), agent.getAndroidVersion(), false, AndroidOsUtil.getIpAddressString(context));
    }
    
    /**
     * Returns the protocol version(s) negotiated with the server.
     * 
     * @return the negotiated protocol version(s), or an empty list if no
     *         client exists
     */
    public List<Integer> getServerProtocol() {
        if (SytetixClient.doesExist()) {
            return SytetixClient.getClient().getSessionManager().getNegotiatedProtocol();
        }

        // A fresh empty list when no client exists yet.
        return new ArrayList<Integer>();
    }
    
    /**
     * Turns raw server message logging on or off on the client, if the client
     * exists.
     * @param toggle Whether or not to turn on raw server message logging
     */
    public void logRawServerMessages(boolean toggle) {
    	if (SytetixClient.doesExist()) {
    		SytetixClient.getClient().logRawServerMessages(toggle);
    	} else {
    		log.info("Client does not yet exist to change log raw state but it will read the state upon creation");
    	}
    }

    /**
     * Modifies the {@link MessageTrafficHandler} reference to one intended by
     * the developer client. This can be used to adapt to various Android
     * Activity life cycles, for example to set the handler of a new activity
     * after screen rotation.
     * 
     * @param handler 
     */
    public void setHandler(MessageTrafficHandler handler) {
        // From the next message on, the new handler both vets outgoing messages and receives
        // incoming ones.
        this.handler = handler;
    }
}
