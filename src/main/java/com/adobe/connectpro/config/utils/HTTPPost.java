/*
 * Sends HTTP POST requests with Apache Commons HttpClient and uses them to configure a content
 * server over its HTTP endpoints. These steps write externalizer settings, create a replication
 * agent from a template, and upload then install packages through the package manager service.
 * Every request builds a fresh HttpClient and PostMethod whose connection is released in a finally
 * block. Transport failures surface as ConfigException with ERR_UNKNOWN. Server steps are judged
 * by searching the response body for expected text, and the multi-step methods must keep their
 * order, since each later request targets the node or package path the earlier one created.
 */
package com.adobe.connectpro.config.utils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Every method is static and builds its own client, so calls share no connection or credentials.
 */
public class HTTPPost {
	
	/**
	 * The convenience overloads pass null for the unused file and credential slots, which the full
	 * method reads as no multipart body and no authentication.
	 */
	public static String httpPost(String url, Map<String, String> parameters) throws ConfigException {
		return httpPost(url, parameters, null, null, null);
	}
	
	public static String httpPost(String url, Map<String, String> parameters, Map<String, File> files) throws ConfigException {
		return httpPost(url, parameters, files, null, null);
	}
	
	public static String httpPost(String url, Map<String, String> parameters, String userName, String password) throws ConfigException{
		return httpPost(url, parameters, null, userName, password);
	}
	
	/**
	 * Sends a HTTP POST request to the URL passed
	 * @param url URL to post the request
	 * @param parameters Parameters to pass with the request
	 * @param files Files to pass with the request
	 * @param userName User used for authentication
	 * @param password Password used for authentication
	 * @return Response String
	 * @throws ConfigException
	 */
	public static String httpPost(String url, Map<String, String> parameters, Map<String, File> files, String userName, String password) throws ConfigException {

		// Declared outside the try so the finally block can log the status and release the
		// connection even when building or sending fails.
		PostMethod httpPostMethod = null;
		
		InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "httpPost: " + url);

