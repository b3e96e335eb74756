/*
 * Represents one entry in a talk: a message or system event with an owner, text, a timestamp, a
 * type from the TYPE_ constants, a delivery status from the STATUS_ constants and an error code.
 * The timestamp is set at construction and refreshed when the text is replaced or the status
 * becomes STATUS_SENT. getDate renders that timestamp as the string MessageListInfo compares to
 * order its rooms.
 */
package jp.ne.melriro.messenger.domain.entities;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

public class MessageInfo implements Serializable {
	private static final boolean LOG = true;
	private static final String TAG = MessageInfo.class.getSimpleName();

	// type
	public static final int TYPE_MESSAGE_OWN = 0;
	public static final int TYPE_MESSAGE_OPPONENT = 1;
	public static final int TYPE_WEB_CONF_START = 2;
	public static final int TYPE_WEB_CONF_END = 3;
	public static final int TYPE_INFO_JOIN = 4;
	public static final int TYPE_INFO_ENTER = 5;
	public static final int TYPE_INFO_LEAVE = 6;
	public static final int TYPE_FILE_SEND = 7;
	public static final int TYPE_FILE_RECEIVE = 8;
	public static final int TYPE_INFO_WITHDRAWAL = 9;
	public static final int TYPE_INFO_ROOM_INFO = 10;

	// status
	public static final int STATUS_UNSENT = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_FAILURE = 2;
	public static final int STATUS_UNREAD = 3;
	public static final int STATUS_CONFIRMED = 4;	// 既読が返ってきた
	public static final int STATUS_DISABLED = 5;

	private String ownerId = null;
	private String ownerName = null;
	private String message = null;
	private Calendar date = null;
	private int type;
	private int status;
	private int errorCode;

	public MessageInfo(String ownerId, String ownerName, int type, int status) {
		this(ownerId, ownerName, null, type, status);
	}

	public MessageInfo(String ownerId, String ownerName, String message, int type, int status) {
		this(ownerId, ownerName, message, type, status, 0);
	}

	public MessageInfo(String ownerId, String ownerName, String message, int type, int status, int errorCode) {
		this.ownerId = ownerId;
		// A null or empty owner name falls back to the owner id, and a null message becomes empty
		// text, so getMessage never returns null. errorCode is 0 when one of the shorter
		// constructors is used.
		this.ownerName = !TextUtils.isEmpty(ownerName) ? ownerName : ownerId;
		this.message = message != null ? message : "";
		this.date = Calendar.getInstance();
		this.type = type;
		this.status = status;
		this.errorCode = errorCode;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		// Replacing the text also restamps the date, so the changed message orders as if it were
		// new.
		this.message = message != null ? message : "";
		this.date = Calendar.getInstance();
	}

	public String getDate() {
		// Year-first fields of fixed width let MessageListInfo order rooms by comparing these
		// strings. Two messages within the same second give equal strings, and the value follows
		// the default time zone taken by Calendar.getInstance.
		return DateFormat.format("yyyy/MM/dd kk:mm:ss", date).toString();
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		// STATUS_SENTになった時点で日時を更新する。
		if (status == STATUS_SENT) {
			this.date = Calendar.getInstance();
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
	    this.errorCode = errorCode;
	}
}
