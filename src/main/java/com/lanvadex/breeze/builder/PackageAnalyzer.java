/*
 * Classifies the top-level contents of a package folder by scanning each entry once while the
 * object is built. accept serves as the FileFilter callback for listFiles: it sets flags, counts
 * entries by type and remembers the last matching file name, and it always returns false, so only
 * these side effects matter. After the scan, the constructor decides whether the only subfolder
 * holds both main.swf and slides.xml. The query methods combine those counts into package-type
 * tests, and getAirspeedPath adds the folder prefix when a folder was kept.
 */
package com.lanvadex.breeze.builder;

import java.io.File;
import java.io.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PackageAnalyzer implements FileFilter
{
	private static final Logger logger = LogManager.getLogger(PackageAnalyzer.class);

	public static final String ARCHIVE_INDEX             = "indexstream.flv";

	public static final String POD_SWF                   = "pod.swf";
	public static final String POD_ASC                   = "pod.asc";

	public static final String AIRSPEED_MAIN             = "main.swf";
	public static final String AIRSPEED_SLIDES           = "slides.xml";

	public static final String SWF_INDEX                 = "index.swf";

	private boolean             m_has_manifest = false;
	private boolean             m_has_scorm_manifest = false;
	private int                 m_has_html = 0;
	private boolean             m_has_index = false;
	private boolean             m_has_pod_swf = false;
	private boolean             m_has_pod_asc = false;
	private int                 m_has_cp = 0;
	private int				    m_has_swf = 0;
	private int                 m_has_aam = 0;
	private int                 m_has_folder = 0;
	private boolean             m_has_swf_index = false;
	private boolean             m_has_airspeed_main = false;
	private boolean             m_has_airspeed_slides = false;
	private boolean             m_has_archive_index = false;

	private String              m_index_file = null;
	private String              m_html_file = null;
	private String              m_cp_file = null;
	private String              m_swf_file = null;
	private String              m_scorm_manifest_file = null;

	private File                m_airspeed_folder = null;

	public PackageAnalyzer(File packageDir)
	{
		//
		// Important: packageDir.listFiles will invoke accept(File path)
		//
		packageDir.listFiles(this);

		// The subfolder is used only when an index page exists at the top level and exactly one
		// subfolder was seen. For example, two subfolders give m_has_folder == 2, so the folder is
		// dropped even if one of them holds both files.
		if (m_has_index && m_has_folder == 1) {
			if (new File(m_airspeed_folder, AIRSPEED_MAIN).exists() &&
				new File(m_airspeed_folder, AIRSPEED_SLIDES).exists()) {
				m_has_airspeed_slides = true;
				m_has_airspeed_main = true;

			} else {
				// Clearing the folder makes getAirspeedPath return bare file names; main.swf or
				// slides.xml found at the top level still count through the flags set in accept.
				m_airspeed_folder = null;
			}
		} else {
			m_airspeed_folder = null;
		}
	}


	public boolean accept(File path)
	{
		String file = path.getName();

		// The tests run in order and stop at the first match, so an entry counts in one category
		// at most; only names matching none of them reach the directory check at the end.
		if ("breeze-manifest.xml".equals(file)) {
			m_has_manifest = true;

		} else if ("imsmanifest.xml".equals(file)) {
			m_has_scorm_manifest = true;
			m_scorm_manifest_file = file;

		} else if (file.endsWith(".htm") || file.endsWith(".html")) {
			// listFiles gives no ordering guarantee, so with several HTML files the name kept here
			// is whichever was listed last; singleHtml tells callers when this is unambiguous.
			m_html_file = file;
			m_has_html++;

			if ("index.html".equals(file) || "index.htm".equals(file) || "default.htm".equals(file)) {
				m_index_file = file;
				m_has_index = true;
			}

		} else if (file.endsWith(".swf")) {
			m_swf_file = file;
			m_has_swf++;

			if (SWF_INDEX.equals(file)) {
				m_has_swf_index = true;

			} else if (POD_SWF.equals(file)) {
				m_has_pod_swf = true;

			} else if (AIRSPEED_MAIN.equals(file)) {
				m_has_airspeed_main = true;
			}

		} else if (POD_ASC.equals(file)) {
			m_has_pod_asc = true;

		} else if (AIRSPEED_SLIDES.equals(file)) {
			m_has_airspeed_slides = true;

		} else if (file.endsWith(".cp")) {
			m_cp_file = file;
			m_has_cp++;

		} else if (file.endsWith(".aam")) {
			m_has_aam++;

		} else if (ARCHIVE_INDEX.equals(file)) {
			m_has_archive_index = true;
		}
        else if (path.isDirectory())
		{
            m_has_folder++;
			// With several subfolders this holds the last one listed, but the constructor discards
			// it unless the count is exactly one.
			m_airspeed_folder = path; //save for later if we find slides and main are both there
		}

		return(false);
	}


	public boolean hasManifest()
	{
		return(m_has_manifest);
	}


	public boolean hasSCORMManifest()
	{
		return(m_has_scorm_manifest);
	}


	public boolean hasIndex()
	{
		return(m_has_index);
	}


	public boolean singleHtml()
	{
		return(m_has_html == 1);
	}


	public boolean singleSWF()
	{
		return(m_has_swf == 1);
	}


	public boolean isPod()
	{
		return(m_has_pod_swf && m_has_pod_asc);
	}


	public boolean hasSwfIndex()
	{
		return(m_has_swf_index);
	}


	/**
	 * True only for exactly one .cp file and exactly one .swf file at the top level; a second SWF
	 * of any name makes it false.
	 */
	public boolean isCaptivate()
	{
		return(m_has_cp == 1 && m_has_swf == 1);
	}


	public boolean isAuthorware()
	{
		return(m_has_html == 1 && m_has_aam == 1);
	}


	/**
	 * main.swf and slides.xml may both come from the top level (set in accept) or both from the
	 * single subfolder (set in the constructor); an index page is needed in either case.
	 */
	public boolean isAirspeed()
	{
		return(m_has_index && m_has_airspeed_main && m_has_airspeed_slides);
	}


	public boolean isArchive()
	{
		return(m_has_archive_index);
	}

	public String getIndex()
	{
		return(m_index_file);
	}


	public String getHtml()
	{
		return(m_html_file);
	}


	public String getCaptivate()
	{
		return(m_cp_file);
	}


	public String getSWF()
	{
		return(m_swf_file);
	}

	public String getSCORMManifest()
	{
		return(m_scorm_manifest_file);
	}

	/**
	 * For example, a kept folder named "content" and the file "main.swf" give "content/main.swf".
	 * The separator is always a forward slash.
	 */
	public String getAirspeedPath(String file)
	{
		if (m_airspeed_folder == null) {
			return(file);
		} else {
			return(m_airspeed_folder.getName() + "/" + file);
		}
	}
}