		if (files != null)
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "httpPost files: " + files);
		
		try {

			httpPostMethod = new PostMethod(url);

			HttpMethodParams methodParams = httpPostMethod.getParams();
			
			// Files force a multipart body, with file parts first and each parameter as a text
			// part after them. Parameters alone go as a URL-encoded form. With neither, the POST
			// has no body.
			if (files != null) {
				
				List<Part> methodParts = new ArrayList<Part>();
				
				for (Map.Entry<String, File> fileEntry : files.entrySet()) {
					methodParts.add(new FilePart(fileEntry.getKey(), fileEntry.getValue()));					
				}
				
				if (parameters != null) {
					for (Map.Entry<String, String> parameterEntry : parameters.entrySet()) {
						methodParts.add(new StringPart(parameterEntry.getKey(), parameterEntry.getValue()));
					}
				}
				
				// The method's own parameters are handed to the multipart entity, which reads
				// settings such as the content charset from them.
				httpPostMethod.setRequestEntity(new MultipartRequestEntity(methodParts.toArray(new Part[methodParts.size()]), methodParams));
			} else if (parameters != null) {

				List<NameValuePair> methodData = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> parameterEntry : parameters.entrySet()) {
					methodData.add(new NameValuePair(parameterEntry.getKey(), parameterEntry.getValue()));
				}
				
				httpPostMethod.setRequestBody(methodData.toArray(new NameValuePair[methodData.size()]));
				
			}
			
			HttpClient httpClient = new HttpClient();
			
			// Credentials are set only when user and password are both non-null. Preemptive mode
			// sends Basic credentials with the first request instead of waiting for a 401
			// challenge. A URL without an explicit port gives getPort -1, which AuthScope treats
			// as any port.
			if (userName != null && password != null) {
				httpClient.getParams().setAuthenticationPreemptive(true);
				
				Credentials credentials = new UsernamePasswordCredentials(userName, password);
				httpClient.getState().setCredentials(new AuthScope(new URL(url).getHost(), new URL(url).getPort(), AuthScope.ANY_REALM), credentials);
			}
			
			// The returned status code is not inspected; the body is returned for any status, and
			// callers judge success from its contents.
			httpClient.executeMethod(httpPostMethod);
			
			return httpPostMethod.getResponseBodyAsString();
		} catch (Exception ex) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_UNKNOWN, ex);			
		} finally {					
			// Runs after the body has been read for the return value; the status line is null if
			// no response was received.
			if (httpPostMethod != null) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "HTTP response code and status : [" + httpPostMethod.getStatusLine() + "]");
				httpPostMethod.releaseConnection();
			}
		}
		
	}
	
	/**
	 * Posts an OSGi configuration node for the externalizer. serverURL must include its scheme,
	 * because the joined string is parsed as a URL. The non-short-circuit & is still true only
	 * when all three domain values are null, and then nothing is sent.
	 */
	public static void addExternalizerSettings(String serverURL, String port, String authorOrPublisher, String local, String publish, String author, String userName, String password) throws ConfigException {
		if (local == null & author == null & publish == null){
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, 
					"Skipping externalizer settings for : " + serverURL + ":" + port);
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "All the values are passed null");
			return;
		}
		 
		PostMethod httpPostMethod = null;
		
		InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, 
											"Updating externalizer settings for : " + serverURL + ":" + port);
		InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Externalizer settings : " + "local-" + local);
		InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Externalizer settings : " + "author " + author);
		InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Externalizer settings : " + "publish " + publish);
		
		try {

			List<NameValuePair> methodData = new ArrayList<NameValuePair>();
			String url = serverURL + ":" + port + "/apps/system/config/com.day.cq.commons.impl.ExternalizerImpl";					
			httpPostMethod = new PostMethod(url);		
			methodData.add(new NameValuePair("jcr:primaryType", "sling:OsgiConfig"));
			// The domains key is posted three times, so the server receives a multi-valued
			// property; a null value is joined as text, for example author null.
			methodData.add(new NameValuePair("externalizer.domains", "local " + local));
			methodData.add(new NameValuePair("externalizer.domains", "author " + author));
			methodData.add(new NameValuePair("externalizer.domains", "publish " + publish));
			if (local != null){
				if(local.startsWith("http://")) {
					methodData.add(new NameValuePair("externalizer.host", local.replaceFirst("http://","")));
				}
				else if(local.startsWith("https://")) {
					methodData.add(new NameValuePair("externalizer.host", local.replaceFirst("https://","")));
				}
				else{
					methodData.add(new NameValuePair("externalizer.host",local));
				}

			} 
			else {
				methodData.add(new NameValuePair("externalizer.host", local));
			}
			httpPostMethod.setRequestBody(methodData.toArray(new NameValuePair[methodData.size()]));
			
			HttpClient httpClient = new HttpClient();
			
			if (userName != null && password != null) {
				httpClient.getParams().setAuthenticationPreemptive(true);
				
				Credentials credentials = new UsernamePasswordCredentials(userName, password);
				httpClient.getState().setCredentials(new AuthScope(new URL(url).getHost(), new URL(url).getPort(), AuthScope.ANY_REALM), credentials);
			}
			
			// The response is only logged, so a server-side rejection of the update does not raise
			// an exception here.
			httpClient.executeMethod(httpPostMethod);
			
			String response = httpPostMethod.getResponseBodyAsString();
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Response for adding externalizer setting : " + "[" + response + "]");
		} catch (Exception ex) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_UNKNOWN, ex);			
		} 
		finally {	
			if (httpPostMethod != null) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "HTTP response code and status : [" + httpPostMethod.getStatusLine() + "]");
				httpPostMethod.releaseConnection();
			}
		}
	}
	
	/**
	 * Creates a replication agent on the author server in two requests. The first copies the
	 * template agent node. The second sets properties on the copy's jcr:content node so it points
	 * at the publish server. Both requests authenticate as admin with the given password, which is
	 * also stored as the agent's transport password.
	 */
	public static void setupReplicationAgent(String masterAuthorServer, String authorPort, String publishServer, String publishPort, String password) throws ConfigException {
		
		try {			
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Set up replication agent for " + publishServer + ":" + publishPort);
			
			// Dots and hyphens become underscores in the node name; for example, pub-01.corp.local
			// gives publish_pub_01_corp_local.
			String publishServerWithoutDotHyphen = publishServer.replace(".", "_");
			publishServerWithoutDotHyphen = publishServerWithoutDotHyphen.replace("-", "_");
			
			Map<String, String> copyParameters = new HashMap<String, String>();
			copyParameters.put(":operation", "copy");
			copyParameters.put(":dest", "/etc/replication/agents.author/publish_" + publishServerWithoutDotHyphen);
			String response = httpPost("http://" + masterAuthorServer + ":" + authorPort  + "/etc/replication/agents.author/publish", copyParameters, "admin", password);
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, response);
			
			// Processing errors are reported in the body text, so that text is checked before the
			// status element.
			if (response.contains("Error while processing")) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, "respose to copy request - " + response);
				throw new ConfigException("Error while setting up replication agent.");
			}
			
			// The copy creates a new node, so only a Status element holding 201 counts as success.
			if (!response.contains("id=\"Status\">201<")) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, "respose to copy request - " + response);
				throw new ConfigException("Error while setting up replication agent.");
			}
			
			Map<String, String> setPropertyParameters = new HashMap<String, String>();
			setPropertyParameters.put("jcr:title", "Agent for " + publishServer);
			setPropertyParameters.put("jcr:description", "Agent that replicates to " + publishServer + " instance.");
			setPropertyParameters.put("transportUri", "http://" + publishServer + ":" + publishPort + "/bin/receive?sling:authRequestLogin=1");
			setPropertyParameters.put("transportPassword", password);
			setPropertyParameters.put("enabled", "true");
			setPropertyParameters.put("transportUser", "admin");
			setPropertyParameters.put("userId", "");
			response = httpPost("http://" + masterAuthorServer + ":" + authorPort + "/etc/replication/agents.author/publish_" + publishServerWithoutDotHyphen + "/jcr:content", setPropertyParameters, "admin", password);			
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, response);
			
			if (response.contains("Error while processing")) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, "respose to update replication agent request - " + response);
				throw new ConfigException("Error while setting up replication agent.");
			}
			
			// Updating an existing node reports 200 rather than 201, so a different status is
			// expected here.
			if (!response.contains("id=\"Status\">200<")) {
				InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, "respose to update replication agent request - " + response);
				throw new ConfigException("Error while setting up replication agent.");
			}			
			
		} catch (RuntimeException e) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, e);
			throw e;
		} catch (ConfigException e) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, e);
			throw e;
		}
		
	}	

	public static void main(String[] args) throws ConfigException {
					
	}
	
	/**
	 * Uploads a package with force set and reads the stored path back from the upload reply. It
	 * then installs that package with access control set to overwrite and recursive set to true,
	 * and waits one minute before returning.
	 */
	public static void installBundle(String cqServer, String password, String port, String packagePath) throws ConfigException {
		
		try {
		
			Map<String, String> uploadParameters = new HashMap<String, String>();
			uploadParameters.put("force", "true");
			
			Map<String, File> uploadFiles = new HashMap<String, File>();
			File packageFile = new File(packagePath);
			
			// Checked before any request, so a bad path fails with the file-not-found code naming
			// the absolute path.
			if (!packageFile.exists()) {
				throw new ConfigException(ErrorCodes.ERR_FILE_NOT_EXITS, new String[] {packageFile.getAbsolutePath()});
			}
			
			uploadFiles.put("package", packageFile);	
			
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "http://" + cqServer + ":" + port + "/crx/packmgr/service/.json/?cmd=upload");
			
			String verify = HTTPPost.httpPost("http://" + cqServer + ":" + port + "/crx/packmgr/service/.json/?cmd=upload", uploadParameters, uploadFiles, "admin", password);
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Upload request response : " + verify);
			
			String packageName = null;
	
			// Both words are searched case-insensitively anywhere in the reply; the JSON is not
			// parsed.
			if (!verify.toLowerCase().contains("success") || !verify.toLowerCase().contains("true"))
				throw new ConfigException(ErrorCodes.ERR_CQ_UPLOAD_FAILED, new String[]{packagePath + " return:" +  verify});
			
			// The exact reply prefix and the closing quote and brace are stripped to leave the
			// path. For example, a reply ending in "path":"/etc/packages/g/p.zip"} becomes
			// etc/packages/g/p.zip once the slash is dropped, because the install URL already ends
			// in a slash.
			verify = verify.replace("{\"success\":true,\"msg\":\"Package uploaded\",\"path\":\"", "");
			packageName = verify.replace("\"}", "");
			if (packageName.startsWith("/"))
				packageName = packageName.substring(1);
			
			
			// Response path still holds an unresolved placeholder; derive the package path from the file name
			if (packageName.contains("${vault")) {
				File file = new File(packagePath);
				
				// Paths containing .zip fall back to the my_packages folder and any other name to
				// the connect ui folder, keeping the file's own name.
				if (packagePath.contains(".zip"))
					packageName = "etc/packages/my_packages/" + file.getName();
				else
					packageName = "etc/packages/adobe/connect/ui/" + file.getName();
				
			} 
			
			Map<String, String> installParameters = new HashMap<String, String>();
			installParameters.put("acHandling", "overwrite");
			installParameters.put("recursive", "true");
			
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "http://" + cqServer + ":" + port + "/crx/packmgr/service/.json/" + packageName + "?cmd=install");
			
			verify = HTTPPost.httpPost("http://" + cqServer + ":" + port + "/crx/packmgr/service/.json/" + packageName + "?cmd=install", installParameters, "admin", password);
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Install request response : " + verify);
			
			if (!verify.toLowerCase().contains("success") || !verify.toLowerCase().contains("true"))
				throw new ConfigException(ErrorCodes.ERR_CQ_INSTALL_FAILED, new String[]{packageName + " return:" +  verify});
			
			// Pauses 60000 ms after a successful install; an interruption is only logged, and the
			// method still returns normally.
			try{
				Thread.sleep(60000);
			} catch(Exception e){
				InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Thread sleep interrupted");
			}
		
		} catch (RuntimeException e) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, e);
			throw e;
		} catch (ConfigException e) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, e);
			throw e;
		}
	}
	
	/**
	 * Follows the same upload-then-install sequence as installBundle, with four differences. The
	 * caller supplies the upload parameters. A package that already exists counts as done. Access
	 * control is handled with write. No wait follows the install.
	 */
	public static void installCQLoad(String cqServer, String password, String port, String packagePath, Map<String, String> uploadParameters) throws ConfigException {
		
		try {
			Map<String, File> uploadFiles = new HashMap<String, File>();
			File packageFile = new File(packagePath);
			
			if (!packageFile.exists()) {
				throw new ConfigException(ErrorCodes.ERR_FILE_NOT_EXITS, new String[] {packageFile.getAbsolutePath()});
			}
			
					
			uploadFiles.put("package", packageFile);	
			
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "http://" + cqServer + ":" + port + "/crx/packmgr/service/.json/?cmd=upload");

			// A null uploadParameters map leaves the multipart body holding only the package file.
			String verify = HTTPPost.httpPost("http://" + cqServer + ":" + port + "/crx/packmgr/service/.json/?cmd=upload", uploadParameters, uploadFiles, "admin", password);
			
			String packageName = null;
			
			// The five-second pause runs before the upload reply is checked, even when the upload
			// failed.
			try{
				Thread.sleep(5000);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
			if (!verify.toLowerCase().contains("success") || !verify.toLowerCase().contains("true"))
			{
				// An upload rejected because the package already exists ends the method without
				// installing and is logged as already applied.
				if (verify.toLowerCase().contains("msg\":\"package already exists:"))
				{
					InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "Patch was already installed. Skipping upload and installation of patch: " + "[" + packagePath + "]" + " on server: " + "[" + cqServer + "]" + " port: " + "[" + port + "]");
					return;
				}
				else
					throw new ConfigException(ErrorCodes.ERR_CQ_UPLOAD_FAILED, new String[]{packagePath + " return:" +  verify});
					}
			
			// The leading slash is kept, because the install URL appends the path directly after
			// .json with no separator.
			verify = verify.replace("{\"success\":true,\"msg\":\"Package uploaded\",\"path\":\"", "");
			packageName = verify.replace("\"}", "");
			
			// Response path still holds an unresolved placeholder; derive the package path from the file name
			if (packageName.contains("${vault")) {
				File file = new File(packagePath);
				
				// This fallback folder is used regardless of the file's extension.
				packageName = "/etc/packages/day/cq550/update/" + file.getName();
			} 
			
			Map<String, String> installParameters = new HashMap<String, String>();
			installParameters.put("acHandling", "write");
			installParameters.put("recursive", "true");
	
			
			InstallLogger.getInstance().log(HTTPPost.class, Level.INFO, "http://" + cqServer + ":" + port + "/crx/packmgr/service/.json" + packageName + "?cmd=install");

			verify = HTTPPost.httpPost("http://" + cqServer + ":" + port + "/crx/packmgr/service/.json" + packageName + "?cmd=install", installParameters, "admin", password);
			
			if (!verify.toLowerCase().contains("success") || !verify.toLowerCase().contains("true"))
				throw new ConfigException(ErrorCodes.ERR_CQ_INSTALL_FAILED, new String[]{packageName + " return:" +  verify});
			
		} catch (RuntimeException e) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, e);
			throw e;
		} catch (ConfigException e) {
			InstallLogger.getInstance().log(HTTPPost.class, Level.SEVERE, e);
			throw e;
		}
	}
	
	
}
