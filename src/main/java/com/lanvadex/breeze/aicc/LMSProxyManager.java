/*
 * Turns a compact quiz-tracking string from the lms-proxy action into AICC commands and dispatches
 * them to other actions. execute splits the qdata parameter on "~" and handles each entry by its
 * leading command. Slide views are recorded and may trigger a PutParam once enough distinct slides
 * are seen. Metadata entries update the chapter, passing score and max score held in local
 * variables. Question entries become a PutInteractions CSV body, and completion entries post a
 * PutParam. The cached metadata lasts only for one request, so a qm entry must come before the sv
 * or qq entries that rely on it.
 */
package com.lanvadex.breeze.aicc;

import com.adobe.connect.dal.AiccDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.sco.TrackingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LMSProxyManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger( LMSProxyManager.class );

    /**
     * Written into the request's command parameter before the dispatch to aicc-put-interaction or
     * aicc-put-param.
     */
    private static final String AICC_CMD_PUT_INTERACTION = "PutInteractions";
    private static final String AICC_CMD_PUT_PARAM       = "PutParam";

    private static final String Q_VIEW         = "sv";
    private static final String Q_METADATA     = "qm";
    private static final String Q_QUESTIONDATA = "qd";
    private static final String Q_COMPLETE     = "qq";

    private static final String SEP_NEWLINE = "\r\n";

    /**
     * First line of every PutInteractions body; the eleven quoted names match, in order, the
     * eleven fields that getPutInteractionsData appends.
     */
    private static final String INTERACTIONS_HEADERS =
              "\"course_id\",\"student_id\",\"date\",\"time\",\"interaction_id\","
            + "\"objective_id\",\"type_interaction\",\"correct_response\","
            + "\"student_response\",\"result\",\"weighting\"" + SEP_NEWLINE;

    /**
     * An int so it can be passed straight to String.indexOf as the separator character in
     * tokenize.
     */
    private static final int SEP_PARAM = '|';


    // Register dispatch actions
    static {
        new LMSProxy();
    }


    private static class LMSProxy extends ActionHandler {
        @Override
        public String getName() {
            return( "lms-proxy" );
        }
        @Override
        public int getUpdate() {
            return( 0 );
        }
        @Override
        public long getAccess() {
            return( 5L );
        }
        @Override
        public String getModuleId() {
            return( "AICC" );
        }
        @Override
        public void execute( Context ctx, ActionRequest req, ActionResponse resp ) throws Exception
        {
            // cache the quiz meta data
        	long chapter = 0;
            // These start at zero and are overwritten by each qm entry; a PutParam built before
            // any qm sees maxScore 0, which getPutParamData reports as complete with no score.
            long passingScore = 0;
            long maxScore = 0;

            // handle the session id from req        	
            req.set( "session_id", req.getString("sid") );

            // StringTokenizer skips empty tokens, so repeated, leading or trailing "~" separators
            // produce no empty entries.
            StringTokenizer qdataTokens =
                new StringTokenizer( req.getString("qdata"), "~" );

            //  The qdata parameter holds "~" separated entries, each of
            //  which is a "|" separated list starting with its command:
            //
            //  Q_VIEW:          sv|slideHit|unused|minSlides|hasQuiz
            //  Q_METADATA:      qm|chapter|passingScore|unused|maxScore
            //  Q_QUESTIONDATA:  qd|quizId|questionId|weighting|correctId|choiceId
            //  Q_COMPLETE:      qq|...
            String qdata;

            while( qdataTokens.hasMoreTokens() ) {
                qdata = qdataTokens.nextToken();

                // An entry with no "|" makes indexOf return -1 and substring throw, which ends the
                // request without processing any later entries.
                String command = qdata.substring( 0, qdata.indexOf("|") );

                if( command.equals( Q_VIEW ) ) {
                    StringTokenizer tokens = new StringTokenizer( qdata, "|" );
                    tokens.nextToken(); // discard first token

                    // set the slide hit for aicc-slide-hit
                    req.set( "slide-hit", tokens.nextToken() ); // don't convert to long
                    tokens.nextToken(); // discard third token
                    // Example: sv|7|x|10|0 sets slide-hit to "7", minimumSlides to 10 and hasQuiz
                    // to 0; a non-numeric value here throws NumberFormatException.
                    long minimumSlides = Long.parseLong( tokens.nextToken() );
                    int hasQuiz = Integer.parseInt( tokens.nextToken() );

                    // record the slide hit into the database
                    ctx.dispatch( "aicc-slide-hit", req, resp );

                    // check to see if a slide view report needs to be posted
                    if(hasQuiz==0){
                        // this is a slide-only module, check to see if all the slides have been viewed
                        long numSlideViews = AiccDAL.getDistinctSlideViews( ctx, req.getString("sid") );
                     
                        // This check runs on every sv entry in a slide-only module, so a PutParam
                        // may be sent more than once per session once the minimum is reached.
                        if( numSlideViews >= minimumSlides ){

                            // report the lesson status for viewing all the slides
                            
                            req.set("command", LMSProxyManager.AICC_CMD_PUT_PARAM);
                            // Uses whatever metadata was cached earlier in this request; with
                            // none, maxScore is 0 and the reported status is "c".
                            req.set("aicc_data", getPutParamData(ctx,TrackingManager.getTranscriptByTicket(ctx,req.getString("sid")),passingScore,maxScore,chapter)); 

                            ctx.dispatch( "aicc-put-param", req, resp );
                        }
                    }

                }
                else if( command.equals( Q_METADATA ) ) {

                    // cache the current chapter quiz data for putparam
                    StringTokenizer tokens = new StringTokenizer( qdata, "|" );
                    tokens.nextToken(); // discard first token
                    // Example: qm|3|80|x|100 caches chapter 3, passing score 80 and max score 100
                    // until another qm entry replaces them.
                    chapter = Long.parseLong(tokens.nextToken());
                    passingScore = Long.parseLong(tokens.nextToken());
                    tokens.nextToken(); // discard 4th token
                    maxScore = Long.parseLong(tokens.nextToken());

                }
                else if( command.equals( Q_QUESTIONDATA ) ) {
                    // The command and aicc_data parameters are overwritten before each dispatch,
                    // so each dispatched action sees only the current entry's data.
                    req.set("command", LMSProxyManager.AICC_CMD_PUT_INTERACTION);
                    req.set("aicc_data", getPutInteractionsData(qdata));

                    ctx.dispatch( "aicc-put-interaction", req, resp );
                }
                else if( command.equals( Q_COMPLETE ) ) {

                    req.set("command", LMSProxyManager.AICC_CMD_PUT_PARAM);
                    // The transcript is looked up again by the sid ticket for each qq entry.
                    req.set("aicc_data", getPutParamData(ctx,TrackingManager.getTranscriptByTicket(ctx,req.getString("sid")),passingScore,maxScore,chapter)); 

                    ctx.dispatch( "aicc-put-param", req, resp );
                }
            }
        }
    }




    /**
     * Builds a two-line PutInteractions body from one qd entry: the header line, then one data
     * line stamped with the server's current date and time. Example: qd|q1|5|10|2|2 yields
     * interaction_id 5, objective_id q1, correct and student response 2, result c and weighting
     * 10.
     */
    private static String getPutInteractionsData(
        String qdata
    ) throws Exception {

        StringBuffer aiccData = new StringBuffer( INTERACTIONS_HEADERS );

        // A new SimpleDateFormat per call means none is shared between threads, since the class is
        // not thread-safe; both formatters use the JVM's default time zone, unlike the UTC
        // interval in getPutParamData.
        SimpleDateFormat NEW_DATE_FORMATTER = new SimpleDateFormat( "yyyy/MM/dd" );
        SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat( "HH:mm:ss" );

        Date currentDate = new Date();
        String timeString = TIME_FORMATTER.format( currentDate );
        String dateString = NEW_DATE_FORMATTER.format( currentDate );

        // tokenize keeps empty fields, so positions stay fixed when a value is blank; fewer than
        // six fields makes next throw NoSuchElementException.
        Iterator param = LMSProxyManager.tokenize( qdata, SEP_PARAM );

        param.next(); //first token
        String quizIdString = (String)param.next();
        String interactionId = (String)param.next(); //questionId
        String weighting = (String)param.next();

        String correctResponse = (String)param.next(); //correctID
        String studentResponse = (String)param.next(); //choiceID

        // populate the interactions data string
        addPutInteractionsField(aiccData,""); //course_id
        addPutInteractionsField(aiccData,"");//student_id
        addPutInteractionsField(aiccData, dateString);//date
        addPutInteractionsField(aiccData, timeString);//time
        addPutInteractionsField(aiccData, interactionId);//interactionId corresponds to questionId
        addPutInteractionsField(aiccData,quizIdString);//corresponds to quiz
        addPutInteractionsField(aiccData,"choice");//type_interaction
        addPutInteractionsField(aiccData, correctResponse);//correct response
        addPutInteractionsField(aiccData, studentResponse);//student response

        //result must be either [n]ot measured,[w]rong,[c]orrect
        if(Float.parseFloat(weighting) > 0){    //value > 0 for a graded question
             if(correctResponse.equals(studentResponse)){  //answered correctly
                 addPutInteractionsField(aiccData, "c");//correct
            }
            else{                                       //answered incorrectly
                addPutInteractionsField(aiccData,"w");//wrong
            }
        }
        else{   //value == 0 for a survey question
            addPutInteractionsField(aiccData, "n");//not measured
        }

        addPutInteractionsField(aiccData, weighting);

        // Replaces the trailing comma left by the last field with CRLF.
        LMSProxyManager.finishPutInteractionsLine( aiccData );

        return( aiccData.toString() );
    }


    /**
     * Tokenize a string of data using a simple character seperator
     */
    private static Iterator tokenize( String src, int sep ) {
        // Splits on each separator and keeps empty pieces; after the last separator indexOf
        // returns -1, pos becomes 0 and the loop stops. Example: "a||b" gives "a", "", "b", and
        // "a|" gives "a" and "".
        int pos = 0;
        List list = new LinkedList();
        do {
            int next = src.indexOf( sep, pos );
            list.add(
                src.substring( pos, ( next > -1 ? next : src.length() ) )
            );
            pos = next + 1;
        } while( pos > 0 );
        return( list.iterator() );
    }



    /**
     * Each field is quoted and followed by a comma; null is written as an empty quoted field.
     */
    private static void addPutInteractionsField( StringBuffer buff, String data ) {
        buff.append( '"' );
        if( data != null ) {
            buff.append( data );
        }
        buff.append( '"' );
        buff.append( ',' );
    }



    private static void finishPutInteractionsLine( StringBuffer buff ) {
        buff.deleteCharAt( buff.length() - 1 );
        buff.append( SEP_NEWLINE );
    }



    /**
     * Builds an AICC PutParam [Core] block with CRLF line endings. Example: userScore 85,
     * passingScore 80 and maxScore 100 give Lesson_Status=p and score=85,100,0; with maxScore 0 no
     * score is looked up, the status is c and the score line is empty.
     */
    private static String getPutParamData(Context ctx, Row transcript, long passingScore, long maxScore, long chapter)
                                    throws Exception {

        // Return the PutParam data formatted according to the AICC specification.
        // LessonStatus is computed, and LessonLocation is not used
        // score = core score
        // time = time elapsed since the transcript was created

        String lessonLocation = "";

        SimpleDateFormat INTERVAL_FORMATTER = new SimpleDateFormat( "HH:mm:ss" );
        INTERVAL_FORMATTER.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        // The milliseconds elapsed since the transcript was created are formatted as a UTC clock
        // time, so 3,725,000 ms gives 01:02:05; the hour field wraps after 24 hours.
        String lessonTime = INTERVAL_FORMATTER.format(
                new Date( System.currentTimeMillis() - transcript.getDate(Transcript.DATE_CREATED).getTime() )
        );

        String lessonStatus;
        String lessonScore;

        if(maxScore == 0){
            lessonStatus = "c";
            lessonScore = null;
        }
        else{
            long userScore = AiccDAL.getScoreByChapter(ctx, transcript.getId(Transcript.ID), chapter);
            // A score equal to the passing score counts as passed.
            lessonStatus = ((userScore >= passingScore) ? "p" : "f");
            lessonScore = LMSProxyManager.buildAiccScore(userScore,maxScore);
        }

        StringBuffer buff = new StringBuffer();
        buff.append( "[Core]" ).append( SEP_NEWLINE );
        LMSProxyManager.addPutParamField( buff, "Lesson_Status", lessonStatus );
        LMSProxyManager.addPutParamField( buff, "Lesson_Location", lessonLocation );
        LMSProxyManager.addPutParamField( buff, "score", lessonScore );
        LMSProxyManager.addPutParamField( buff, "time", lessonTime );

        return( buff.toString() );
    }



    /**
     * A null value leaves the name with an empty value, as happens for score when maxScore is 0.
     */
    private static void addPutParamField(
        StringBuffer buff, String field, String value
    ) throws Exception {
        buff.append( field );
        buff.append( "=" );
        if( value != null ) {
            buff.append( value );
        }
        buff.append( SEP_NEWLINE );
    }



    /**
     * Formats score, max and a fixed minimum of 0; for example, 7 and 10 give "7,10,0".
     */
    private static String buildAiccScore(long score, long maxScore) {
        StringBuffer buff = new StringBuffer();
        buff.append(String.valueOf(score));
        buff.append(",");
        buff.append(String.valueOf(maxScore));
        buff.append(",0");

        return(buff.toString());
    }


}
