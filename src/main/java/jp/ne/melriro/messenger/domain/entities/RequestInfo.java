/*
 * Describes a contact request from another user: user id, name, company code, the isOutSide flag,
 * and a status from the STATUS_ constants that starts as STATUS_UNCONFIRMED unless given. Only the
 * status can change after construction, through setStatus, which MemberListInfo.updateRequest
 * calls. MemberListInfo.clone copies requests by passing each getter into the five-argument
 * constructor.
 */
package jp.ne.melriro.messenger.domain.entities;

import java.io.Serializable;

public class RequestInfo implements Serializable, Cloneable {
	private static final boolean LOG = true;
	private static final String TAG = RequestInfo.class.getSimpleName();

	public static final int STATUS_UNCONFIRMED = 0;
	public static final int STATUS_CONFIRMED = 1;
	public static final int STATUS_REJECTED = 2;

	private String userId = null;
	private String name = null;
	private String companyCode = null;
	private int status;
	private boolean outSide;

	public RequestInfo(String userId, String name, String companyCode, boolean    outSide) {
		this(userId, name, companyCode, STATUS_UNCONFIRMED, outSide);
	}

	public RequestInfo(String userId, String name, String companyCode, int status, boolean outSide) {
		this.userId = userId;
		this.name = name;
		this.companyCode = companyCode;
		this.status = status;
		this.outSide = outSide;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isOutSide() {
		return outSide;
	}
}
