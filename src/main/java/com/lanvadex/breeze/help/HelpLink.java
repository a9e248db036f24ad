package com.lanvadex.breeze.help;

import java.util.Date;

/**
 * One localized help link: a name with the URL and link text read from the help map of a
 * language. A non-null disabled date marks the link disabled.
 */
public class HelpLink {

	private final long m_id;
	private final String m_name;
	private final String m_url;
	private final String m_lang;
	private final String m_comments;
	private final Date m_dateModified;
	/**
	 * null means enabled; any non-null date disables the link.
	 */
	private final Date m_disabled;

	/**
	 * No argument is checked. Dates are stored and returned as the same mutable objects passed in.
	 */
	public HelpLink(long id, String name, String url, String lang, String comments, Date dateModified, Date disabled) {
		m_id = id;
		m_name = name;
		m_url = url;
		m_lang = lang;
		m_comments = comments;
		m_dateModified = dateModified;
		m_disabled = disabled;
	}

	public long getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public String getUrl() {
		return m_url;
	}

	public String getLang() {
		return m_lang;
	}

	public String getComments() {
		return m_comments;
	}

	public Date getDateModified() {
		return m_dateModified;
	}

	public Date getDisabled() {
		return m_disabled;
	}
}
