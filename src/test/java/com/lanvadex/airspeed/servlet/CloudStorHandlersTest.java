package com.lanvadex.airspeed.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Cloud storage authorization: /cloud-stor-request stores a request with a fresh key for the
 * logged-in user and sends the browser to the storage service's authorization page with it; the
 * service's answer to /cloud-stor-response closes the key and lands on the status page with the
 * provider, a replayed key lands there with the access-denied code, the provider's own callback to
 * that path is relayed to the service, and an unknown provider is refused.
 */
class CloudStorHandlersTest {

	/**
	 * getQueryString is non-null only when a "code" parameter is present, as in the provider's own
	 * callback. The service's answer carries none.
	 */
	private static HttpServletRequest request(String uri, Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(CloudStorHandlersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return params.get(a[0]);
					case "getRequestURI":
						return uri;
					case "getQueryString":
						return params.containsKey("code") ? "code=" + params.get("code") : null;
					case "getMethod":
						return "GET";
					default:
						return null;
					}
				});
	}

	/** Serves the request with the handler registered on its path; returns where it redirects. */
	private static String serve(Context ctx, String uri, Map<String, String> params) throws Exception {
		// A one-element array lets the proxy's lambda record the redirect, since a lambda can only
		// capture effectively final locals.
		String[] redirect = { null };
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(CloudStorHandlersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("sendRedirect".equals(m.getName())) {
						redirect[0] = (String) a[0];
					}
					return null;
				});
		// The handler is found by path, as the servlet finds it. An unregistered path gives a
		// NullPointerException here.
		BaseServlet.getHandler(uri).service(ctx, null, request(uri, params), resp);
		return redirect[0];
	}

	@Test
	void authorizesCloudStorage() throws Exception {
		TestDatabase.account();
		// The request handler and the forwarder are registered only while the path has none, so a
		// second run in the same JVM does not initialize them again.
		if (null == BaseServlet.getHandler(CloudStorRequestHandler.CLOUD_STOR_REQUEST_HANDLER_PATH)) {
			CloudStorRequestHandler.initialize();
			CloudStorResponseForwarder.initialize();
		}
		CloudStorResponseHandler.initialize();
		Context ctx = TestDatabase.login(5610);
		try {
			// An active service host that expires a day ahead. Its external name becomes the host
			// of the authorization URL.
			ctx.prepareStatement("INSERT INTO PPS_SERVICE_HOSTS (SERVICE_HOST_ID, TYPE, NAME, EXTERNAL_NAME, STATUS, CONNECTIONS, "
					+ "REQUESTED_CONNECTIONS, LOAD_FACTOR, DATE_EXPIRED) VALUES (5611, 8, 'cs5611', 'cs5611.example.test', 'A', 0, 0, 0, "
					+ "DATEADD(day, 1, CURRENT_TIMESTAMP))").executeUpdates();
			ctx.prepareStatement("INSERT INTO PPS_CLOUD_STOR_PROVIDERS (CLOUD_STOR_PROVIDER_ID, CLOUD_STOR_PROVIDER_NAME) VALUES (5612, 'box5612')")
					.executeUpdates();

			String auth = serve(ctx, CloudStorRequestHandler.CLOUD_STOR_REQUEST_HANDLER_PATH, Map.of("provider", "box5612"));
			Row request = ctx.prepareStatement("SELECT CLOUD_STOR_REQUEST_ID, CLOUD_STOR_KEY FROM PPS_CLOUD_STOR_REQUEST "
					+ "WHERE CLOUD_STOR_CONSUMER_ID = 'u-5610' AND CLOUD_STOR_PROVIDER = 'box5612'").getRow();
			String id = request.getString("cloud-stor-request-id");
			String key = request.getString("cloud-stor-key");
			assertEquals(30, key.length());
			// The URL uses port 443 and passes request-id, key, provider and consumer-id in this
			// order.
			assertTrue(auth.startsWith("https://cs5611.example.test:443/cloudstor/auth/request?request-id=" + id + "&key=" + key
					+ "&provider=box5612&consumer-id=u-5610"), auth);

			Map<String, String> answer = Map.of("status-code", "200", "request-id", id, "key", key);
			assertEquals(CloudStorResponseHandler.CLOUD_STOR_STATUS_PAGE + "?status-code=ok&cloud-stor-provider=box5612",
					serve(ctx, CloudStorResponseHandler.CLOUD_STOR_RESPONSE_HANLDER_PATH, answer));
			// The key is cleared once it is answered. Replaying the same answer therefore finds no
			// open key and gets access-denied.
			assertNull(ctx.prepareStatement("SELECT CLOUD_STOR_KEY FROM PPS_CLOUD_STOR_REQUEST WHERE CLOUD_STOR_REQUEST_ID = " + id)
					.getRow().getString("cloud-stor-key"));
			assertEquals(CloudStorResponseHandler.CLOUD_STOR_STATUS_PAGE + "?status-code=cloud-stor-error&status-subcode=access-denied",
					serve(ctx, CloudStorResponseHandler.CLOUD_STOR_RESPONSE_HANLDER_PATH, answer));

			// the provider's own callback is relayed to the service (a local HTTPS stand-in) and its redirect passed on
			KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			X500Name name = new X500Name("CN=127.0.0.1");
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
					.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			KeyStore store = KeyStore.getInstance("PKCS12");
			// Loading with nulls creates an empty key store.
			store.load(null, null);
			store.setKeyEntry("cs", keys.getPrivate(), new char[0], new Certificate[] { cert });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, new char[0]);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same store is used as the trust store, so the client accepts the self-signed
			// certificate.
			tmf.init(store);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// Port 0 takes any free port. The real port is handed to the configuration below.
			HttpsServer service = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			service.setHttpsConfigurator(new HttpsConfigurator(ssl));
			service.createContext("/cloudstor/auth/response", exchange -> {
				exchange.getResponseHeaders().add("Location", "https://cs5611.example.test/done?" + exchange.getRequestURI().getQuery());
				// A length of -1 sends the 302 with no body.
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
			});
			service.start();
			// The default socket factory and the port are JVM-wide, so both are saved here and
			// restored in the finally block.
			SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
			int port = ConfigProperty.cloudStorageServiceHttpsPort;
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			ConfigProperty.cloudStorageServiceHttpsPort = service.getAddress().getPort();
			try {
				// The host's external name is pointed at the local server so the relayed callback
				// reaches it.
				ctx.prepareStatement("UPDATE PPS_SERVICE_HOSTS SET EXTERNAL_NAME = '127.0.0.1' WHERE SERVICE_HOST_ID = 5611").executeUpdates();
				// The service's Location is passed on unchanged, carrying the callback's query
				// code=c5612.
				assertEquals("https://cs5611.example.test/done?code=c5612",
						serve(ctx, CloudStorResponseHandler.CLOUD_STOR_RESPONSE_HANLDER_PATH, Map.of("code", "c5612")));
			} finally {
				HttpsURLConnection.setDefaultSSLSocketFactory(factory);
				ConfigProperty.cloudStorageServiceHttpsPort = port;
				service.stop(0);
			}

			try {
				serve(ctx, CloudStorRequestHandler.CLOUD_STOR_REQUEST_HANDLER_PATH, Map.of("provider", "none5612"));
				// Reached only if the handler returns instead of throwing.
				throw new AssertionError("unknown provider accepted");
			} catch (com.lanvadex.airspeed.StatusException.CloudStorServiceError.ProviderNotSupported e) {
				// the code's own status
			}
		} finally {
			ctx.close();
		}
	}
}
