/*
 * Restores SSL certificate and key files after a reinstall, using the Adaptor.xml kept under a
 * backup root. The public entry points either take the backup root from the CONNECT_HOME
 * environment variable or receive it directly. They then parse the backup Adaptor.xml, find the
 * SSL element under its document root, and hand that element to the private copier. The copier
 * collects every certificate and key path named under the Edge elements. It maps each path from
 * the install root back to the backup root and copies any file found there to the original path.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CertCopier
{

	/**
	 * Does nothing when CONNECT_HOME is unset; otherwise that directory is used as the backup
	 * root.
	 */
	public void copyCerts(File cpsInstallDir) throws ConfigException
	{
		String path = IOUtil.getEnvVariable("CONNECT_HOME");
		if (path != null)
		{
			copyCerts(new File(path), cpsInstallDir);
		}
	}

	public void copyCerts(File cpsBackupDir, File cpsInstallDir) throws ConfigException
	{

		File adaptorBackupDirFile = null;

		Document adaptorBackupDoc = null;

		try
		{
			// Backup Adaptor File
			adaptorBackupDirFile = new File(cpsBackupDir, "comserv\\win32\\conf\\_defaultRoot_\\Adaptor.xml");
			// A missing backup Adaptor.xml, or one with no SSL child under its root, is not an
			// error: nothing is copied.
			if (adaptorBackupDirFile.exists())
			{
				adaptorBackupDoc = DOMUtil.parseDocumentFromFile(adaptorBackupDirFile);
				Element backupElement = getAdaptorFilter(adaptorBackupDoc);
				if (backupElement != null)
				{
					copyCerts(cpsBackupDir, cpsInstallDir, backupElement);
				}

			}
		}
		catch (Exception e)
		{
			// Parse and lookup failures become a ConfigException, whereas failures to copy single
			// files below are only logged.
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
		}

	}

	private void copyCerts(File oldRoot, File newRoot, Element sslElement)
	{
		Element[] edgeElements = DOMUtil.getChildElements(sslElement, "Edge");
		// The set drops duplicates, so a certificate named by several server contexts is copied
		// once.
		Set<String> set = new HashSet<String>();
		for (Element edgeElement : edgeElements)
		{
			Element[] serverCtxElements = DOMUtil.getChildElements(edgeElement);
			for (Element serverCtxElement : serverCtxElements)
			{
				set.add(DOMUtil.getTextForChild(serverCtxElement, "SSLCertificateFile"));
				set.add(DOMUtil.getTextForChild(serverCtxElement, "SSLCertificateKeyFile"));
			}
		}

		for (String path : set)
		{
			// The whole path is lowercased, and the install root is swapped for the backup root.
			// Example: with newRoot C:\New and oldRoot C:\Old, C:\New\certs\a.pem becomes
			// c:\old\certs\a.pem. A path outside newRoot only changes case. The copy target keeps
			// the path's original casing.
			String oldPath = path.toLowerCase().replace(newRoot.getAbsolutePath().toLowerCase(),
					oldRoot.getAbsolutePath().toLowerCase());
			File pathFile = new File(oldPath);
			if (pathFile.exists())
			{
				try
				{
					IOUtil.copyFile(pathFile, new File(path));
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Copied Certs :" + oldPath + "->" + path);
				}
				catch (Exception e)
				{
					// A failed copy is logged as a warning, and the loop goes on with the
					// remaining paths.
					InstallLogger.getInstance().log(this.getClass(), Level.WARNING, e);
				}
			}
		}
	}

	/**
	 * Only a direct SSL child of the document root is considered.
	 */
	private Element getAdaptorFilter(Document doc)
	{
		return DOMUtil.getChildElement(doc.getDocumentElement(), "SSL");
	}
}
