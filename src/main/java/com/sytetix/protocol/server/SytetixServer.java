/*
 * Starts the whole server from one config and one storage. It routes Jetty logging through
 * java.util.logging, builds the REST handlers, and passes them with the config to a new
 * VapServerRouter. It then constructs the login, directory, chat and alarm servers and the voice
 * gateway, each of which registers its handlers on that router, so the router must exist before
 * any of them, and all of them share the same storage. The inner connection monitor keeps storage
 * in step with connections that close, while close, setBusy and isBusy pass straight to the
 * router.
 */
package com.sytetix.protocol.server;

import com.sytetix.protocol.server.rest.RestServer;
import com.sytetix.protocol.vap.VapMonitor;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.codecs.JsonAppDataCodec;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.VcpController;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Log;

/**
 * Builds the router and then attaches each server to it. Only the login, chat and alarm servers
 * are kept; the others are reached only through the handlers they register.
 */
public class SytetixServer {
	private static Logger log = Logger.getLogger(SytetixServer.class.getName());
	private VapServerRouter messageRouter;
	private LoginServer loginServer;
	private ChatServer chatServer;
	private AlarmServer alarmServer;
	
	public SytetixServer(){
		// Defaults to in-memory VolatileServerStorage, so no user or session outlives the process.
		this(new VolatileServerStorage());
	}
	public SytetixServer(SytetixServerStorage storage){
		this(new SytetixServerConfig(), storage);
	}
	
	public SytetixServer(SytetixServerConfig config, SytetixServerStorage storage) {
		log.info("Starting SytetixServer, listening on TCP port " + config.tcpPort + ", HTTP port " + config.httpPort + ", HTTPS port " + config.httpsPort);
		// Jetty's own logging goes through java.util.logging with debug output off, and this is
		// set before any Jetty handler is built.
		JavaUtilLog jettyLog = new JavaUtilLog("jetty");
		jettyLog.setDebugEnabled(false);
		Log.setLog(jettyLog);
		
		// The REST handlers come first because the router's constructor takes them; they read the
		// same storage as the message servers.
		Handler[] restJettyHandlers = RestServer.getRestJettyHandlers(config.webDirPath, config.autoconfigDirPath, storage);
		log.info("Started REST Server, serving static content from " + config.webDirPath);
		
		// The JSON codec writes dates as timestamps with milliseconds and a literal trailing Z.
		messageRouter = new VapServerRouter(new ServerConnectionMonitor(storage), new JsonAppDataCodec("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), restJettyHandlers, config.bindAddress, config.tcpPort, config.httpPort, config.httpsPort, config.keystorePath, config.keystorePassword, config.responseTimeoutMillis, config.heartbeatTimeoutMillis, config.useVcpCompression, config.sendHeartbeats);
		
		loginServer = new LoginServer(messageRouter, storage);
		log.info("Started Login Server");
		new DirectoryServer(messageRouter, storage);
		log.info("Started Directory Server");
		chatServer = new ChatServer(messageRouter, storage);
		log.info("Started Chat Server");
		alarmServer = new AlarmServer(messageRouter, storage);
		log.info("Started Alarm Server");
		
		new VoiceGateway(messageRouter, storage);
		log.info("Started Voice Gateway");
	}
	
	public void close() {
		messageRouter.close();
	}
	
	public LoginServer getLoginServer() {
		return loginServer;
	}
	
	public ChatServer getChatServer() {
		return chatServer;
	}
	
	public AlarmServer getAlarmServer() {
		return alarmServer;
	}
	
	public void setBusy(boolean busy) {
		messageRouter.setBusy(busy);
	}
	
	public boolean isBusy() {
		return messageRouter.isBusy();
	}
	
	private class ServerConnectionMonitor implements VapMonitor {
		SytetixServerStorage storage;
		
		public ServerConnectionMonitor(SytetixServerStorage storage){
			this.storage = storage;
		}
		@Override
		public void connecting() {
		}
		@Override
		public void connectionEstablished(long connectionId, List<VapMessage> undeliveredMessages) {
			log.info("Connection " + connectionId + " established");
		}
		/**
		 * The user of a closed connection is no longer connected; its session stays for a continue.
		 */
		@Override
		public void connectionClosed(VcpController.VcpClosingReason reason, Throwable error, List<VapMessage> undeliveredMessages, long connectionId) {
			// If a logout or forced disconnect already cleared the connection id, the lookup finds
			// no user and nothing changes; otherwise only the connection id is cleared and the
			// token is kept.
			ServerDirectoryNode user = storage.getUser(connectionId);
			if (user != null) {
				user.setConnectionId(null);
				storage.update(user);
			}
		}
		@Override
		public void handleError(Throwable error) {
			log.warning("Error on a connection: " + error);
		}
		@Override
		public void serverBusy(int connectionId) {
		}
	}
}
