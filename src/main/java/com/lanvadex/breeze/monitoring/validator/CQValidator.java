/*
 * Checks that the configured author and publish servers answer a self-health-check GET request,
 * and returns one result for each. validate resolves the local IP address and calls validateCQ
 * once per server URL. validateCQ times getServerResponse, which sends the request with
 * action=self-health-check and closes the connection before the status code is read. Any status
 * other than 200, or any exception, turns that server's result into FAILED with a reason.
 */
package com.lanvadex.breeze.monitoring.validator;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.IComponentValidator;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CQValidator implements IComponentValidator {

  private static final Logger logger = LogManager.getLogger(CQValidator.class);
  private final String SELF_HEALTH_CHECK_ACTION = "self-health-check";
  private final String SELF_HEALTH_CHECK_URL = "/content/connect/connect-public-action";
  /**
   * Both URLs are built once per instance from ConfigProperty values plus the shared path; the
   * action is sent as a query parameter, not as part of the path.
   */
  private final String CQ_AUTHOR_URL = 
        ConfigProperty.cqAuthorServerURL + SELF_HEALTH_CHECK_URL;

  private final String CQ_PUBLISH_URL = 
      ConfigProperty.cqPublishServerURL + SELF_HEALTH_CHECK_URL;

  @Override
  public ValidatorInfo getInfo() {
    return null;
  }

  /**
   * Uses a new HttpClient on every call, so no connection is reused between the two checks. The
   * finally block runs cleanup even when executeMethod throws, and that exception then reaches
   * validateCQ. The status code is read from the method object after cleanup.
   */
  private int getServerResponse(String serverUrl) throws HttpException, IOException {
    HttpClient httpClient = new HttpClient();
    GetMethod request = new GetMethod(serverUrl);

    request.setQueryString(new NameValuePair[]{new NameValuePair("action", SELF_HEALTH_CHECK_ACTION)});

    try {
      httpClient.executeMethod(request);
    }  finally {
      releaseHTTPConnection(httpClient, request);
    }

    return request.getStatusCode();
  }




  /**
   * Closes the connection in one try and releases the request in a second, so a failure in the
   * first step still lets the second run. Errors are only logged, so cleanup never replaces the
   * outcome of executeMethod.
   */
  private void releaseHTTPConnection(HttpClient httpClient, GetMethod request) {
    if (httpClient != null) {
      try {
        HttpConnectionManager connectionManager = httpClient.getHttpConnectionManager();
        HostConfiguration hostConfig = httpClient.getHostConfiguration();
        if (request != null) {
          hostConfig.setHost(request.getURI());
        }
        // executeMethod connects through a copy of the client's host configuration, so the host is
        // taken from the request here to reach the connection it opened.
        if (hostConfig.getHost() != null) {
          HttpConnection connection = connectionManager.getConnection(hostConfig);
          connection.close();
        }
      }
      catch(Exception e) {
        logger.error("Error while closing the HttpConnection for " + e.getMessage());
      }
    }
    if (request != null) {
      try {
        request.releaseConnection();
      }
      catch (Exception e) {
        logger.error("Error while releasing the HttpConnection for " + e.getMessage());
      }
    }
  }

  /**
   * Latency covers the whole request, whether it succeeded or failed. Messages longer than 255
   * characters are cut to their first 250; a null message yields the text "null" after the prefix.
   */
  private ValidationResult validateCQ(String configInfo, String componenetId, String url) {

    ValidationResult cqValidationResult = new ValidationResult();
    long start = System.currentTimeMillis();
    cqValidationResult.setStatus("OK");
    cqValidationResult.setComponentType("CQValidator");
    cqValidationResult.setConfigInfo(configInfo);
    cqValidationResult.setComponentId(componenetId);
    String reason = null;
    try {
      int authorStatusCode = this.getServerResponse(url);
      // Only exactly 200 counts as OK; a 302, for example, gives FAILED with the reason "status
      // code from url = 302".
      if(authorStatusCode != HttpStatus.SC_OK) {
          cqValidationResult.setStatus("FAILED");
          cqValidationResult.setReason("status code from url = " + authorStatusCode);
      } 

    } catch(Exception e) {
      logger.debug("Exception in connecting with url " + url + "\n" + e);
      reason = e.getMessage();
      if(reason != null && reason.length()>255) {
          reason = reason.substring(0, 250);
      } 
      cqValidationResult.setReason("problem in connecting with url \n" + reason);
      cqValidationResult.setStatus("FAILED");
    }
    long end = System.currentTimeMillis();
    cqValidationResult.setLatency(end-start);
    return cqValidationResult;
  }



  @Override
  public List<ValidationResult> validate() {

    List<ValidationResult> ret = new ArrayList<ValidationResult>();
    String localhostname = "";
    String ipAddress = "";
    // If the lookup fails, ipAddress stays "", so the component ids become just "cqAuthor" and
    // "cqPublisher".
    try {
      InetAddress addr = InetAddress.getLocalHost();
      ipAddress = addr.getHostAddress();
      localhostname = addr.getHostName();
    } catch (Exception e) {
      logger.debug("exception while resolving the ip adress of localhost");
    }

    String authorConfig = "CQ_AUTHOR_URL = " + CQ_AUTHOR_URL;
    String publisherConfig = "CQ_PUBLISH_URL = " + CQ_PUBLISH_URL;

    // The author server is checked before the publisher, one after the other, and the list keeps
    // that order.
    ValidationResult authorValidationResult = this.validateCQ(authorConfig, "cqAuthor" + ipAddress, CQ_AUTHOR_URL);
    ValidationResult publisherValidationResult = this.validateCQ(publisherConfig, "cqPublisher" + ipAddress, CQ_PUBLISH_URL);
    ret.add(authorValidationResult);
    ret.add(publisherValidationResult);
    return ret;
  }

}
