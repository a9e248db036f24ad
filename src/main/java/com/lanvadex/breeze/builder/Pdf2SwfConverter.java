/*
 * A task run on the conversion manager's pool. call starts an external converter program on the
 * PDF, which writes its output into a data folder beside the input. It then checks the layout.xml
 * written there and writes a manifest file beside the input that points a viewer at that folder,
 * and it returns the manifest's file name. Timing and page fields start at -1, meaning not yet
 * known: their getters throw until convertPdf sets them, and getStatus reports waiting until the
 * start time is recorded. If the run is interrupted, an abort byte is sent to the converter
 * program over its reserved local port.
 */
package com.lanvadex.breeze.builder;

import com.adobe.connect.dal.BuilderDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Sco;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class generates the breeze-manifest.xml. This class is also responsible for converting PDF to SWF.
 */

public class Pdf2SwfConverter implements Callable<String> {
	private static final Logger logger = LogManager.getLogger(Pdf2SwfConverter.class);
	private static final String PATH_PDF2SWF_VIEWER = "server:/common/players/pdf2swf/"+
		ConfigProperty.pdf2swfViewerVersion+ "/viewer.swf";
	public static final String STATUS_CONVERTING = "converting";
	public static final String STATUS_WAITING = "waiting";

	private String m_inputFile;
	private String m_dir;
	private Id m_scoId;
	private String m_converterAppPort;
	private long m_fileSize = -1;
	private long m_numOfPages = -1;
	private long m_numOfTimedOutPages = -1;
	private long m_requestTime = -1;
	private long m_conversionStartTime = -1;
	private long m_conversionEndTime = -1;
	private Integer m_perPageTimeOut = null;

	protected Pdf2SwfConverter(Context ctx, String inputFile, Id scoId, String converterAppPort)
			throws Exception {

		this.m_inputFile = inputFile;
		// The input's parent folder receives both the data output folder and the manifest.
		this.m_dir = new File(m_inputFile).getParent();
		this.m_scoId = scoId;
		this.m_converterAppPort = converterAppPort;
		this.m_requestTime = System.currentTimeMillis();
		this.m_fileSize = new File(m_inputFile).length();
		// Any failure to read a per-SCO page timeout falls back to the configured default, so
		// m_perPageTimeOut is never null once the object is built.
		try {
			m_perPageTimeOut = BuilderDAL.getPdf2SwfPerPageTimeout(ctx, m_scoId);
		} catch (Exception e) {
			m_perPageTimeOut = ConfigProperty.pdf2swfPageTimeout;
		}
	}

	/**
	 * convertPdf throws for every result other than a fully processed code 0, so the manifest name
	 * is returned only after a successful conversion.
	 */
	@Override
	public String call() throws Exception {
		convertPdf();
		return getBreezeManifest();
	}

	protected int convertPdf() throws Exception {
		// Execute the command in a shell.
		String[] cmd = {
				ConfigProperty.binPath + "PDF2SWF\\pdftoswfapp.exe",
				"-c", ConfigProperty.binPath + "PDF2SWF",
				"-i", this.m_inputFile,
				"-o", this.m_dir + "\\data",
				"-d", m_perPageTimeOut.toString(),
				"-mf", Integer.toString(ConfigProperty.pdf2swfTimeoutNumberOfPages),
				"-s", m_converterAppPort,
				"-g" };
		try {
			logger.info("Converting PDF to SWF '" + m_inputFile + "'"
					+ Arrays.toString(cmd));
			m_conversionStartTime = System.currentTimeMillis();
			// The end time is taken only after this call returns; if it is interrupted,
			// m_conversionEndTime stays -1 and getConversionTime keeps throwing.
			int ret = ShellUtil.systemExec(cmd, true);
			m_conversionEndTime = System.currentTimeMillis();

			logger.info("Conversion of file " + m_inputFile
					+ " returned with return code '" + ret + "' in "
					+ (m_conversionEndTime - m_conversionStartTime) + " milliseconds");
			// Code 0 is success, subject to the layout checks below; code 2 is reported as not
			// supported; any other code becomes an internal error that carries the code.
			switch (ret) {
			case 0:
				// Parse the layout.xml and determine that it is not a
				// Portfolio file
				Document doc = SAXParserFactory.getSAXBuilder().build(
						new File(m_dir + "\\data", "layout.xml"));
				Element root = doc.getRootElement();
				String hasPortfolios = root.getChild("Pages")
						.getAttributeValue("HasPortfolios");
				// Even with code 0, a layout whose Pages element has HasPortfolios set to "true",
				// in any letter case, is rejected as not supported.
				if ("true".equalsIgnoreCase(hasPortfolios)) {
					throw new StatusException.NotSupported();
				}
				m_numOfPages = Long.parseLong(root.getChild("Pages")
						.getAttributeValue("Number"));
				// Set to 0 before counting, so the getter stops throwing. For example, Page
				// elements with Status "timeout", "TIMEOUT" and "ok" give a count of 2.
				m_numOfTimedOutPages = 0;
				Iterator iter = root.getChild("Pages").getChildren("Page")
						.iterator();
				while ( iter.hasNext() ) {
					Element ele = (Element) iter.next();
					if ( "timeout".equalsIgnoreCase(ele.getAttributeValue("Status"))) {
						m_numOfTimedOutPages++;
					}
				}
				// The manifest is written only after the portfolio check has passed and the page
				// counts have been read.
				createBreezeManifest();
				return ret;
			case 2:
				// Portfolio file
				throw new StatusException.NotSupported();
			default:
				throw new StatusException.InternalError(new Exception(
						"Pdf to swf conversion failed with return code " + ret));
			}			
		}
		catch (InterruptedException ie) {
			// Interruption comes from the manager's cancel(true). The converter program is told to
			// stop, but because the Future is already cancelled, the waiting caller sees
			// CancellationException rather than this exception.
			abortConversion();
			throw new StatusException.OperationCanceled();
		}
	}

