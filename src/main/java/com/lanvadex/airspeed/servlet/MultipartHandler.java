/*
 * Parses a multipart upload for a parent handler, scans HTML uploads when sanitization is on, and
 * after the parent succeeds copies each stored upload to the content location the parent chose.
 * parseRequest spools every file part to disk, records parallel "file", "tempfile" and "fieldName"
 * arrays in the request map, keeps the parts in m_parts and hands the map to
 * HTMLHandler.parseRequest. execute runs the parent, then pairs each row of its "files" result
 * with the next kept part in upload order, writes it out and expands zip files when a ticket is
 * present. Responses are rendered by the parent.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.AccountFeature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

public class MultipartHandler extends Handler {
	
	private static final Logger logger = LogManager.getLogger(MultipartHandler.class);
	
	private final Handler m_parent;
	/**
	 * Non-empty file parts in upload order; execute consumes them in the same order, so the
	 * parent's "files" rows must follow that order.
	 */
	private final List m_parts = new LinkedList();
	
	protected final static String m_basePath = ConfigProperty.contentTempPath;
	/**
	 * Created on the first HTML scan and reused by later scans on this instance.
	 */
	private AntiSamy as;
	private Policy policy;
	
	public MultipartHandler(Handler parent) {
		m_parent = parent;
	}
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
		// Starts from the query and form parameters; multipart form fields are added on top as
		// they are parsed.
		ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);
		
		List<String> sourceNames = new ArrayList<>();
		List<String> tempNames = new ArrayList<>();
		List<String> fieldNames = new ArrayList<>();
		
		DiskFileUpload parser = new DiskFileUpload();		
		parser.setHeaderEncoding("UTF-8");
		// A zero threshold writes every non-empty part to a file in m_basePath, so the part's
		// output stream below is file-backed and has a path to report.
		parser.setSizeThreshold(0);
		parser.setRepositoryPath(m_basePath);
		// A negative maximum turns off the commons-fileupload limit on total request size.
		parser.setSizeMax(Integer.MIN_VALUE);
		
		//Account to Id
		Id accountId = null;
		//Features Row at account level
		Row accountLevelContentSantitizationFeature = null;
		// Scanning runs only when the global setting is 1 and FeatureManager.isDisabled returns
		// true for the account; without an account, or if the lookup throws, this stays false and
		// no scan happens.
		boolean accountLevelContentSantitizationValue = false;
		try{
			//Continue with anti sammy scanning when OOB
			if(ConfigProperty.sanitizationOnHTMLContentUpload == 1){
				accountId = ctx.getAccount();		        
		        if(accountId != null){
		        	accountLevelContentSantitizationValue = FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_CONTENT_SANITIZATION);
		        }		        
			}	
			logger.info("accountLevelContentSantitizationValue is" + accountLevelContentSantitizationValue);
			
		}catch(StatusException.NoAccess.NoLogin e){
			logger.info("No login Error.");
		}		
		catch(Exception e){
			logger.info("Account Level content sanitization is not configured for this account.");	
		}
		Iterator i = parser.parseRequest(req).iterator();
		while (i.hasNext()) {
			FileItem part = (FileItem)i.next();
			// HTML is recognised by a case-sensitive ".html" or ".htm" suffix; a failed scan
			// throws and aborts the whole parse.
			if (part.getName() != null && (part.getName().endsWith(".html")|| part.getName().endsWith(".htm")) && ConfigProperty.sanitizationOnHTMLContentUpload == 1  && accountLevelContentSantitizationValue ){
				String fileData = streamToString(part);
				scanHTMLAntiSammy(fileData);
			}
			if (part.isFormField()){
				areq.set(part.getFieldName(), part.getString("utf-8"));
			}
			else if (part.getSize() > 0) {
				// Empty file parts are ignored; each kept part adds one entry to each of the three
				// lists, so their indexes line up.
				DeferredFileOutputStream o = (DeferredFileOutputStream) part.getOutputStream();
				
				tempNames.add(o.getFile().getPath());
				
				// getName drops any client-side directory, then '*', backslash and ':' become
				// hyphens, so "a:b*.txt" turns into "a-b-.txt" before the type check.
				String fileName = FilenameUtils.getName(part.getName());
				String sanitizedFileName = fileName.replaceAll("[\\*\\\\:]", "-");
				//If file name has any special characters, we replace with hyphen.
				checkTypeBlackList(sanitizedFileName);
				
				sourceNames.add(sanitizedFileName);
				fieldNames.add(part.getFieldName());
				m_parts.add(part);
			}
		}
		// The arrays are added only when at least one file part had content.
		if (sourceNames.size() > 0) {
			areq.getMap().put("file", sourceNames.toArray(new String[0]));
			areq.getMap().put("tempfile", tempNames.toArray(new String[0]));
			areq.getMap().put("fieldName", fieldNames.toArray(new String[0]));
		}
		return HTMLHandler.parseRequest(ctx, areq.getMap());
	}
	/**
	 * Reads the whole part byte by byte through a buffer and decodes it as UTF-8.
	 */
	private String streamToString(FileItem part) throws IOException,UnsupportedEncodingException {
		String fileData;
		try (BufferedInputStream bis = new BufferedInputStream(part.getInputStream())) {
			try (ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
				int result = bis.read();
				while(result != -1) {
				    byte b = (byte)result;
				    buf.write(b);
				    result = bis.read();
				}
				fileData = buf.toString("UTF-8");
			}
		}
		return fileData;
	}
	
	
	private void scanHTMLAntiSammy(String fileData) throws Exception{
		try {
			//Initialising antisammy policy file is an expensive operation, only initialise if needed.
			if(as == null || policy == null){
				policy = Policy.getInstance(ConfigProperty.policyFileLocation);
				as = new AntiSamy();
			}
		    final CleanResults cr = as.scan(fileData, policy);
		    // Backslashes are stripped from both the file text and the policy's EICAR pattern
		    // before a plain substring search; a hit is added as an extra error so it fails the
		    // check below.
		    if (fileData.replace("\\","").indexOf(policy.getCommonRegularExpressions("EICAR").getPattern().toString().replace("\\", "")) >= 0) {
		    	cr.getErrorMessages().add("Error: EICAR String found in the file");
		    }		    
		    // Any AntiSamy error rejects the upload; the cleaned output is not used.
		    int numErrors = cr.getNumberOfErrors();	     
		    if (numErrors > 0 ){
		    	logger.error("ERROR: HTML Content has error. " + numErrors );
                throw new StatusException.Invalid.Format("htmlContent", 0);
		    }
		    
	    }catch(PolicyException e){
	    	// A policy that cannot be loaded is reported as an invalid-format status rather than
	    	// skipping the scan.
	    	logger.error("ERROR: Policy file not loaded.");
	    	throw new StatusException.Invalid.Format("AntisamyPolicy", 0);
	    }
	}
	
	private void checkTypeBlackList(String fileName) throws Exception{
		// With no name or no configured list of invalid types, no check is made.
		if(fileName == null || ConfigProperty.contentInvalidTypes == null ){
			return ;
		}
		if(!FileUtil.isValidFileName(fileName, ConfigProperty.contentInvalidTypes)){
			logger.error("MultipartHandler file " + fileName + " is invalid.");
			throw new StatusException.Invalid.Format("file", 0);
		}
		
	}
	public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
		ActionResponse resp = m_parent.execute(ctx, req);
		// Files are copied only for an OK response that carries "files"; the queued actions below
		// run whatever the status.
		if (ActionResponse.OK == resp.getStatus()) {
			if (resp.contains("files")) {
				Iterator parts = m_parts.iterator();
				Iterator files = ((Rows)resp.getResponse("files")).iterator();
				while (files.hasNext()) {
					// Each target is contentPath plus the row's path; missing parent folders are
					// created before the part is written.
					String path = ConfigProperty.contentPath + ((Row)files.next()).getString("path");
					File file = new File(path);
					file.getParentFile().mkdirs();
					((FileItem)parts.next()).write(file);
					// The extension test ignores case; with a "ticket" parameter the archive is
					// extracted into a sibling folder named after it without ".zip" (a.zip gives
					// a), and that folder is then deleted, a failed delete only logging a warning.
					if (FilenameUtils.getExtension(file.getName()).toLowerCase().equalsIgnoreCase("zip") && req.contains("ticket")) {
						File targetDir = new File(file.getParent(), file.getName().replace(".zip", ""));
						ShellUtil.unzip(file, targetDir, null, false);
						try {
							FileUtils.deleteDirectory(targetDir);
						} catch (IOException io) {
							logger.warn("Zip file " + file.getName() + " can't be deleted.");
						}
					}
				}
			}
		}
		ctx.runQueuedActions();
		return resp;
	}
	protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
		m_parent.parseResponse(ctx, req, aresp, rreq, resp);
	}
}
