package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.OktaServlet;
import com.lanvadex.airspeed.servlet.RemotingHandler;
import com.lanvadex.airspeed.servlet.SAMLServlet;
import com.lanvadex.airspeed.servlet.filter.GzipFilter;
import com.lanvadex.airspeed.servlet.filter.HeaderAuthenticationFilter;
import com.lanvadex.airspeed.servlet.filter.NtlmAuthenticationFilter;
import com.midano.pps.servlets.TestBuilderServlet;

import flashremoting.GatewayFilter;
import flex.messaging.MessageBrokerServlet;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.owasp.csrfguard.CsrfGuard;

/**
 * Starts the server in an embedded Tomcat: BaseServlet at "/", TestBuilderServlet at
 * "/servlet/testbuilder", BlazeDS's MessageBrokerServlet at "/messagebroker/*" (its services in
 * flex/services-config.xml), the CSRFGuard settings that CSRFProtection reads, and the data sources
 * and pools that DB looks up (java:comp/env/ds/NAME and pool/NAMEPool). InstanceManager.startupBreeze()
 * then loads the configuration and boots; by its settings the start adds the servlet of the SAML
 * assertion URL "/saml/cps" (SAMLServlet with OKTA_AUTHENTICATION_ENABLED, else OktaServlet), the
 * Flash Remoting gateway in front of "/servlet/remoting", the header filter when HTTP_AUTH_HEADER is
 * set, the NTLM filter when NTLM_DOMAIN and NTLM_SERVER are, the gzip filter on the ccapps files, and
 * listens on HTTP_PORT, CLUSTER_PORT and CONSOLE_PORT at HOST_NAME. Stopping the JVM runs Main.shutDown().
 * Run with -Dapplication.home=app.
 */
public class Server {

	/**
	 * Each name gets a data source bound at ds/NAME and a connection pool at pool/NAMEPool, for
	 * example ds/X and pool/XPool.
	 */
	private static final String[] DBS = { DB.MAIN_DB, DB.SYSTEM_DB, DB.REPORT_DB, DB.BULK_REPORT_DB, DB.WAREHOUSE_DB };

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A new temporary base directory is made on every start.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Without naming the context resources below are not bound, and the java:comp/env lookups
		// fail.
		tomcat.enableNaming();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addDefaultMimeTypeMappings(ctx);
		// cookie domains are the account's and admin host's domain names, which carry the port
		ctx.setCookieProcessor(new LegacyCookieProcessor());
		for (String db : DBS) {
			ContextResource ds = new ContextResource();
			ds.setName("ds/" + db);
			ds.setType("macromedia.jdbcx.sqlserver.SQLServerDataSource");
			ds.setProperty("factory", "org.apache.naming.factory.BeanFactory");
			ctx.getNamingResources().addResource(ds);
			ContextResource pool = new ContextResource();
			pool.setName("pool/" + db + "Pool");
			pool.setType("macromedia.pool.PooledConnectionDataSource");
			pool.setProperty("factory", "macromedia.pool.PooledConnectionDataSourceFactory");
			// The pool finds its data source by that JNDI name, so both must use the same database
			// name.
			pool.setProperty("dataSourceName", "java:comp/env/ds/" + db);
			ctx.getNamingResources().addResource(pool);
		}
		Tomcat.addServlet(ctx, "BaseServlet", new BaseServlet());
		ctx.addServletMappingDecoded("/", "BaseServlet");
		Tomcat.addServlet(ctx, "TestBuilderServlet", new TestBuilderServlet());
		ctx.addServletMappingDecoded("/servlet/testbuilder", "TestBuilderServlet");
		Tomcat.addServlet(ctx, "MessageBrokerServlet", new MessageBrokerServlet())
				.addInitParameter("services.configuration.file", "classpath:/flex/services-config.xml");
		ctx.addServletMappingDecoded("/messagebroker/*", "MessageBrokerServlet");
		Properties csrf = new Properties();
		try (InputStream in = Server.class.getResourceAsStream("/Owasp.CsrfGuard.properties")) {
			csrf.load(in);
		}
		// Loaded before the start so the settings are in place before any request. A missing
		// properties file makes the start fail.
		CsrfGuard.load(csrf);
		// Starting here creates the context's class loader and naming that the boot relies on.
		tomcat.start();

		// java:comp/env resolves on threads of the web application's class loader; the threads
		// the boot starts inherit it
		Thread.currentThread().setContextClassLoader(ctx.getLoader().getClassLoader());
		// Registered before the boot, so stopping the JVM while it runs still calls
		// Main.shutDown() before Tomcat stops.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Main.shutDown();
			try {
				tomcat.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		InstanceManager.startupBreeze();

		// Both servlet classes are registered under the one name that the "/saml/cps" mapping
		// refers to.
		Tomcat.addServlet(ctx, "SAMLServlet", ConfigProperty.oktaAuthenticationEnabled ? new SAMLServlet() : new OktaServlet());
		ctx.addServletMappingDecoded("/saml/cps", "SAMLServlet");
		Map<String, String> settings = ConfigProperty.getPropertyMap();
		addFilter(ctx, GatewayFilter.class, RemotingHandler.REMOTING_PATH);
		if (settings.containsKey("HTTP_AUTH_HEADER")) {
			addFilter(ctx, HeaderAuthenticationFilter.class, "/*");
		}
		if (settings.containsKey("NTLM_DOMAIN") && settings.containsKey("NTLM_SERVER")) {
			addFilter(ctx, NtlmAuthenticationFilter.class, "/*");
		}
		addFilter(ctx, GzipFilter.class, ConfigProperty.htmlCcappsFilePath + "*");
		// the filters read the configuration in init: they start once it is loaded
		((StandardContext) ctx).filterStart();
		// Connectors are added only after the boot and filterStart, so no request reaches the
		// server before the configuration is loaded and the filters are running. Each of the three
		// ports listens on HOST_NAME.
		for (int port : new int[] { ConfigProperty.httpPort, ConfigProperty.clusterPort, ConfigProperty.consolePort }) {
			Connector connector = new Connector();
			connector.setPort(port);
			connector.setProperty("address", ConfigProperty.hostName);
			tomcat.getService().addConnector(connector);
		}
		// Blocks until the server is told to shut down.
		tomcat.getServer().await();
	}

	/**
	 * Filters run in the order their mappings are added, so the gateway comes before the header,
	 * NTLM and gzip filters. The filter name is the simple class name, so two filter classes
	 * sharing one would collide.
	 */
	private static void addFilter(Context ctx, Class<? extends Filter> filter, String pattern) {
		FilterDef def = new FilterDef();
		def.setFilterName(filter.getSimpleName());
		def.setFilterClass(filter.getName());
		ctx.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName(filter.getSimpleName());
		map.addURLPatternDecoded(pattern);
		ctx.addFilterMap(map);
	}
}