	/**
	 * This method creates a breeze-manifest.xml.
	 *
	 * @throws Exception
	 */
	private void createBreezeManifest()
			throws Exception {

		// Create a Manifest Document
		Document manifestDoc = BreezePackage.createManifest(null);

		// Add manifest document
		BreezePackage.addDocument(manifestDoc, Sco.ICON_PDF2SWF, null, null);

		// Add document view
		int width = 100;
		int height = 100;
		// The asset entries, in order, are the viewer at a fixed 100 by 100 size, the manifest
		// itself and the data output folder.
		List vEntries = new LinkedList();
		vEntries.add(BreezePackage.createAssetEntry(PATH_PDF2SWF_VIEWER,width, height, null, null));
		vEntries.add(BreezePackage.createAssetFile("breeze-manifest.xml"));
		vEntries.add(BreezePackage.createAssetFile("data"));
		BreezePackage.addAsset(manifestDoc, "document-view", vEntries);

		// Written beside the input, next to the data folder that the manifest refers to.
		File outFile = new File(m_dir, "breeze-manifest.xml");
		FileOutputStream outStream = new FileOutputStream(outFile);

		// Write document to file.
		new XMLOutputter().output(manifestDoc, outStream);
		if (outStream != null) {
			outStream.flush();
			outStream.close();
		}
	}
	private void abortConversion() throws Exception
	{
		// Tell the converter process listening on its port to abort
		Socket socket = new Socket("localhost", Integer.parseInt(m_converterAppPort));
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes("a");
			out.close();
			logger.info("Pdf to Swf Conversion of sco-id "+ this.m_scoId.getDatabaseId()+ " aborted.");
		} finally {
			socket.close();
		}
	}
	public String getBreezeManifest() {
		// Fixed name, relative to the input's folder; it matches the file that
		// createBreezeManifest writes.
		return "breeze-manifest.xml";
	}

	protected String getConverterPort()
	{
		return m_converterAppPort;
	}

	public Id getScoId()
	{
		return m_scoId;
	}

	protected Long getConversionTime() throws Exception
	{
		if ( m_conversionEndTime == -1 ) {
			throw new Exception("Conversion not completed");
		}
		// For example, a start of 1000 and an end of 4500 give 3500 milliseconds.
		return m_conversionEndTime - m_conversionStartTime;
	}

	protected Long getNumberOfPages() throws Exception
	{
		if ( m_numOfPages == -1 ) {
			throw new Exception("Number of Pages not known");
		}
		return m_numOfPages;
	}

	protected Long getFileSize()
	{
		return new Long(m_fileSize);
	}

	protected Long getNumberOfTimedOutPages() throws Exception
	{
		if ( m_numOfTimedOutPages == -1 ) {
			throw new Exception("Conversion not completed");
		}
		return m_numOfTimedOutPages;
	}

	public Long getRequestTime()
	{
		return m_requestTime;
	}

	public Integer getPageTimeoutValue()
	{
		return m_perPageTimeOut;
	}

	public Long getConversionStartTime() throws Exception
	{
		if ( m_conversionStartTime == -1 ) {
			throw new Exception("Conversion not started");
		}
		return m_conversionStartTime;
	}

	public String getStatus()
	{
		// Any conversion that has started reports converting, including one that has finished;
		// only a task still waiting in the pool queue reports waiting.
		return (m_conversionStartTime == -1? STATUS_WAITING : STATUS_CONVERTING);
	}
}
