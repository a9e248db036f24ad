/*
 * File name filter that accepts a name only when the regular expression matches all of it, so
 * ".*\.xml" accepts "a.xml" but not "a.xml.bak".
 */
package com.lanvadex.airspeed.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class ShellFilter implements FilenameFilter{
	
	private Pattern m_matcher;
	
	public ShellFilter(String pattern) throws Exception{
		m_matcher = Pattern.compile(pattern);
	}
	
	public boolean accept(File dir, String name){
		return m_matcher.matcher(name).matches();
	}

}
