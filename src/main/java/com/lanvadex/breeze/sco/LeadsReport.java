/*
 * Finds an event's leads by turning a stored criteria XML into a query string that the data layer
 * runs. Each public entry point first calls setCriteriaVars. That method loads the event's
 * registration questions and answers, parses the criteria into the operator, duration and rule
 * fields, and falls back to defaults when no criteria are stored. prepareConstraintQuery then
 * joins a question query and a duration query, or asks for all event users when neither applies.
 * The query builders read the fields that parsing sets, so parsing must run before building.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoLeadCriteria;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.InputSource;

public class LeadsReport
{
    /**
     * The criteria root may hold an AttendanceCriteria element with minDuration and durationCheck
     * attributes. It may also hold PollCriteria and RegistrationCriteria elements, each with an
     * operation attribute and Rule children carrying questionId, response, check and questionType.
     */
    private static final String CONSTRAINT_TYPE_OPERATION = "operation";
    private static final String NODE_NAME_RULE = "Rule";
    private static final String POLL_CONSTRAINT = "PollQuestion";
    private static final String REGISTRATION_CONSTRAINT = "RegistrationQuestion";
    private static final String CONSTRAINT_TYPE_DURATION = "minDuration";
    private static final String CONSTRAINT_TYPE_DURATION_CHECK = "durationCheck";
    private static final String REGISTRATION_CRITERIA = "RegistrationCriteria";
    private static final String ATTENDANCE_CRITERIA = "AttendanceCriteria";
    private static final String POLL_CRITERIA = "PollCriteria";
    private static final String REGISTRATION_QUESTION_TYPE = "questionType";
    private static final String CHECK_TYPE_ATTRIBUTE = "check";
    private static final String CHECK_TYPE_EXACT = "match";
    private static final String QUSTION_ATTRIBUTE = "questionId";
    private static final String ANSWER_ATTRIBUTE = "response";
    private Context m_ctx;
    private ActionRequest m_req;
    private String m_operatorReg;
    /**
     * These are the joiners between rules of each group: 'and' or 'or' as validated, or null when
     * the criteria leave them out.
     */
    private String m_operatorPoll;
    private int m_minDuration;
    /**
     * Starts true and stays true unless an AttendanceCriteria element changes it, so without that
     * element the duration query is always part of the lead query.
     */
    private Boolean m_durationCheck;
    private Vector<QuestionConstraint> m_pollQuestionConstraints, m_regQuestionConstraints;
    /**
     * Set by prepareConstraintQuery and read afterwards by GetLeadsByCampaignReport.
     */
    private Row m_scoInfo;
    /**
     * The event's registration fields and their choice answers, used to accept or drop
     * registration rules. They are null until setCriteriaVars reads them.
     */
    private Rows registrationQuestionsList;
    private Rows registrationQuestionsResponsesList;

    /**
     * Only stores the context and request and sets defaults; nothing is fetched until a public
     * method runs.
     */
    public LeadsReport( Context ctx, ActionRequest req )
    {
        m_ctx = ctx;
        m_req = req;
        m_minDuration = 0;
        m_durationCheck = true;
        m_pollQuestionConstraints = new Vector<QuestionConstraint>();
        m_regQuestionConstraints = new Vector<QuestionConstraint>();
    }

    private void setCriteriaVars() throws Exception
    {
        try
        {

            ActionResponse eventQuestionResp = new ActionResponse();
            Id scoId = m_req.getId( Sco.ID );
            Row scoInfo = new Sco(m_ctx, m_ctx.fetch( new Sco(scoId) ));
            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);

            // The details action is run in preview mode for the event's account, so registration
            // rules can be checked against the event's real questions and choice answers.
            Row requestrow = Row.emptyRow();
            requestrow.set(Sco.ACCOUNT_ID, accountId);
            requestrow.set(Sco.ID, scoId);
            requestrow.set("preview", true);
            ActionRequest eventQuestionListRequest = new ActionRequest(requestrow, m_ctx);

            m_ctx.dispatch( "event-registration-details", eventQuestionListRequest, eventQuestionResp );
            // A failed read is ignored and leaves the list as it was, null on first use. If
            // event-fields stays null, every registration rule throws during lookup and is
            // dropped.
            try{
                registrationQuestionsList = ( Rows ) eventQuestionResp.getResponse("event-fields");
                registrationQuestionsResponsesList = ( Rows ) eventQuestionResp.getResponse("asset-responses");
            }
            catch( StatusException e){
            }

            // A StatusException.NoData raised in this block sends control to the reset below.
            Row criteria = m_ctx.fetch( new ScoLeadCriteria(m_req) );

            String criteriaXml = criteria.getString( ScoLeadCriteria.CRITERIA_RULE );

            InputSource source = new InputSource( new StringReader( criteriaXml ) );

            Document doc = SAXParserFactory.getSAXBuilder().build( source );
            parseSingleXMLAction( doc.getRootElement() );
        }
        catch(StatusException.NoData nd)
        {
            m_minDuration = 0;
            m_durationCheck = true;
            m_pollQuestionConstraints = new Vector<QuestionConstraint>();
            m_regQuestionConstraints = new Vector<QuestionConstraint>();
        }
    }

    /**
     * Runs the lead query in its full-row form, not ids only.
     */
    public Rows FindLeads() throws Exception
    {
        setCriteriaVars();
        StringBuilder leadQuery = prepareConstraintQuery(false);
        return ScoDAL.findLeads( m_ctx, leadQuery.toString() );
    }

    /**
     * Passes the ids-only form of the query to the data layer's count call.
     */
    public Row GetLeadsCount() throws Exception
    {
        setCriteriaVars();
        StringBuilder leadQuery = prepareConstraintQuery(true);
        return ScoDAL.getLeadsCount( m_ctx, leadQuery.toString() );
    }

    /**
     * Relies on prepareConstraintQuery having just refreshed m_scoInfo.
     */
    public Rows GetLeadsByCampaignReport() throws Exception
    {
        setCriteriaVars();
        StringBuilder leadQuery = prepareConstraintQuery(false);
        return ScoDAL.getLeadsCampaign( m_ctx, m_scoInfo, leadQuery.toString() );
    }

    /**
     * Yields one of four shapes: question query alone; question query, ' intersect ', then
     * duration query; duration query alone; or all event users. The last shape appears only when
     * there are no question rules and durationCheck is false. For example, one poll rule with
     * durationCheck false gives just the question query.
     */
    private StringBuilder prepareConstraintQuery(boolean idsOnly) throws Exception
    {
        // Refetches the event each call, so m_scoInfo matches the current request.
        m_scoInfo = new Sco( m_ctx, m_ctx.fetch( new Sco(m_req.getId(Sco.ID) ) ) );
        StringBuilder leadQuery = new StringBuilder();
        boolean questionConstraintAdded = false;
        if( (m_pollQuestionConstraints != null && m_pollQuestionConstraints.size() > 0) || (m_regQuestionConstraints !=null && m_regQuestionConstraints.size() > 0) || m_durationCheck )
        {
            if((m_pollQuestionConstraints != null && m_pollQuestionConstraints.size() > 0) || (m_regQuestionConstraints != null  && m_regQuestionConstraints.size() > 0))
            {
                StringBuilder questionQuery = GetQuestionQuery(idsOnly);
                leadQuery.append(questionQuery);
                questionConstraintAdded = true;
            }
            if( m_durationCheck )
            {
                if(questionConstraintAdded)
                    leadQuery.append(" intersect ");
                // idsOnly does not reach the duration query; only the question query and the
                // all-users query take it.
                leadQuery.append( ScoDAL.getDurationQuery(m_scoInfo,m_minDuration) );

            }
        }
        else
        {
            leadQuery.append(ScoDAL.getUsersInEvent(m_scoInfo, idsOnly));
        }
        return leadQuery;
    }

    /**
     * Concatenates the data layer's start part, a parenthesised poll group, 'and ', a
     * parenthesised registration group, then an end part built from the collected question ids.
     * Two poll rules A and B with operator 'or' give '( A or B ) ' between start and end.
     */
    private StringBuilder GetQuestionQuery(boolean idsOnly) throws Exception
    {
        StringBuilder leadQuery = new StringBuilder();
        leadQuery.append(ScoDAL.getQuestionStartQuery());
        List<Long> questionIds = new ArrayList<Long>();
        // Acts as an out-parameter: GetQuestionConstraint writes each rule's question id here, so
        // the loop can collect it.
        MutableLong questionId = new MutableLong(  );
        if(m_pollQuestionConstraints.size() > 0)
        {
            leadQuery.append("( ");
            for(int ctr=0;ctr < m_pollQuestionConstraints.size();ctr++)
            {
                // A single rule needs no operator, but two or more rules cannot be joined without
                // one, so NotSupported is thrown.
                if(ctr != 0 && m_operatorPoll == null)
                    throw new StatusException.NotSupported();
                if(ctr != 0 )
                    leadQuery.append(" " + m_operatorPoll + " ");
                StringBuilder questionConstraintString = GetQuestionConstraint(m_pollQuestionConstraints.get(ctr),POLL_CONSTRAINT, questionId);
                Long questionIdValue = questionId.getValue();
                // Id zero is left out of the list passed to the end part, though its condition is
                // still appended.
                if(questionIdValue != 0L)
                    questionIds.add(questionIdValue);
                leadQuery.append(questionConstraintString);
            }
            leadQuery.append(") ");
        }
        if( m_regQuestionConstraints.size() > 0)
        {
            if(m_pollQuestionConstraints.size()>0)
                leadQuery.append("and ");
            leadQuery.append("( ");
            for( int ctr=0; ctr<m_regQuestionConstraints.size(); ctr++ )
            {
                if(ctr != 0 && m_operatorReg == null)
                    throw new StatusException.NotSupported();
                // No leading space is needed because every condition ends with a space.
                if(ctr != 0 )
                    leadQuery.append(m_operatorReg + " ");
                StringBuilder questionConstraintStringBuilder = GetQuestionConstraint( m_regQuestionConstraints.get(ctr), REGISTRATION_CONSTRAINT, questionId );
                Long questionIdValue = questionId.getValue();
                if(questionIdValue != 0L)
                    questionIds.add(questionIdValue);
                leadQuery.append(questionConstraintStringBuilder);
            }
            leadQuery.append(" ) ");
        }
        leadQuery.append( ScoDAL.getQuestionEndPartQuery(m_scoInfo, questionIds));
        return  leadQuery;
    }

    /**
     * Returns one aggregate condition that holds when at least one interaction row for the
     * question matches. Without exact match, any row for that question counts.
     */
    private StringBuilder GetQuestionConstraint(QuestionConstraint questionConstarint, String questionType, MutableLong questionId)
    {
        StringBuilder leadQuery = new StringBuilder();
        String response = questionConstarint.getResponse();
        questionId.setValue( questionConstarint.getQuestionId() );
        // Doubling single quotes keeps the response inside its quoted literal; for example, it's
        // becomes it''s.
        response = response.replaceAll("'", "''");
        if( questionConstarint.isExactMatchRequire() )
        {
            if( questionType.compareToIgnoreCase(POLL_CONSTRAINT) == 0 )
            {
                // For interaction type '3', the response is matched as one item of a brace-wrapped
                // comma list: b matches {b}, {b,c}, {a,b,c} and {a,b}. Other types must equal it
                // exactly. questionId prints its current number here.
                leadQuery.append( "SUM ( all case when (INTERACTION_ID =  '" + questionId + "' "+
                              " and (INTERACTION_TYPE = '3' AND  ( RESPONSE = '{" + response + "}'" +
                              " or RESPONSE like '{" + response + ",%'" +
                              " or RESPONSE like '%," + response + ",%'" +
                              " or RESPONSE like '%," + response + "}'" +
                              " ) OR INTERACTION_TYPE != '3' AND (RESPONSE = '" + response + "'))) then 1 else 0 end ) >  0 " );
            }
            else
                leadQuery.append( "SUM ( all case when (INTERACTION_ID =  '" + questionId + "' "+ " and RESPONSE = '" + response + "') then 1 else 0 end ) >  0 " );
        }
        else
            leadQuery.append("SUM ( all case when (INTERACTION_ID =  '"  + questionId + "' ) then 1 else 0 end ) >  0 ");
        return leadQuery;
    }

    /**
     * A bad minDuration raises NotSupported. If minDuration is missing, parseInt(null) also throws
     * NumberFormatException and raises NotSupported. A missing operator leaves that group's
     * operator null, which GetQuestionQuery refuses with NotSupported when the group has more than
     * one rule.
     */
    private void parseSingleXMLAction( Element root ) throws StatusException.NotSupported
    {
        // JDOM getChild returns only the first child with that name, so later duplicates of a
        // criteria element are ignored.
        if(root.getChild(ATTENDANCE_CRITERIA) != null)
        {
            try
            {
                m_minDuration = Integer.parseInt( root.getChild(ATTENDANCE_CRITERIA).getAttributeValue(CONSTRAINT_TYPE_DURATION) );
                // parseBoolean gives true only for 'true' in any case, so a missing or other value
                // turns the duration check off.
                m_durationCheck = Boolean.parseBoolean( root.getChild(ATTENDANCE_CRITERIA).getAttributeValue(CONSTRAINT_TYPE_DURATION_CHECK) );
            }
            catch(NumberFormatException e)
            {
                throw new StatusException.NotSupported();
            }
        }
        if(root.getChild( POLL_CRITERIA ) != null)
        {
            Element pollRoot = root.getChild( POLL_CRITERIA );
            // An invalid operator throws NotSupported before any rule of this group is read.
            m_operatorPoll = validateOperator( pollRoot.getAttributeValue(CONSTRAINT_TYPE_OPERATION) );
            // Rules are added in document order, which sets their order in the query. A rule that
            // fails validation is skipped without error.
            for(Iterator iter = pollRoot.getChildren(NODE_NAME_RULE).iterator(); iter.hasNext();)
            {
                Element child = (Element)iter.next();
                AddQuestionConstraintAfterValidation(child, POLL_CONSTRAINT);
            }
        }
        if(root.getChild( REGISTRATION_CRITERIA ) != null)
        {
            Element regRoot = root.getChild( REGISTRATION_CRITERIA );
            m_operatorReg = validateOperator( regRoot.getAttributeValue(CONSTRAINT_TYPE_OPERATION) );
            for(Iterator iter1 = regRoot.getChildren(NODE_NAME_RULE).iterator(); iter1.hasNext();)
            {
                Element child = (Element)iter1.next();
                AddQuestionConstraintAfterValidation(child, REGISTRATION_CONSTRAINT);
            }
        }

    }

    /**
     * Returns the trimmed value with its case kept, so ' OR ' becomes 'OR'. Null passes through,
     * and anything but and/or throws NotSupported, which keeps the joiner text put into the query
     * to these two words.
     */
    private static String validateOperator( String operator ) throws StatusException.NotSupported
    {
        if( operator == null )
            return null;
        String trimmed = operator.trim();
        if( trimmed.equalsIgnoreCase( "and" ) || trimmed.equalsIgnoreCase( "or" ) )
            return trimmed;
        throw new StatusException.NotSupported();
    }

    /**
     * A missing or non-numeric questionId, or any other exception, drops the rule silently. Poll
     * rules are not checked further. A registration rule is kept only when its questionId is among
     * the event's fields. An exact-match rule on a choice-type question also needs a listed answer
     * for that question whose description equals the response.
     */
    private void AddQuestionConstraintAfterValidation(Element node, String constarintType)
    {
        try
        {
            if( constarintType.compareToIgnoreCase(POLL_CONSTRAINT) == 0 || constarintType.compareToIgnoreCase(REGISTRATION_CONSTRAINT) == 0 )
            {
                long quesId = Long.parseLong(node.getAttributeValue(QUSTION_ATTRIBUTE));
                String response = node.getAttributeValue(ANSWER_ATTRIBUTE);
                if(response == null)
                    response =	"";
                boolean exactMatch = false;
                String  match = node.getAttributeValue(CHECK_TYPE_ATTRIBUTE);
                // check must be 'match', in any case, for exact matching. Any other or missing
                // value means the question only needs some answer.
                if(match != null && match.compareToIgnoreCase(CHECK_TYPE_EXACT) == 0)
                    exactMatch = true;
                QuestionConstraint constraint = new QuestionConstraint(quesId,response,exactMatch);
                if(constarintType.compareToIgnoreCase(POLL_CONSTRAINT) != 0)
                {
                    Iterator<Row> questionIterator = registrationQuestionsList.iterator();
                    while (questionIterator.hasNext()){
                        Row questionRow = questionIterator.next();
                        String questionId = questionRow.getString(AssetInteraction.ID);
                        // An exact-match rule without questionType throws here and is dropped by
                        // the catch.
                        if(exactMatch && node.getAttributeValue(REGISTRATION_QUESTION_TYPE).equals(AssetInteraction.TYPE_CHOICE)){
                            Iterator<Row> responseIterator = registrationQuestionsResponsesList.iterator();
                            while (responseIterator.hasNext()){
                                Row responseRow = responseIterator.next();
                                String Id = responseRow.getString(AssetInteraction.ID);
                                String responseString = responseRow.getString(AssetInteraction.DESCRIPTION);
                                // Three things must agree: the answer row's id, its text and the
                                // current field's id. The first hit adds the rule and returns; no
                                // hit leaves it out.
                                if(Long.parseLong(Id) == quesId && responseString.equals(response) && Long.parseLong(questionId) == quesId){
                                    m_regQuestionConstraints.add(constraint);
                                    return;
                                }
                            }

                        }else if(Long.parseLong(questionId) == quesId){
                            m_regQuestionConstraints.add(constraint);
                            break;
                        }
                    }
                }else
                    m_pollQuestionConstraints.add(constraint);
            }
        }
        catch(Exception e)
        {
            // Tolerating invalid question lookup.
            // ignoring invalid question/poll.
        }
    }

    /**
     * Holds one parsed rule, set once: question id, expected response (empty, never null, when
     * absent) and whether the response must match.
     */
    private class QuestionConstraint
    {
        private long m_questionId;
        private String m_response;
        private boolean m_toMatch;
        QuestionConstraint( long questionId, String response, boolean exactMatch )
        {
            m_questionId = questionId;
            m_response = response;
            m_toMatch = exactMatch;
        }
        public long getQuestionId()
        {
            return m_questionId;
        }

        public String getResponse()
        {
            return m_response;
        }

        public boolean isExactMatchRequire()
        {
            return m_toMatch;
        }
    }
}
