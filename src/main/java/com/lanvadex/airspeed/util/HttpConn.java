/*
 * Minimal HTTP/1.1 client over one raw socket. The constructor parses an http URL and connects at
 * once (port 80 when none is given), and every later request reuses that socket. sendRequest
 * writes the request line, Host, any queued properties and an optional body, then reads the status
 * line and headers, skipping 100 Continue, and reads the body. The body is read by Content-Length,
 * then by chunks, or else until the stream ends, and it is stored in fields the getters read.
 * Per-response fields are reset before each send, while m_headers and m_encoding carry over;
 * close() releases the socket.
 */
package com.lanvadex.airspeed.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpConn {
	
	private static final Logger logger = LogManager.getLogger(HttpConn.class);
	
	/**
	 * Static, so the two-argument constructor switches logging for every instance and for the
	 * static helpers.
	 */
	public static boolean DEBUG=false;
	
	/**
	 * The leading space lets it follow the path directly, as in "GET " + "/x" + " HTTP/1.1".
	 */
	public static final String REQ_HTTP_VERSION = " HTTP/1.1";
	/**
	 * Matched case-insensitively against the start of the status line.
	 */
	public static final String RESP_HTTP_VERSION = "HTTP/";

	// HTTP Methods.
	public static final String HTTP_GET  = "GET ";
	/**
	 * Method constants end in a space so that method + page forms the request line.
	 */
	public static final String HTTP_POST = "POST ";
	
	/**
	 * Stays in m_encoding until a Content-Type header carries an Encoding= parameter.
	 */
	public static final String DEFAULT_ENCODING = "ISO-8859-1";
	
	// Connection flags
	public static final int HAS_CONTENTLENGTH      = 1; // got "Content-Length" header
	/**
	 * Flag values are separate bits that are ORed into m_flags, so Keep-Alive plus Content-Length
	 * gives 9.
	 */
	public static final int HAS_CONTENTTYPE        = 2; // got "Content-Type" header
    public static final int HAS_CHUNKS             = 4; // got "Transfer-Encoding: Chunked" header
	public static final int HAS_CONN_KEEPALIVE       =   8; // got "Connection: Keep-alive" header
	public static final int HAS_CONN_CLOSE           =  16; // got "Connection: Close" header

	// WWW-Authenticate headers
	public static final int HAS_WWWAUTH_NEGOTIATE      = 256; // got "WWW-Authenticate: Negotiate" header
	public static final int HAS_WWWAUTH_PROTOCOL       = 512; // got "WWW-Authenticate: NTLM/Basic ..." header
	/**
	 * Set by readData when a body with neither length nor chunking is read to the end of the
	 * stream.
	 */
	public static final int CONNECTION_CLOSED        = 32768; // the connection has been closed
	
	// HTTP Headers
	public static final String HEADER_CONNECTION       = "Connection: ";
	public static final String HEADER_CONTENTLENGTH    = "Content-Length: ";
	public static final String HEADER_CONTENTTYPE      = "Content-Type: ";
	public static final String HEADER_HOST             = "Host: ";
	public static final String HEADER_TRANSFERENCODING = "Transfer-Encoding: ";
	public static final String HEADER_WWWAUTHENTICATE  = "WWW-Authenticate: ";
	

	// Content Type headers
	public static final String CT_ENCODING = "Encoding=";

	// Transfer Encoding headers
	public static final String TE_CHUNKED = "Chunked";

	// WWW-Authenticate values.
	public static final String AUTH_NEGOTIATE = "Negotiate";
	public static final String AUTH_BASIC = "Basic";
	public static final String AUTH_NTLM  = "NTLM";
	
	// Connection values.
	public static final String CONN_KEEPALIVE = "Keep-Alive";
	public static final String CONN_CLOSE = "Close";
	
	private URL m_url;
	private Socket m_socket;
	/**
	 * Holds 500 after reset until a status line is parsed.
	 */
	private int m_responseCode;
	private int m_flags;
	/**
	 * -1 means no Content-Length header was seen.
	 */
	private int m_contentLength;
	private int m_chunkLength;
	private String m_host;
	private String m_contentType;
	private String m_encoding = DEFAULT_ENCODING;
	private String m_authData; // www-authenticate data
	/**
	 * Never cleared, so it gathers the raw header lines of every response read on this connection.
	 */
	private List               m_headers = new LinkedList();
	private byte[]               m_data;
	/**
	 * Created lazily and dropped after each send, so properties must be set again before every
	 * request.
	 */
	private Map                  m_reqProperties = null;

	/**
	 * Connects immediately, so construction fails if the URL is not http or the host cannot be
	 * reached.
	 */
	public HttpConn( String sUrl ) throws Exception {
		init( sUrl );
	}

	
	/**
	 * Sets the static DEBUG flag shared by all instances before connecting.
	 */
	public HttpConn( String sUrl, boolean debug ) throws Exception {
		DEBUG = debug;
		init( sUrl );
	}
		
	private void init( String sUrl ) throws Exception {
		// Gives the getters their defaults before any request is sent.
		reset();
		m_url = new URL( sUrl );
		// Only plain http passes, so an https URL raises MalformedURLException.
		if ( !m_url.getProtocol().equals( "http") ) 
			throw new MalformedURLException(
				"wanted http, got " + m_url.getProtocol() );
		
		m_host = m_url.getHost();  // this could be a null
		if( m_host == null ) 
			m_host = "localhost";
		// getPort returns -1 when the URL has no explicit port, and that falls back to 80.
		int port = m_url.getPort();
		if( port < 0 )
			port = 80;
		
		// Every sendRequest on this instance writes to and reads from this one socket.
		m_socket = new Socket( m_host, port );
	}
	
	/**
	 * Leaves m_headers and m_encoding untouched, so both keep values from earlier responses.
	 */
	private void reset(){
		m_responseCode = 500; // internal error
		m_flags = 0;
		m_contentLength = -1; 
		m_contentType = null; 
		m_chunkLength = 0;
		m_authData = null;
		m_data = null;
	}
	
	public int getResponseCode(){ 
		return m_responseCode; 
	}
	public String getContentType(){ 
		return m_contentType; 
	}
	public String getEncoding(){
		return m_encoding;
	}
	public int getContentLength(){ 
		return m_contentLength; 
	}
	public String getAuthorizationData(){ 
		return m_authData; 
	}
	public byte[] getData(){ 
		return m_data; 
	}
	public List getHeaders(){ 
		return m_headers; 
	}
	public int getFlags(){ 
		return m_flags; 
	}
	
	/**
	 * Changes only the Host header text, since the socket is already connected to the URL's host.
	 */
	public void setHost( String name ){ 
		m_host = name; 
	}
	/**
	 * Kept in a HashMap, so a repeated name replaces the earlier value and headers go out in hash
	 * order.
	 */
	public void setRequestProperty(String name, String value) {
		if ( m_reqProperties == null ) { 
			m_reqProperties = new HashMap();
		}
		m_reqProperties.put( name, value );
	}
	
	public int sendRequest(
		String method, int datalen, String data 
		) throws Exception {
		return sendRequest( method, datalen, data, null );
	}
	
	/**
	 * Returns the flags of the final header block, and the response is then available through the
	 * getters.
	 */
	public int sendRequest(
			String method, int datalen, String data, InputStream in 
			) throws Exception {
		PrintStream out = new PrintStream( m_socket.getOutputStream() );
		if( out == null ) {
			logger.error("HttpConn.sendRequest(), OutputStream is NULL!");
			return 0;
		}

		// Reset before writing, so a response that fails to parse leaves code 500 and no data.
		reset();

		String page = m_url.getFile();
		if ( page == null )
			page = "/";
		else if ( !page.startsWith( "/" ) )
			page = "/" + page;
		
		if ( m_url.getRef() != null )
			page += "#" + m_url.getRef();
		
    	if (DEBUG) logger.info( "> " + method + page + REQ_HTTP_VERSION );

		if (DEBUG) logger.info( ">> " + HEADER_HOST + m_host  );

		// Request and header lines end in CRLF.
		out.print( method + page + REQ_HTTP_VERSION + "\r\n" );
		out.print(HEADER_HOST + m_host + "\r\n");
		
		if ( m_reqProperties != null ) {
			Iterator i = m_reqProperties.entrySet().iterator();

			while( i.hasNext() ) {
				Map.Entry e = (Map.Entry)i.next();
				String name = (String) e.getKey();
				String value = (String) e.getValue();
				// When datalen is positive it overrides a content-length property's value; with no
				// such property no Content-Length header is written.
				if((datalen > 0) && name.equalsIgnoreCase("content-length") ) 
					value = new Integer(datalen).toString();

				// Skipped because Host was already written from m_host.
				if("host".equalsIgnoreCase(name)) continue;
				out.print( name + ": " + value + "\r\n" );
				if (DEBUG) logger.info( ">>> " + name + ": " + value );
			}
			m_reqProperties = null;
		}
		// The blank line ends the header block.
		out.print("\r\n");

		if ( data != null )
			out.print( data );
		
		if ( in != null ) {
			int numread;
			// Flushes so the headers and data string go out before the raw bytes written straight
			// to the socket stream.
			out.flush();
			byte tmp[] = new byte[8192];
			// Copies until read returns 0 or -1.
			while ( (numread = in.read(tmp)) > 0 ) {
				m_socket.getOutputStream().write( tmp, 0, numread );
			}
		}
		
		// Interim 100 responses are read and discarded until a final status arrives, and each pass
		// adds its headers to m_headers.
		do {
			m_flags = readHeader();
		} while ( m_responseCode == 100 );
		
		// The body is read according to the flags of the final header block only.
		m_data = readData();
		return m_flags;
	}

	/**
	 * Reads one byte at a time, drops every CR and returns at LF without it, mapping each byte
	 * straight to a char; end of stream throws instead of returning a partial line.
	 */
	private String readLine() throws Exception {
        InputStream in = m_socket.getInputStream();
		StringBuffer line = new StringBuffer();

		while (true) {
			int c = in.read();
			switch ( c ) {
			case '\r':
				continue;
				
			case '\n':
				if (DEBUG) {
					logger.info("readLine: " + line);
				}
				return line.toString();
				
			case -1:
				throw new SocketException( "HttpConn: Connection closed unexpectedly." );
				
			default:
				line.append( (char) c );
			}
		}
	}
	
	/**
	 * Case-insensitive prefix match that includes ": "; for example "content-length: 42" against
	 * HEADER_CONTENTLENGTH gives "42", and a line no longer than the prefix gives null.
	 */
	private static String getHeaderField( String line, String header ){
		if ( line.length() > header.length() 
				&&
			 line.substring( 0, header.length() ).equalsIgnoreCase(header)
				)
			return line.substring( header.length() );
			
		return null;
	}
	
	/**
	 * On a malformed status line it clears the flags and returns 0 without reading any headers.
	 */
	public int readHeader() throws Exception {
		String status = readLine();
		
		if ( status == null || status.length() < RESP_HTTP_VERSION.length() 
				||
			 !status.substring( 0, RESP_HTTP_VERSION.length() ).equalsIgnoreCase(RESP_HTTP_VERSION)
				) {
			logger.error( "Expected HTTP status line. Got " + status );
			m_flags = 0;
			return 0;
		}

		// For "HTTP/1.1 200 OK", sp1 is 8 and sp2 is 12, so the code is "200"; a status line with
		// no reason text has no second space and is rejected.
		int sp1 = status.indexOf( ' ' );
		int sp2 = status.indexOf( ' ', sp1+1 );
		if ( sp1 < 0 || sp2 < 0 ) {
			logger.error( "Expected HTTP<sp>status<text>. Got " + status );
			m_flags = 0;
			return 0;
		}

		// Throws NumberFormatException if the code is not numeric.
		m_responseCode = Integer.parseInt( status.substring( sp1+1, sp2 ) );
    	if (DEBUG) {
			logger.info("(" + m_responseCode + ") " + status);
		}

		
		// Reads header lines until the blank line that ends the block.
		while ( true ){
			String line = readLine();
			
			int sp;
			if ( line == null ) {
				m_flags |= CONNECTION_CLOSED;
				break;
			}
			if ( line.length() == 0 )
				break;
			String value;
			
			m_headers.add( line );
			
			// Only exact Keep-Alive or Close values set a flag.
			if ( (value = getHeaderField( line, HEADER_CONNECTION )) != null ){
				if( value.equalsIgnoreCase( CONN_KEEPALIVE ) )
					m_flags |= HAS_CONN_KEEPALIVE;
				else if( value.equalsIgnoreCase( CONN_CLOSE ) )
					m_flags |= HAS_CONN_CLOSE;
				else
					logger.error( "Unsupported Connection: " + value );
			} else if ( (value = getHeaderField( line, HEADER_CONTENTLENGTH )) != null ) {
				// A non-numeric value throws here; a negative one is stored and makes readData
				// throw.
				m_contentLength = Integer.parseInt( value );
                m_flags |= HAS_CONTENTLENGTH;
            } else if ( (value = getHeaderField( line, HEADER_CONTENTTYPE )) != null ) {
				m_flags |= HAS_CONTENTTYPE;
				m_contentType = value;
				// Only the first parameter after ';' is checked; for "text/html; encoding=UTF-8"
				// m_encoding becomes "UTF-8".
				int sep = value.indexOf(';');
				if (sep > 0) {
					value = value.substring(sep+1).trim();
					if (value.length() > CT_ENCODING.length()  
							&&
						value.substring( 0, CT_ENCODING.length() ).equalsIgnoreCase( CT_ENCODING )
							)
						m_encoding = value.substring(CT_ENCODING.length());
				}
			} else if ( (value = getHeaderField( line, HEADER_TRANSFERENCODING )) != null ) {
				// Prefix test, so a value such as "chunked" sets HAS_CHUNKS.
				if (value.length() >= TE_CHUNKED.length() && value.substring( 0, TE_CHUNKED.length() ).equalsIgnoreCase(TE_CHUNKED))
					m_flags |= HAS_CHUNKS;
			} else if ( (value = getHeaderField( line, HEADER_WWWAUTHENTICATE )) != null ) {
				if ( value.equalsIgnoreCase(AUTH_NEGOTIATE) ) {
					m_flags |= HAS_WWWAUTH_NEGOTIATE;
				} else {
					// proto is the word before the first space; "Basic realm=x" gives proto
					// "Basic", sets HAS_WWWAUTH_PROTOCOL and stores the whole value.
					sp = value.indexOf(' ');
					String proto;
					if (sp > 0)
						proto = value.substring( 0, sp );
					else
						proto = value;
	
					// Kept for NTLM, Basic, or Negotiate with a token. A bare "Negotiate" sets its
					// flag but stores no data.
					m_authData = value;
	
					if (proto.equalsIgnoreCase(AUTH_NTLM) || proto.equalsIgnoreCase(AUTH_BASIC)) {
						m_flags |= HAS_WWWAUTH_PROTOCOL;
					} else if (proto.equalsIgnoreCase(AUTH_NEGOTIATE)) {
						m_flags |= HAS_WWWAUTH_NEGOTIATE;
					} else {
						logger.error( "Unknown " + HEADER_WWWAUTHENTICATE + value );
						// An unknown scheme clears m_authData even if an earlier WWW-Authenticate
						// header had stored data.
						m_authData = null;
					}
				}
			}
		}
		
		return m_flags;
	}

	/**
	 * A single read may return fewer bytes, so it loops until len bytes fill data from start; it
	 * returns len, or -1 if the stream ends first.
	 */
	private static int readBytes( InputStream in, byte[] data, int start, int len ) throws Exception{
		int end = start + len;
		int l = 0;
		for ( ; start < end; start += l ) {
			l = end - start;
			l = in.read( data, start, l );
    		if (DEBUG) {
				String s = new String(data);
				logger.info("... Bytes-read (" + s.length() + ") : [[[" + s + "]]]");
			}
			if ( l < 0 ) {
				logger.error( "Error reading data. Expected " + len + " bytes. Got " + (end-start) );
				return -1;
			}
		}
		return len;
	}

	/**
	 * Reads in slices of at most 8192 bytes, so len 20000 reads 8192, 8192 and 3616; it returns
	 * null on early end, and an empty array for len 0.
	 */
	private static byte[] readBody( InputStream in, int len ) throws Exception {
		byte[] buf = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( len, buf.length ) );
		int remaining = len;
		while ( remaining > 0 ) {
			int l = readBytes( in, buf, 0, Math.min( remaining, buf.length ) );
			if ( l < 0 )
				return null;
			out.write( buf, 0, l );
			remaining -= l;
		}
		return out.toByteArray();
	}
		
	/**
	 * Content-Length takes precedence over chunking, and chunking over reading to the end. data
	 * starts empty, so null comes back only when a length-bounded read ends early.
	 */
	private byte[] readData() throws Exception {
        InputStream in = m_socket.getInputStream();
		int l;
		byte[] data = new byte[0];
        if ( (m_flags & HAS_CONTENTLENGTH) != 0 ) {
			if (DEBUG) {
				logger.info("... Content-Length: " + m_contentLength);
			}
			// A negative Content-Length parsed from the header is rejected before any read.
			if ( m_contentLength < 0 )
				throw new SocketException( "HttpConn: Invalid Content-Length " + m_contentLength );
			
			data = readBody( in, m_contentLength );
		} else if ( (m_flags & HAS_CHUNKS) == 0 ) {
			// Read until no more data is returned.
			while ( true ){
                // Blocks until data arrives or the stream ends; at the end of the stream the
                // connection is marked closed.
                byte[] buffer = new byte[8192];
				int len = in.read(buffer);
				if (DEBUG) {
					logger.info("... Bytes-read 2: " + len);
				}

	    		if (DEBUG) {
					logger.info("... Bytes-read 2: " + new String(buffer));
				}
				// A read into a non-empty buffer gives 0 or less only at end of stream. Each pass
				// copies the whole accumulated array into a larger one.
				if ( len <= 0 ) {
					m_flags |= CONNECTION_CLOSED;
					break;
				}
				byte[] newdata = new byte[data.length + len];
				System.arraycopy( data, 0, newdata, 0, data.length );
				System.arraycopy( buffer, 0, newdata, data.length, len );
				data = newdata;
            }
        } else {
			// Read chunks until a zero-length chunk.
			while ( true ){
				// A size line such as "1a;name=v" is cut at ';' and parsed as hex, giving 26.
				String sChunklen = readLine();
				if (DEBUG) {
					logger.info("... Chunk-Length: " + sChunklen);
				}
				
				// Strip any comments ";..."
				if (sChunklen.indexOf(";") >= 0)
					sChunklen = sChunklen.substring(0, sChunklen.indexOf(";"));
				
				// Chunk-lengths are in hex
				int chunklen = Integer.parseInt( sChunklen.trim(), 16 );
				// parseInt with radix 16 accepts a leading minus sign, hence this check.
				if ( chunklen < 0 )
					throw new SocketException( "HttpConn: Invalid chunk length " + sChunklen );
				
				if ( chunklen > 0 ) {
					byte[] chunk = readBody( in, chunklen );
					if ( chunk == null ){
						data = null;
						break;
					}
					byte[] newdata = new byte[data.length + chunk.length];
					System.arraycopy( data, 0, newdata, 0, data.length );
					System.arraycopy( chunk, 0, newdata, data.length, chunk.length );
					data = newdata;
				}
				// Consumes the CRLF after each chunk's data, and after the zero-size chunk the
				// final CRLF, without checking the bytes.
				in.read(); // cr
				in.read(); // lf
				if ( chunklen == 0 ) {
					break;
				}
			} 
		}

		return data;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Unit-testing code for HttpConn follows.
	//////////////////////////////////////////////////////////////////////
	public static void main( String[] args) throws Exception {
		// Test driver: options come before the URL; --post sends a fixed body, and --n=N sends N
		// requests on one connection.
		String		method = HttpConn.HTTP_GET;
        int         i, argc, loop;
		HttpConn	httpConn;
		String		data;
		int         flags;
		
		data = null;
		loop = 1;
		
		for ( i = 0; i < args.length; i++ ) {
			if ( !args[i].startsWith("--") )
				break;
			
			if ( args[i].equals("--post") ) {
				method = HttpConn.HTTP_POST;
				data = "some-data-sent-using-post";
			} else if ( args[i].startsWith("--n=") ) {
				// "--n=" is four characters, so substring(4) is the count.
				loop = Integer.parseInt( args[i].substring(4) );
			} else {
			    // Any other option prints usage and exits.
			    usage();
			}
		}
        // argc counts the arguments after the options, and only the first of them is used as the
        // URL.
        argc = args.length - i;
		if ( argc < 1 )
			usage();

        httpConn = null;
        
		try{
			httpConn = new HttpConn( args[i] );
        }catch( Exception e ) {
			System.out.println( "Exception connecting to host: " + e.getMessage() );
			usage();
		}
		
		for ( i = 0; i < loop; i++ ) {
			// Set again on every pass because sendRequest drops the request properties after each
			// send.
			if ( data != null ) httpConn.setRequestProperty( "Content-Length", Integer.toString( data.length() ) );
			flags = httpConn.sendRequest( method, ( data == null ? 0 : data.length() ), data );
			if (DEBUG) {
				System.out.println(new String(httpConn.getData(),httpConn.getEncoding()));
			}
			// Stops looping once the server answers Connection: Close.
			if ( (flags & HAS_CONN_CLOSE)!= 0 ) {
				break;
			}
			if (DEBUG) {
				System.out.println( "---------------------------------" );
			}
		}
	}
	
	/**
	 * Exits with status 1 after printing usage.
	 */
	private static void usage(){
		System.out.println( "usage: HttpConn [--post] [--n=#] <http-url>" );
        System.exit(1);
	}

    /**
     * Closes the shared socket, so later sendRequest calls on this instance fail.
     */
    public void close() throws IOException {
        m_socket.close();
    }
}
