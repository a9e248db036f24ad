/*
 * Writes log text to a file that rotates on a fixed interval, with every line stamped with time
 * and thread. After init, System.out and System.err point to a stream that feeds back into the
 * write methods, which gather bytes until a newline and pass the text to print. print gives each
 * line of a multi-line message its own header, writes to the current file stream and sends the
 * same text to a syslog host over UDP. Every print call compares the clock with a precomputed
 * rotation deadline. A second print overload writes tab-separated records that match the field
 * list printHeaders emits.
 */
package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileLogger extends OutputStream 
{
    private static final Logger logger = LogManager.getLogger(FileLogger.class);
	/**
	 * These formatters are shared across threads, so each use below locks on the formatter,
	 * because SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss");
	private static final SimpleDateFormat LOG_DATE_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	private static final SimpleDateFormat LOG_DATE_FORMAT3 = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat LOG_DATE_FORMAT4 = new SimpleDateFormat("yyyy-MM-dd\tHH:mm:ss");
    public String m_date;
    /**
     * Millisecond time that m_date was last formatted for.
     */
    private long m_now;
    
	/**
	 * Console stream captured before System.out is redirected; it is the fallback target and what
	 * getStdOut returns, so output sent there does not loop back into this logger.
	 */
	private PrintStream m_realOut;
	private PrintStream m_out;
	/**
	 * Holds output written without a newline until a chunk containing one arrives.
	 */
	private StringBuffer m_buf = new StringBuffer(1024);
	/**
	 * Epoch ms at which the next print triggers rotate; it stays zero until the first rotate,
	 * which only schedules and renames nothing.
	 */
	private long m_nextRotate = 0;
	private long m_rotateInterval = 0;
	private String m_sep;
	private String m_fileName;
	private String m_basePath;
	private double m_logRotateDays;
	private int m_logRotateKeep;
	private boolean m_includeLogHeaders = false;
	private InetAddress m_syslogia;
	private DatagramSocket m_syslogds;
	
    /**
     * Null header or message is treated as empty; a status returned by rotate is appended as an
     * extra line after the message.
     */
    public void print(String hdr, String message)
    {
        if (null == m_out)
        {
            init();
        }
        
        String rotateStatus = null;
        long now = System.currentTimeMillis(); 
        if (now >= m_nextRotate)
        {
            rotateStatus = rotate(now);
        }
        if (null == hdr)
        {
            hdr = "";
        }
        if (null == message)
        {
            message = "";
        }
        if (null == rotateStatus)
        {
            rotateStatus = "";
        }
        // Only reformat the cached timestamp when it is more than a second off
        if (now - m_now > 1000 || m_now - now > 1000) 
        {
            m_now = now;
            synchronized (LOG_DATE_FORMAT)
            {
                m_date = LOG_DATE_FORMAT.format(new Date(m_now));
            }
        }        
        // Example: "[03-14 09:05:01] main INFO ", where the nickname is computed once per thread.
        String header = "[" + m_date + "] " + m_nickName.get() + 
            " " + hdr + " ";


        
        StringBuilder output =
                new StringBuilder(message.length() * 2);
        output.append(header);
        // Index of the last character, so a trailing newline does not start an empty header-only
        // line.
        int msglen = message.length() - 1;
        int index;
        int start = 0;
        // Trace for "a\r\nb\n": "a" is appended without its CR, then separator and header; "b"
        // ends at the last index, so nothing follows; the remainder is empty, giving two headed
        // lines.
        while (-1 != (index = message.indexOf('\n', start)))
        {
            // Remove embedded CR
            if (index > 0 && '\r' == message.charAt(index - 1))
            {
                 output.append(message.substring(start, index - 1));
            }
            else 
            {
                 output.append(message.substring(start, index)); 
            }
            
            if (index != msglen)
            {
                output.append(m_sep);
                output.append(header);
            }
            start = index + 1;
        }
        output.append(message.substring(start));
        if (rotateStatus.length() > 0)
        {
            output.append(m_sep);
            output.append(rotateStatus);
        }
        // Every record ends with the platform line separator read in init.
        output.append(m_sep);   
        m_out.print(output);
        syslog(output.toString());

    }
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/**
	 * Bytes are decoded with the default charset; a chunk containing a newline flushes the
	 * buffered prefix plus the chunk as one message with header "(x)", while text after that
	 * newline is flushed with it rather than held back.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		String s = new String(b, off, len);
		if (s.indexOf('\n') != -1)
		{
			if (this.m_buf.length() > 0)
			{
				m_buf.append(s);
				print("(x)", m_buf.toString());
				m_buf.setLength(0);
			}
			else
			{
				print("(x)", s);
			}
		}
		else
		{
			m_buf.append(s);
		}

	}

	public void write(int b) throws IOException
	{
		byte[] ba = new byte[] { (byte) b };
		write(ba, 0, 1);
	}
	
    /**
     * Reuses the settings from the last full init; on a first call they are all unset.
     */
    public void init() {
        init(m_fileName, m_basePath, m_logRotateDays, m_logRotateKeep, null, false);
    }

    /**
     * Redirection happens only on the first call, when m_realOut is null; later calls update
     * settings and reopen the file only if m_out is null.
     */
    public synchronized void init(String fileName, String basePath,
            double logRotateDays, int logRotateKeep, OutputStream defaultStream,
            boolean includeLogHeaders) {
        m_fileName = fileName;
        m_basePath = basePath;
        m_logRotateDays = logRotateDays;
        m_logRotateKeep = logRotateKeep;
        m_includeLogHeaders = includeLogHeaders;
        if (null == m_out) {
            // m_realOut is captured before setOut, so it keeps the original console.
            if (null == m_realOut) {
                m_realOut = System.out;
                PrintStream stream = null;
                if (defaultStream != null) {
                    stream = new PrintStream(
                            new BufferedOutputStream(defaultStream), true);
                } else {
                    // Autoflush plus the buffer means text reaches write in chunks, usually ending
                    // at println.
                    stream = new PrintStream(new BufferedOutputStream(this),
                            true);
                }
                System.setErr(stream);

                System.setOut(stream);

            }
            m_sep = System.getProperty("line.separator");
            // Days to ms, e.g. 0.5 days gives 43,200,000; zero days disables timed rotation.
            m_rotateInterval = (long) (60 * 60 * 24 * 1000 * m_logRotateDays);
            try {
                // An empty name sends output to the console and leaves no file to rotate.
                if (m_fileName.length() == 0) {
                    m_out = m_realOut;
                    m_fileName = null;
                } else {
                    boolean isNewFile = !(new File(m_fileName).exists());
                    m_out = new PrintStream(new FileOutputStream(m_fileName,
                            true));

                    if (isNewFile && m_includeLogHeaders) {
                        printHeaders();
                    }
                }

            } catch (Throwable e) {
                // If opening the file fails for any reason, output goes to basePath + "panic.log",
                // or to the console if there is no base path or that open also fails.
                try {
                    if (m_basePath == null) {
                        m_out = m_realOut;
                        m_fileName = null;
                    } else {
                        m_fileName = m_basePath + "panic.log";
                        m_out = new PrintStream(new FileOutputStream(
                                        m_fileName, true));
                    }
                } catch (Throwable e2) {
                    m_out = m_realOut;
                    m_fileName = null;
                    logger.error(e2);
                }
            }
        }
        // Runs on every init call; a missing SYSLOG_HOST leaves the address unset, and errors are
        // only logged.
        try {
            String syslogHost = ConfigProperty.getPropertyMap().get(
            "SYSLOG_HOST");
            if (null != syslogHost) {
                m_syslogia = InetAddress.getByName(syslogHost);
            }
            m_syslogds = new DatagramSocket();
        } catch (Throwable e) {
            logger.error("Can't init syslog: " + e);
        }
    }
    
    public PrintStream getStdOut()
    {
        return null == m_realOut ? System.out : m_realOut;
       
    }


    /**
     * Synchronized and rechecked so that when several threads pass the deadline together, only one
     * renames files.
     */
    private synchronized String rotate(long date)
    {
        if (date < m_nextRotate)
        {
            return null;
        }
        StringBuilder status = new StringBuilder("Rotate() called: [");
        long start = System.currentTimeMillis();
        if (m_nextRotate > 0)
        {
            if (m_fileName != null && m_fileName.length() > 0)
            {
                // Deletes the oldest numbered file, then renames from the highest number down so
                // no file is overwritten before it moves; with keep 3, .2 becomes .3 and .1
                // becomes .2.
                int parts = m_logRotateKeep;
                try
                {
                    (new File(m_fileName + "." + parts)).delete();
                }
                catch (Exception e)
                {
                    status.append(" Exception deleting ");
                    status.append(m_fileName).append(".").append(parts);
                    status.append(" - ").append(e);
                }
                while (parts > 0)
                {
                    try
                    {
                        (new File(m_fileName + "." + parts)).renameTo(new File(
                                m_fileName + "." + (parts + 1)));
                    }
                    catch (Exception e)
                    {
                        status.append(" Exception renaming ");
                        status.append(m_fileName).append(".").append(parts);
                        status.append(" to ");
                        status.append(m_fileName).append(".").append(parts + 1);
                        status.append(" - ").append(e);                        
                    }

                    parts--;
                }
                // The live file is closed before it is renamed to .1 and reopened empty.
                m_out.close();
                try
                {
                    (new File(m_fileName)).renameTo(new File(
                            m_fileName + "." + 1));
                }
                catch (Exception e)
                {
                    status.append(" Exception renaming ");
                    status.append(m_fileName);
                    status.append(" to ");
                    status.append(m_fileName).append(".").append(1);
                    status.append(" - ").append(e);                    
                }
                try
                {
                    m_out = new PrintStream(new FileOutputStream(m_fileName, true));
                }
                catch (Exception e)
                {
                    status.append(" Exception creating ");
                    status.append(m_fileName);
                    status.append(" - ").append(e);
                    status.append(", reinitializing");
                    // Clearing m_out lets init open a fallback target instead of keeping the
                    // closed stream.
                    m_out = null;
                    // Just try to keep going.
                    init();
                }
                if (m_includeLogHeaders)
                {
                    printHeaders();
                }
            }
        }
        if (m_rotateInterval > 0)
        {
            int tzOffset = TimeZone.getDefault().getRawOffset();
            
            // Aligns to interval boundaries in local standard time: with a one-day interval and a
            // +1h offset, the deadline is the next local midnight, shifted back to UTC by the
            // offset.
            m_nextRotate = (((System.currentTimeMillis() + tzOffset)
                    / m_rotateInterval) + 1)
                    * m_rotateInterval - tzOffset;
        }
        else
        {
            // With no interval, the deadline is twice the current time, which the clock never
            // reaches in practice.
            m_nextRotate = System.currentTimeMillis() * 2;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
        status.append("], duration=").append(System.currentTimeMillis() - start);
        status.append(", m_nextRotate=").append(formatter.format(new Date(m_nextRotate)));
        return status.toString();
    }



  /**
   * Names under 20 characters are kept; longer ones become their first 3 plus last 16 characters,
   * e.g. "pool-12-thread-worker-7" becomes "poo-thread-worker-7".
   */
  private ThreadLocal m_nickName = new ThreadLocal()  {
       protected synchronized Object initialValue() {
            String name = Thread.currentThread().getName();
            return name.length() < 20 ? name :
                name.substring(0, 3) +
                    name.substring(name.length() - 16);
        }
    };


    
    /**
     * Writes the directive lines that open a new file; the field list sets the column order print
     * writes.
     */
    private void printHeaders() {
        Date now = new Date(System.currentTimeMillis());
        String modifier = ConfigProperty.version;
        
        m_out.println("#Version: 1.0");
		synchronized(LOG_DATE_FORMAT2){
			m_out.println("#Start-Date: " + LOG_DATE_FORMAT2.format(now));
		}
        m_out.println("#Software: Macromedia Breeze Platform [" + modifier + "]");
		synchronized(LOG_DATE_FORMAT3){
			m_out.println("#Date: " + LOG_DATE_FORMAT3.format(now));
		}
		
        m_out.println("#Fields: date\ttime\tx-comment\tx-module\tx-status\tx-severity\tx-catagory\tx-user\tx-access-request\ttime-taken\tdb-logical-io\tdb-transaction-update-count");	
    }
    
	/**
	 * Null fields become "-", but status is used as is: it needs at least three characters, with
	 * character 0 as severity, character 1 as category and text from index 3 as status.
	 */
	public void print(String comment, String module, String status, String user, String accessRequest, 
					  String timeTaken,String dbLogicalIO, String dbTransUpdateCount)
	{
	    if (null == m_out)
		{
		 	init();  	
		}

	    long now = System.currentTimeMillis(); 
	    if (now >= m_nextRotate)
	    {
	    	// The rotation status is dropped here, so it never appears in these records.
	    	rotate(now);
	    }
	  
	    comment = (comment == null)?"-":comment;
	    timeTaken = (timeTaken == null)?"-":timeTaken;
	    module = (module == null)?"-":module;
	    user = (user == null)?"-":user;
	    accessRequest = (accessRequest == null)?"-":accessRequest;
	    dbLogicalIO = (dbLogicalIO == null)?"-":dbLogicalIO;
	    dbTransUpdateCount = (dbTransUpdateCount == null)?"-":dbTransUpdateCount;
	    
	    String date_time = null;
		Date nowDate = new Date(now);
		synchronized(LOG_DATE_FORMAT4){
				date_time = LOG_DATE_FORMAT4.format(nowDate); 
		}
		StringBuilder print_builder = new StringBuilder();
		
		//Date,Time,Comment,Module,Status,Severity,Catagory,User,Access-Request,time-taken,db-logical-io,db-transaction-update-count
		print_builder.append(date_time).append("\t").
					append("\"").append(csvEscape(comment)).append("\"\t").
					append(module).append("\t").
					append(status.substring(3)).append("\t").
					append(status.substring(0,1)).append("\t").
					append(status.substring(1,2)).append("\t").
					append(csvEscape(user)).append("\t\"").
					append(csvEscape(accessRequest)).append("\"\t").
					append(timeTaken).append("\t").
					append(dbLogicalIO).append("\t").
					append(dbTransUpdateCount);
		m_out.println (print_builder.toString());
	}
	
	
	/**
	 * Tabs, CR and LF become spaces, so a value cannot split a record or shift its columns.
	 */
	private String csvEscape(String input) 
	{
	    if (input != null)
	    {
	        input = TextUtil.replace(input, "\t", " ");
	        input = TextUtil.replace(input, "\r", " ");
	        input = TextUtil.replace(input, "\n", " ");
	    }
	    
	    return input;
	}
    /**
     * Sends the text as one UDP datagram to the standard syslog port 514; every failure is
     * ignored, so syslog never stops local logging.
     */
    public void syslog(String msg) {
        try {
            byte[] bytes = msg.getBytes(); // use default encoding
            m_syslogds.send(new DatagramPacket(bytes, bytes.length,
                    m_syslogia, 514));
        } catch (Throwable e) {
        }

    }

}
