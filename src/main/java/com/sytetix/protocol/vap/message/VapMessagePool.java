/*
 * Keeps one unbounded reuse queue per message class and hands out instances from it, creating a
 * new one through the class's no-argument constructor when the queue is empty. Borrowing does not
 * clear an instance, so callers go through VapMessage's factory methods, which reset it, or reset
 * it themselves. borrowMessage picks a pool by wire type string and returnMessage picks one by
 * runtime class. The queues are LinkedBlockingQueue, so threads may borrow and return at the same
 * time, and a queue never shrinks, keeping every instance returned to it until it is borrowed
 * again.
 */
package com.sytetix.protocol.vap.message;

import java.lang.reflect.Type;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VapMessagePool {
	
	/**
	 * Private, so only this class's return methods add to them; nothing caps their size.
	 */
	private static Queue<ChatMessage> chatMessagePool = new LinkedBlockingQueue<ChatMessage>();
	private static Queue<ChatStatus> chatStatusPool = new LinkedBlockingQueue<ChatStatus>();
	private static Queue<ReadReceipt> readReceiptPool = new LinkedBlockingQueue<ReadReceipt>();
	private static Queue<UserActivityUpdate> userActivityPool = new LinkedBlockingQueue<UserActivityUpdate>();
	private static Queue<ErrorMessage> errorPool = new LinkedBlockingQueue<ErrorMessage>();
	private static Queue<DirectoryRequest> directoryRequestPool = new LinkedBlockingQueue<DirectoryRequest>();
	private static Queue<Heartbeat> heartbeatPool = new LinkedBlockingQueue<Heartbeat>();
	private static Queue<AddAssignments> addAssignmentsPool = new LinkedBlockingQueue<AddAssignments>();
	private static Queue<RemoveAssignments> removeAssignmentsPool = new LinkedBlockingQueue<RemoveAssignments>();
	private static Queue<DirectoryDisplay> directoryDisplayPool = new LinkedBlockingQueue<DirectoryDisplay>();
	
	/**
	 * Compares the exact class, so a subclass of a listed type is not supported; DirectoryDisplay,
	 * AddAssignments and RemoveAssignments have pools but are not listed, so VapMessage.recycle
	 * leaves them out.
	 */
	public static boolean isMessageSupported(Type t)
	{
		if (t.equals(ChatMessage.class) || t.equals(ReadReceipt.class)
			|| t.equals(ErrorMessage.class) || t.equals(ChatStatus.class)
			|| t.equals(UserActivityUpdate.class)
			|| t.equals(DirectoryRequest.class)
			|| t.equals(Heartbeat.class))
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Covers seven wire types; any other type, including null, throws RuntimeException. The
	 * instance comes back unreset, holding whatever its last user left in it.
	 */
	public static VapMessage borrowMessage(String type)
	{
		VapMessage rval = null;

		if (VapMessage.CHAT_MSG_TYPE.equals(type))
		{
			rval = borrowChat();
		}
		else
			if (VapMessage.CHAT_STATUS_MSG_TYPE.equals(type))
			{
				rval = borrowChatStatus();
			}
			else
				if (VapMessage.READ_RECEIPT_MSG_TYPE.equals(type))
				{
					rval = borrowReadReceipt();
				}
				else
					if (VapMessage.USER_ACTIVITY_UPDATE_MSG_TYPE.equals(type))
					{
						rval = borrowUserActivityUpdate();
					}
					else
						if (VapMessage.ERROR_MSG_TYPE.equals(type))
						{
							rval = borrowErrorMessage();
						}
						else
							if (VapMessage.DIRECTORY_REQ_MSG_TYPE.equals(type))
							{
								rval = borrowDirectoryRequest();
							}
							else
								if (VapMessage.HEART_BEAT_MSG_TYPE.equals(type))
								{
									rval = borrowHeartbeatMessage();
								}
								else
								{
									throw new RuntimeException("Unsupported message type: " + type);
								}
		return rval;
	}
	
	/**
	 * Dispatches by instanceof, so a subclass goes into its parent's pool; it accepts
	 * DirectoryDisplay, which isMessageSupported does not, throws RuntimeException for any other
	 * class, and throws NullPointerException for null through getClass(). Return each instance
	 * once only, since the queues do not check for duplicates and a second add would hand one
	 * object to two borrowers.
	 */
	public static <T extends VapMessage> void returnMessage(T m)
	{
		if (m instanceof ChatMessage)
		{
			returnChat((ChatMessage) m);
		}
		else
			if (m instanceof ChatStatus)
			{
				returnChatStatus((ChatStatus) m);
			}
			else
				if (m instanceof ReadReceipt)
				{
					returnReadReceipt((ReadReceipt) m);
				}
				else
					if (m instanceof UserActivityUpdate)
					{
						returnUserActivityUpdate((UserActivityUpdate) m);
					}
					else
						if (m instanceof ErrorMessage)
						{
							returnErrorMessage((ErrorMessage) m);
						}
						else
							if (m instanceof DirectoryRequest)
							{
								returnDirectoryRequest((DirectoryRequest) m);
							}
							else
								if (m instanceof Heartbeat)
								{
									returnHeartbeatMessage((Heartbeat) m);
								}
								else
									if (m instanceof DirectoryDisplay)
									{
										returnDirectoryDisplay((DirectoryDisplay) m);
									}
									else
									{
										throw new RuntimeException("Unsupported message type: " + m.getClass().getName());
									}
	}
	
	public static ChatMessage borrowChat()
	{
		return removeOrCreateElement(chatMessagePool, ChatMessage.class);
	}
	
	public static void returnChat(ChatMessage m)
	{
		// add on an unbounded LinkedBlockingQueue never blocks, and a null argument throws
		// NullPointerException.
		chatMessagePool.add(m);
	}
	
	public static ChatStatus borrowChatStatus()
	{
		return removeOrCreateElement(chatStatusPool, ChatStatus.class);
	}
	
	public static void returnChatStatus(ChatStatus status)
	{
		chatStatusPool.add(status);
	}
	
	public static UserActivityUpdate borrowUserActivityUpdate()
	{
		return removeOrCreateElement(userActivityPool, UserActivityUpdate.class);
	}
	
	public static void returnUserActivityUpdate(UserActivityUpdate update)
	{
		userActivityPool.add(update);
	}
	
	public static void returnDirectoryRequest(DirectoryRequest req)
	{
		directoryRequestPool.add(req);
	}
	
	public static DirectoryRequest borrowDirectoryRequest()
	{
		return removeOrCreateElement(directoryRequestPool, DirectoryRequest.class);
	}
	
	public static DirectoryDisplay borrowDirectoryDisplay()
	{
		return removeOrCreateElement(directoryDisplayPool, DirectoryDisplay.class);
	}
	
	public static void returnDirectoryDisplay(DirectoryDisplay req)
	{
		directoryDisplayPool.add(req);
	}
	
	public static void returnHeartbeatMessage(Heartbeat msg)
	{
		heartbeatPool.add(msg);
	}
	
	public static Heartbeat borrowHeartbeatMessage()
	{
		return removeOrCreateElement(heartbeatPool, Heartbeat.class);
	}
	
	public static ReadReceipt borrowReadReceipt()
	{
		return removeOrCreateElement(readReceiptPool, ReadReceipt.class);
	}
	
	public static void returnReadReceipt(ReadReceipt m)
	{
		readReceiptPool.add(m);
	}
	
	public static ErrorMessage borrowErrorMessage()
	{
		return removeOrCreateElement(errorPool, ErrorMessage.class);
	}
	
	public static void returnErrorMessage(ErrorMessage m)
	{
		errorPool.add(m);
	}
	
	public static AddAssignments borrowAddAssignments()
	{
		return removeOrCreateElement(addAssignmentsPool, AddAssignments.class);
	}
	
	public static void returnAddAssignments(AddAssignments m)
	{
		addAssignmentsPool.add(m);
	}
	
	public static RemoveAssignments borrowRemoveAssignments()
	{
		return removeOrCreateElement(removeAssignmentsPool, RemoveAssignments.class);
	}
	
	public static void returnRemoveAssignments(RemoveAssignments m)
	{
		removeAssignmentsPool.add(m);
	}

	/**
	 * poll returns null instead of waiting when the queue is empty, and that null is what triggers
	 * creation; newInstance needs an accessible no-argument constructor, and its failure is
	 * rethrown as RuntimeException.
	 */
	private static <T> T removeOrCreateElement(Queue<T> pool, Class<? extends T> clazz)
	{
		T element = pool.poll();
		if (element == null)
		{
			try
			{
				element = clazz.newInstance();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}

		return element;
	}
}
