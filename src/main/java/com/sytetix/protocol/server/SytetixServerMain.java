package com.sytetix.protocol.server;

import com.sytetix.protocol.client.ChatBot;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Starts a SytetixServer with the users of the data file on the class path, and the ChatBot, which
 * logs in as chat_bot through the client settings (/sytetix.protocol.client.properties).
 */
public class SytetixServerMain {
	private static Logger log = Logger.getLogger(SytetixServerMain.class.getName());

	/**
	 * One user a line: id,username,password,display name,presence style (available, busy or
	 * offline). Lines starting with # are comments.
	 */
	public static final String USERS_FILE_CLASSPATH = "/sytetix.protocol.server.users.csv";

	public static void main(String[] args) {
		Configuration.configure();
		start(new SytetixServerConfig(), loadUsers(USERS_FILE_CLASSPATH));
	}

	/**
	 * Starts the server on the given storage and joins a ChatBot, logged in as chat_bot, to its
	 * chat server. The client Configuration must point at this server.
	 */
	public static SytetixServer start(SytetixServerConfig config, VolatileServerStorage storage) {
		SytetixServer server = new SytetixServer(config, storage);
		ServerDirectoryNode chatBotUser = storage.getUser(new SytetixCaseInsensitiveString(ChatBot.CHATBOT_USERNAME));
		server.getChatServer().setChatBot(new ChatBot(chatBotUser, server));
		log.info("SytetixServer is up");
		return server;
	}

	public static VolatileServerStorage loadUsers(String usersFileClasspath) {
		VolatileServerStorage storage = new VolatileServerStorage();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SytetixServerMain.class.getResourceAsStream(usersFileClasspath), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split(",", -1);
				User user = new User(fields[0].trim(), new SytetixCaseInsensitiveString(fields[1].trim()), null, null, fields[3].trim(), null, null);
				user.setPresence(PresenceUtil.getDefaultPresence(Configuration.clientType, fields[4].trim()));
				storage.store(new ServerDirectoryNode(user, fields[2].trim(), null));
				log.info("Loaded user " + fields[1].trim());
			}
		} catch (IOException e) {
			throw new RuntimeException("Error reading users from " + usersFileClasspath, e);
		}
		return storage;
	}
}
