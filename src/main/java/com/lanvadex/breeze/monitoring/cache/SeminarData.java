/*
 * Plain holder for one seminar's account, content id, size limit and usage, time window, license
 * id and session. Unlike the other cache values in this package it is not Serializable. Every
 * field has a matching getter and setter.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.lanvadex.airspeed.Id;

import java.util.Date;

 /**
 * Information about specific seminars on Connect
 */
public class SeminarData
{
	/**
	 * Fields have package-private access, so other classes in this package can read and write them
	 * directly without the setters.
	 */
	Id m_account;
	Id m_scoId; 
	
	long m_limit; //Seminar Size limit
	long m_used; //Seminar Size used
	/**
	 * Dates are stored as the references passed in, and java.util.Date is mutable, so later
	 * changes to the caller's object show through here.
	 */
	Date m_beginDate;
	Date m_endDate;
	long m_seminarLicenseId; // Seminar Id
	String m_sessionName;
	Id m_sessionId; // Seminar Session SCO id

	public Id getAccount() {
		return m_account;
	}
	public void setAccount(Id m_account) {
		this.m_account = m_account;
	}
	public Id getScoId() {
		return m_scoId;
	}
	public void setScoId(Id scoId) {
		this.m_scoId = scoId;
	}
	public long getLimit() {
		return m_limit;
	}
	public void setLimit(long limit) {
		this.m_limit = limit;
	}
	public long getUsed() {
		return m_used;
	}
	public void setUsed(long used) {
		this.m_used = used;
	}
	public Date getBeginDate() {
		return m_beginDate;
	}
	public void setBeginDate(Date beginDate) {
		this.m_beginDate = beginDate;
	}
	public Date getEndDate() {
		return m_endDate;
	}
	public void setEndDate(Date endDate) {
		this.m_endDate = endDate;
	}
	public long getSeminarLicenseId() {
		return m_seminarLicenseId;
	}
	public void setSeminarLicenseId(long seminarLicenseId) {
		this.m_seminarLicenseId = seminarLicenseId;
	}
	public String getSessionName() {
		return m_sessionName;
	}
	public void setSessionName(String sessionName) {
		this.m_sessionName = sessionName;
	}
	public Id getSessionId() {
		return m_sessionId;
	}
	public void setSessionId(Id sessionId) {
		this.m_sessionId = sessionId;
	}

	public SeminarData()
	{}

	/**
	 * Assigns all nine fields from the arguments. The parameter list puts limit before used; the
	 * assignment order differs, which does not matter because each field is independent.
	 */
	public SeminarData( Id account, Id scoId, long limit,long used, Date beginDate, Date endDate, long seminarLicenseId, String sessionname, Id sessionId )
	{
		this.m_account = account; 
		this.m_scoId = scoId;
		this.m_limit = limit;
		this.m_beginDate = beginDate;
		this.m_endDate = endDate;
		this.m_seminarLicenseId = seminarLicenseId;
		this.m_sessionName = sessionname;
		this.m_sessionId = sessionId;
		this.m_used = used;
	}


}
