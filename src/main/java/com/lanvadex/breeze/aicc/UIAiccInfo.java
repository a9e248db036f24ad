package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.sco.TrackingManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UIAiccInfo {
    private static final Logger logger = LogManager.getLogger( UIAiccInfo.class );

    /**
     * Constructor, initializes object given an ActionRequest
     * to parse aicc data from (assumes proper
     * parameter names are in request, and that data is present
     * in request as aicc_data).
     * @param req ActionRequest with aicc data
     */
    public UIAiccInfo( ActionRequest req ) throws Exception {
        StringBuilder buff = new StringBuilder( "AICC Request Received: " );

        m_request = req;

        // parse out the aicc data from the request
        Iterator<String> paramNames = req.getMap().keySet().iterator();
        while( paramNames.hasNext() ) {
            String paramName = paramNames.next();

            // parse parameter names to lower case
            String lower = paramName.toLowerCase();

            // Every request parameter, including the full aicc_data, goes into the debug log.
            buff.append( paramName + " -> " + req.getString( paramName ) + "; " );

            // check for various AICC data
            if( lower.equals( AICC_DATA ) ) {
                setAiccData( req.getString( paramName ) );
            }
            else if( lower.equals( "command" ) ) {
                m_aiccCommand = req.getString( paramName );
            }
            else if( lower.equals( "session_id" ) ) {
                m_ticket = req.getString( paramName );
            }
        }
        logger.debug( buff.toString() );

    }



    /**
     * Get the AICC command sent.
     * @return String AICC command name.
     */
    public String getAiccCommand() {
        return( m_aiccCommand );
    }



    /**
     * Get the AICC data string submitted with the request, as it
     * was received.
     * @return String AICC data, or null if none present.
     */
    public String getAiccDataString() {
        return( m_aiccData );
    }



    private String getAiccDataValue( String name ) {
        return(
            m_aiccDataMap == null ? null : m_aiccDataMap.get( name.toLowerCase() )
        );
    }


    /**
     * Get the CORE Lesson Status, which may be
     * PASSED, FAILED, COMPLETED, BROWSED, NOT ATTEMPTED,
     * INCOMPLETE, AB INITIO, p, f, c, b, i, a, n.
     * @return String Lesson_Status, or null if not in AICC request.
     */
    public String getAiccLessonStatus() {
        return( getAiccDataValue( "lesson_status" ) );
    }



    /**
     * Get the CORE Lesson Score, which may be the
     * score it self, or score, max score, min score, in
     * comma separated value.
     * @return String Lesson_Score, or null if not in AICC request.
     */
    public String getAiccScore() {
        return( getAiccDataValue( "score" ) );
    }



    /**
     * Get the CORE Lesson Location, which may be anything
     * the module wishes to represent as its location.
     * @return String Lesson_Location, or null if not in AICC request.
     */
    public String getAiccLessonLocation() {
        return( getAiccDataValue( "lesson_location" ) );
    }


    /**
     * Get the CORE Lesson data, content after the [core_lesson] tag.
     * May or may not be present.
     * @return String core lesson data, or null if not in AICC request.
     */
    public String getAiccCore() {
        return( getAiccDataValue( "core_lesson" ) );
    }


    /**
     * Get the CORE Lesson time, which may be the
     * time the module spent during the session
     * or a cumulative count of all time spent in
     * the module.
     * @return String Lesson_Time, or null if not in AICC request.
     */
    public String getAiccTime() {
        return( getAiccDataValue( "time" ) );
    }



    private void setAiccData( String aiccData ) {
        m_aiccData = aiccData;

        // split up the aicc_data into line tokens
        StringTokenizer tokenizer = new StringTokenizer( aiccData, "\n" );

        m_aiccDataMap = new HashMap();
        while( tokenizer.hasMoreTokens() ) {
            String line = tokenizer.nextToken();
            StringTokenizer tokens = new StringTokenizer( line, "=" );
            // only lines in name=value form are put into the map
            if( tokens.countTokens() >= 2 ) {
                int eq = line.indexOf( '=' );
                String name = line.substring( 0, eq ).trim();
                // trim() also removes the \r of a CRLF line ending.
                String value = line.substring( eq + 1 ).trim();
                // Names are stored lower-case, so getAiccDataValue lower-cases the name it is
                // given.
                m_aiccDataMap.put( name.toLowerCase(), value );
            }
        }

        int index;
        // The marker is matched on the lowered text, but the substring comes from the original
        // text; lowering keeps the same indexes here.
        if(
            ( index = aiccData.toLowerCase().indexOf( CORE_LESSON_MARKER ) )
            != -1
        ) {
            // Everything after the [core_lesson] header line, to the end of the data, becomes
            // core_lesson, with its original case kept.
            int start = index + CORE_LESSON_MARKER.length();
            if( aiccData.startsWith( "\r", start ) ) start++;
            if( aiccData.startsWith( "\n", start ) ) start++;
            m_aiccDataMap.put(
                "core_lesson",
                aiccData.substring( start )
            );
        }
    }



    /**
     * Get the AICC data in AiccData object from source data.
     * @return AiccData object, or null if no aicc data passed in with request.
     * @exception Exception thrown if unable to parse request for aicc data.
     */
    public AiccData getAiccData() throws Exception {
        return(
            null != getAiccDataString()
            ? new AiccData( getAiccDataString() )
            : null
        );
    }



    public static String getResponseBody( AiccData data ) {
        // This responds to the AICC command with the following data representation:
        //
        //    error=0                                   \n
        //    (only if data is given) aicc_data=<url encoded csv data>

        StringBuilder buff = new StringBuilder();

        // add the error field
        buff.append( ERROR );
        buff.append( "=" );
        buff.append( String.valueOf( NO_ERROR ) );
        buff.append( "\n" );

        // add the aicc data string representation if it was there...
        if( data != null ) {
            buff.append( AICC_DATA );
            buff.append( "=" );
            // Uses the platform-default-charset URLEncoder.encode overload.
            buff.append( URLEncoder.encode( data.toString() ) );
        }

        // return the representation
        return( buff.toString() );
    }



    /**
     * Get the breeze Transcript Row that was represented by the
     * user identification token and the SCO(s) to which it refers.
     * @return Transcript user's transcript.
     * @exception Exception thrown if unable to lookup transcript.
     */
    public Row getTranscript( Context ctx ) throws Exception {

        // If no ticket passed in, then return no transcript.
        if( m_ticket == null ) {
            return( null );
        }

        // If not set yet, then lazy load from database.
        if( m_transcript == null ) {
			// A ticket containing "c-" is wrapped as a CurrentTranscript, otherwise as a
			// Transcript.
			m_transcript = m_ticket.contains("c-")
			? new CurrentTranscript( TrackingManager.getTranscriptByTicket( ctx, m_ticket ) )
			: new Transcript( TrackingManager.getTranscriptByTicket( ctx, m_ticket ) );
		}

        // Either just got it in the if-statement, or it was already there.
        return( m_transcript );
    }

    
    /**
     * Get the breeze Transcript Row that was represented by the
     * user identification token and the given SCO.
     * @return Transcript user's transcript.
     * @exception Exception thrown if unable to lookup transcript.
     */
    public Row getTranscriptByScoId( Context ctx, Id scoId ) throws Exception {

        // If no ticket passed in, then return no transcript.
        if( m_ticket == null ) {
            return( null );
        }

        // If not set yet, then lazy load from database.
        if( m_transcript == null ) {
        	try {
				// The transcript is cached per object, so once one is loaded a later call with
				// another scoId still returns the first.
				m_transcript = m_ticket.contains("c-")
				? new CurrentTranscript( TrackingManager.getTranscriptByTicketAndScoId( ctx, m_ticket, scoId ) )
				: new Transcript( TrackingManager.getTranscriptByTicketAndScoId( ctx, m_ticket, scoId ) );
        	}
        	catch( StatusException.NoData exc ) {
        		// fall back to the transcript found by the ticket alone
        		m_transcript = getTranscript(ctx);
        	}			
		}

        // Either just got it in the if-statement, or it was already there.
        return( m_transcript );
    }

    // instance variables
    private ActionRequest m_request;
    private String      m_ticket;
    private Row         m_transcript = null;
    private String      m_aiccCommand;
    private String      m_aiccData;
    private Map<String, String> m_aiccDataMap;


    private static final String ERROR = "error";
    private static final int NO_ERROR = 0;
    private static final String AICC_DATA = "aicc_data";
    /**
     * The marker excludes the line ending; a following CRLF or bare \n is skipped.
     */
    private static final String CORE_LESSON_MARKER = "[core_lesson]";

}
