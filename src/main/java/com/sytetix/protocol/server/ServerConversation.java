package com.sytetix.protocol.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sytetix.protocol.vap.datamodel.Conversation;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A conversation as the server keeps it: its members, its chats numbered 1, 2, 3... in the order
 * received, and per member the last chat read, the last chat cleared and whether it is muted.
 */
public class ServerConversation {
	private String conversationId;
	private String chatType;
	private String subject;
	private Boolean broadcast;
	private List<String> userIds;
	private List<ChatMessage> chats = new ArrayList<>();
	private Map<String, Integer> lastReadOrders = new HashMap<>();
	private Map<String, Integer> clearedOrders = new HashMap<>();
	private Set<String> mutedUserIds = new HashSet<>();

	/**
	 * Two members make a one-on-one conversation unless it is a broadcast; anything else is a group.
	 */
	public ServerConversation(String conversationId, List<String> userIds, String subject, Boolean broadcast) {
		this.conversationId = conversationId;
		this.userIds = userIds;
		this.subject = subject;
		this.broadcast = broadcast;
		chatType = (userIds.size() == 2 && !Boolean.TRUE.equals(broadcast)) ? ConversationInfoResponse.CHAT_TYPE_ONE_ON_ONE : ConversationInfoResponse.CHAT_TYPE_GROUP;
	}

	public String getConversationId() {
		return conversationId;
	}

	public List<String> getUserIds() {
		return userIds;
	}

	/**
	 * The members other than the given one, in member order.
	 */
	public List<String> getOtherUserIds(String userId) {
		List<String> others = new ArrayList<>(userIds);
		others.remove(userId);
		return others;
	}

	/**
	 * Fills in the conversation, its type, the chat's order after the last one and the time, and
	 * keeps the chat.
	 */
	public void addChat(ChatMessage chat) {
		chat.setConversationId(conversationId);
		chat.setChatType(chatType);
		chat.setOrder(String.valueOf(chats.size() + 1));
		chat.setSentTime(new Date());
		chats.add(chat);
	}

	/**
	 * The chat with the given order, or else with the given key; null when neither matches.
	 */
	public ChatMessage getChat(String order, String msgKey) {
		for (ChatMessage chat : chats) {
			if (chat.getOrder().equals(order) || chat.getMsgKey().equals(msgKey))
				return chat;
		}
		return null;
	}

	public ChatMessage getLastChat() {
		return chats.isEmpty() ? null : chats.get(chats.size() - 1);
	}

	/**
	 * A read receipt for an earlier chat than one already read leaves the last read chat as it is.
	 */
	public void setLastReadOrder(String userId, String order) {
		lastReadOrders.put(userId, Math.max(Integer.parseInt(order), getLastReadOrder(userId)));
	}

	/**
	 * Clears every chat up to now for the given member only.
	 */
	public void clear(String userId) {
		clearedOrders.put(userId, chats.size());
	}

	public void setMuted(String userId, boolean muted) {
		if (muted)
			mutedUserIds.add(userId);
		else
			mutedUserIds.remove(userId);
	}

	/**
	 * The chats the member has not cleared, oldest first; of those before the chat with the given
	 * key when one is given, and only the last max when max is given.
	 */
	public List<ChatMessage> getChats(String userId, Integer max, String beforeMsgKey) {
		List<ChatMessage> visible = new ArrayList<>();
		for (ChatMessage chat : chats) {
			if (chat.getMsgKey().equals(beforeMsgKey))
				break;
			if (Integer.parseInt(chat.getOrder()) > clearedOrders.getOrDefault(userId, 0))
				visible.add(chat);
		}
		if (max != null && max < visible.size())
			visible = visible.subList(visible.size() - max, visible.size());
		return visible;
	}

	/**
	 * The conversation as the given member sees it, with its chats as in getChats.
	 */
	public Conversation toConversation(String userId, Integer max, String beforeMsgKey, Gson gson) {
		int unread = 0;
		for (ChatMessage chat : getChats(userId, null, null)) {
			if (!userId.equals(chat.getFromId()) && Integer.parseInt(chat.getOrder()) > getLastReadOrder(userId))
				unread++;
		}
		JsonObject conversation = new JsonObject();
		conversation.addProperty("conversation_id", conversationId);
		conversation.addProperty("subject", subject);
		conversation.addProperty("broadcast", broadcast);
		conversation.addProperty("chat_type", chatType);
		conversation.addProperty("one_shot", false);
		conversation.addProperty("num_unread", unread);
		conversation.addProperty("last_read_order", String.valueOf(getLastReadOrder(userId)));
		conversation.addProperty("mute_notifications", mutedUserIds.contains(userId));
		conversation.add("with_user_ids", gson.toJsonTree(userIds));
		conversation.add("chats", gson.toJsonTree(getChats(userId, max, beforeMsgKey)));
		return gson.fromJson(conversation, Conversation.class);
	}

	public ConversationInfoResponse toConversationInfoResponse(String msgKey, String userId) {
		return new ConversationInfoResponse(msgKey, new Date(), conversationId, subject, broadcast, false, userIds, chatType, null);
	}

	private int getLastReadOrder(String userId) {
		return lastReadOrders.getOrDefault(userId, 0);
	}
}
