package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.SAMLServlet;
import com.lanvadex.airspeed.servlet.filter.GzipFilter;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.owasp.csrfguard.CsrfGuard;

/**
 * Starts the server in an embedded Tomcat: BaseServlet at "/", SAMLServlet at the SAML assertion
 * URL "/saml/cps", the CSRFGuard settings that CSRFProtection reads, the gzip filter on the ccapps
 * files, and the data sources and pools that DB looks up (java:comp/env/ds/NAME and
 * pool/NAMEPool). InstanceManager.startupBreeze() then loads the configuration and boots; the
 * server listens on HTTP_PORT at HOST_NAME. Stopping the JVM runs Main.shutDown().
 * Run with -Dapplication.home=app.
 */
public class Server {

	private static final String[] DBS = { DB.MAIN_DB, DB.SYSTEM_DB, DB.REPORT_DB, DB.BULK_REPORT_DB, DB.WAREHOUSE_DB };

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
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
			pool.setProperty("dataSourceName", "java:comp/env/ds/" + db);
			ctx.getNamingResources().addResource(pool);
		}
		Tomcat.addServlet(ctx, "BaseServlet", new BaseServlet());
		ctx.addServletMappingDecoded("/", "BaseServlet");
		Tomcat.addServlet(ctx, "SAMLServlet", new SAMLServlet());
		ctx.addServletMappingDecoded("/saml/cps", "SAMLServlet");
		Properties csrf = new Properties();
		try (InputStream in = Server.class.getResourceAsStream("/Owasp.CsrfGuard.properties")) {
			csrf.load(in);
		}
		CsrfGuard.load(csrf);
		FilterDef gzip = new FilterDef();
		gzip.setFilterName("GzipFilter");
		gzip.setFilterClass(GzipFilter.class.getName());
		ctx.addFilterDef(gzip);
		tomcat.start();

		// java:comp/env resolves on threads of the web application's class loader; the threads
		// the boot starts inherit it
		Thread.currentThread().setContextClassLoader(ctx.getLoader().getClassLoader());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Main.shutDown();
			try {
				tomcat.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		InstanceManager.startupBreeze();

		FilterMap gzipMap = new FilterMap();
		gzipMap.setFilterName("GzipFilter");
		gzipMap.addURLPatternDecoded(ConfigProperty.htmlCcappsFilePath + "*");
		ctx.addFilterMap(gzipMap);
		Connector connector = new Connector();
		connector.setPort(ConfigProperty.httpPort);
		connector.setProperty("address", ConfigProperty.hostName);
		tomcat.getService().addConnector(connector);
		tomcat.getServer().await();
	}
}
