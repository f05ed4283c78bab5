package com.sytetix.protocol.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sytetix.protocol.client.ChatBot;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Option;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PrefUnit;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.VapMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Starts a SytetixServer with the users and the directory, shift and settings data of the data files
 * on the class path, and the ChatBot, which logs in as chat_bot through the client settings
 * (/sytetix.protocol.client.properties).
 */
public class SytetixServerMain {
	private static Logger log = Logger.getLogger(SytetixServerMain.class.getName());

	/**
	 * One user a line: id,username,password,display name,presence style (available, busy or
	 * offline). Lines starting with # are comments.
	 */
	public static final String USERS_FILE_CLASSPATH = "/sytetix.protocol.server.users.csv";
	/**
	 * A JSON array of directory objects under their protocol field names: locations (site,
	 * building, unit, room), departments, teams, roles and persons (patients, with vitals and
	 * scores), and for users of the users file what they have beyond it (title, department, default
	 * unit, assignments). A parent, department, default unit or assignment role or target names a
	 * stored object by its obj_id alone.
	 */
	public static final String DIRECTORY_FILE_CLASSPATH = "/sytetix.protocol.server.directory.json";
	/**
	 * One shift step a line, the steps of a user in order: username,option type,the objects to
	 * choose from as type-id, space separated. Lines starting with # are comments.
	 */
	public static final String SHIFTS_FILE_CLASSPATH = "/sytetix.protocol.server.shifts.csv";
	/**
	 * A JSON object: "system" the preferences set for every user, "unit" the preferences of each
	 * unit, "options" the options of each category.
	 */
	public static final String SETTINGS_FILE_CLASSPATH = "/sytetix.protocol.server.settings.json";

	public static void main(String[] args) {
		Configuration.configure();
		start(new SytetixServerConfig(), loadData(loadUsers(USERS_FILE_CLASSPATH)));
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
		for (String line : readLines(usersFileClasspath)) {
			String[] fields = line.split(",", -1);
			User user = new User(fields[0].trim(), new SytetixCaseInsensitiveString(fields[1].trim()), null, null, fields[3].trim(), null, null);
			user.setPresence(PresenceUtil.getDefaultPresence(Configuration.clientType, fields[4].trim()));
			// an account of the users file is an enabled one
			user.setEnabled(true);
			storage.store(new ServerDirectoryNode(user, fields[2].trim(), null));
			log.info("Loaded user " + fields[1].trim());
		}
		return storage;
	}

	/**
	 * Adds the directory, shift and settings files to the users already stored.
	 */
	public static VolatileServerStorage loadData(VolatileServerStorage storage) {
		Gson gson = new JsonUtil(VapMessage.DATE_FORMAT).getGson();
		List<User> objects = gson.fromJson(String.join("\n", readLines(DIRECTORY_FILE_CLASSPATH)), new TypeToken<List<User>>(){}.getType());
		for (User object : objects) {
			ServerDirectoryNode node = storage.getNode(object.getObjId());
			if (node != null)
				node.reset(object, false);
			else
				storage.store(new ServerDirectoryNode(object, null, null));
		}
		// Each reference becomes the stored object it names, so it carries its name and subtype.
		for (ServerDirectoryNode node : storage.getNodes()) {
			if (node.getParent() != null)
				node.setParent(DirectoryServer.reference(storage, node.getParent().getObjId()));
			if (node.getDepartment() != null)
				node.setDepartment(DirectoryServer.reference(storage, node.getDepartment().getObjId()));
			if (node.getDefaultUnit() != null)
				node.setDefaultUnit(DirectoryServer.reference(storage, node.getDefaultUnit().getObjId()));
			if (node.getAssignments() != null) {
				List<Assignment> assignments = new ArrayList<Assignment>();
				for (Assignment a : node.getAssignments()) {
					Assignment assignment = new Assignment(a.getRole() != null ? DirectoryServer.reference(storage, a.getRole().getObjId()) : null,
							DirectoryServer.reference(storage, a.getTarget().getObjId()), a.isDefault(), a.isExclusive(), a.isSelfAssigned(),
							a.getExtension(), a.getDidNumber(), a.getExternalDescription());
					assignment.setAllowPatientView(a.getAllowPatientView());
					assignment.setAllowPatientAssign(a.getAllowPatientAssign());
					assignments.add(assignment);
				}
				node.setAssignments(assignments);
			}
		}
		log.info("Loaded " + objects.size() + " directory objects");

		for (String line : readLines(SHIFTS_FILE_CLASSPATH)) {
			String[] fields = line.split(",", -1);
			List<DirectoryObjectId> options = new ArrayList<DirectoryObjectId>();
			for (String typeId : fields[2].trim().split(" ")) {
				options.add(new DirectoryObjectId(typeId.substring(typeId.lastIndexOf('-') + 1), typeId.substring(0, typeId.lastIndexOf('-'))));
			}
			storage.getUser(new SytetixCaseInsensitiveString(fields[0].trim())).getShiftOptions().put(fields[1].trim(), options);
		}

		JsonObject settings = new JsonParser().parse(String.join("\n", readLines(SETTINGS_FILE_CLASSPATH))).getAsJsonObject();
		storage.setSystemPref(gson.fromJson(settings.get("system"), Pref.class));
		storage.setUnitPrefs(gson.fromJson(settings.get("unit"), new TypeToken<List<PrefUnit>>(){}.getType()));
		storage.setOptions(gson.fromJson(settings.get("options"), new TypeToken<Map<String, List<Option>>>(){}.getType()));
		return storage;
	}

	/**
	 * The lines of a file on the class path, without empty lines and lines starting with #.
	 */
	private static List<String> readLines(String fileClasspath) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SytetixServerMain.class.getResourceAsStream(fileClasspath), StandardCharsets.UTF_8))) {
			return reader.lines().filter(line -> !line.trim().isEmpty() && !line.startsWith("#")).collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException("Error reading " + fileClasspath, e);
		}
	}
}
