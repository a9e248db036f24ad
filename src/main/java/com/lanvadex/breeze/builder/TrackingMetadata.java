/*
 * Parses a tracking-metadata XML file of objectives, interactions and responses into AclField,
 * AssetInteraction and AssetResponse records for a sco and its asset. All the work happens in the
 * constructor: it validates the document from the top down, throws on the fatal cases it lists,
 * and passes each record to a context it opens and closes itself. Passing null for context, sco
 * and asset switches to validation only. The validate-tracking command in main uses that mode to
 * check a file from the command line.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.FieldName;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

//--------------------------------------------
public class TrackingMetadata {

	private static final Logger
		logger = LogManager.getLogger(TrackingMetadata.class);

	/**
	 * Root element name and the only version value accepted; any other version, or none at all, is
	 * fatal.
	 */
	private static final String ELE_ROOT = "tracking-metadata";
	private static final String ATTR_VERSION = "version";
	private static final String VERSION_NUM = "1.0";

	private static final String ELE_OBJECTIVE = "objective";
	private static final String ELE_INTERACTIONS = "interactions";
	private static final String ELE_INTERACTION = "interaction";
	private static final String ELE_RESPONSES = "responses";
	private static final String ELE_RESPONSE = "response";
	private static final String ELE_MATCHING_SET = "matching-set";
	private static final String ELE_MATCH_SET = "match-set";
	private static final String ELE_OPTION = "option";
	private static final String ELE_NAME = "name";
	private static final String ELE_TITLE = "title";

	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	// Optional attributes:
	private static final String ATTR_MIN_SCORE = "min-score";
	private static final String ATTR_MAX_SCORE = "max-score";
	private static final String ATTR_PASSING_SCORE = "passing-score";
	private static final String ATTR_SCORE = "score";
	private static final String ATTR_CORRECT_RESP = "correct-response";
	private static final String ATTR_MAX_QUESTIONS = "max-questions";

	/**
	 * Collects built records when no auto context is in use; getAssets returns it.
	 */
	private List m_assets = new LinkedList();
	/**
	 * Makes the constructor always open its own Context, so each record is written as soon as it
	 * is built.
	 */
	private static final boolean AUTOCOMMIT = true;

	/** Builds the interaction and response records by parsing the metadata */
	public TrackingMetadata( Context ctx, Id sco, File metadataFile,
							 Asset asset )
		throws Exception {

		// Fatal validation errors:
		// + root element is not tracking-metadata
		// + version attribute is missing or illegal
		// + objective id attribute is missing
		// + name element is missing from objective
		// + interactions element is missing from objective
		// + interaction element is missing
		// + interaction id or type attribute is missing
		// + responses element is missing
		// + matching-set or match-set element is missing
		// + response element is missing
		// + response id attribute is missing
		// + response or option has an empty description

		// Non-fatal:
		// + passing-score, min-score, max-score or max-questions is not a number (ignored)
		// + duplicated interaction id (skipped)
		// + unknown interaction type (treated as generic)

		boolean validateOnly = ctx == null && sco == null && asset == null;
		// The context is opened even in validation-only mode and is closed in the finally block
		// whatever the outcome.
		Context autoCtx = validateOnly | AUTOCOMMIT
			? new Context( "tracking-metadata" )
			: null;
		try {
			Document doc = SAXParserFactory.getSAXBuilder().build( metadataFile );
			Element root = doc.getRootElement();
			Namespace ns = root.getNamespace();
			if ( !ELE_ROOT.equals( root.getName() ) )
				throw BreezePackage.error( "Invalid root element: " + root.getName() );

			// The version is compared exactly with "1.0"; a missing attribute fails too, because
			// equals(null) is false.
			if ( !VERSION_NUM.equals( root.getAttributeValue( ATTR_VERSION ) ) )
				throw BreezePackage.invalidValue( ELE_ROOT, ATTR_VERSION, root.getAttributeValue( ATTR_VERSION ) );

			// Objective information
			List objectives = root.getChildren( ELE_OBJECTIVE, ns );
			// A file with no objectives is accepted and produces no records.
			if ( objectives.isEmpty() )
				return;

			// Display sequence for interactions
			int seqCnt = 0;

			// Running totals across all objectives
			int containedPassingScoreCount = 0;
			int containedMinScoreCount = 0;
			int containedMaxScoreCount = 0;
			int containedMaxQuestionsCount = 0;


			for ( Iterator iter = objectives.iterator(); iter.hasNext(); ) {
				Element objective = (Element)iter.next();

				String oid = objective.getAttributeValue( ATTR_ID );
				if ( null == oid )
					throw BreezePackage.missingAttribute( ELE_OBJECTIVE, ATTR_ID );

				String containedPassingScoreAttr = objective.getAttributeValue( ATTR_PASSING_SCORE );
				String containedMinScoreAttr = objective.getAttributeValue( ATTR_MIN_SCORE );
				String containedMaxScoreAttr = objective.getAttributeValue( ATTR_MAX_SCORE );
				String containedMaxQuestionsAttr = objective.getAttributeValue( ATTR_MAX_QUESTIONS );

				// Integer.parseInt throws on null or non-numeric text, so an absent or bad
				// attribute adds nothing. Totals carry across objectives: passing-score 5 and then
				// 7 give totals of 5 and then 12.
				try { containedPassingScoreCount += Integer.parseInt( containedPassingScoreAttr ); } catch ( Exception e ) { } // no-op
				try { containedMinScoreCount += Integer.parseInt( containedMinScoreAttr ); } catch ( Exception e ) { } // no-op
				try { containedMaxScoreCount += Integer.parseInt( containedMaxScoreAttr ); } catch ( Exception e ) { } // no-op
				try { containedMaxQuestionsCount += Integer.parseInt( containedMaxQuestionsAttr ); } catch ( Exception e ) { } // no-op

				// A field is written only when this objective has the attribute, and it carries
				// the running total; in the example above, the second objective's record holds 12.
				if ( !validateOnly && null != containedPassingScoreAttr ) {
					AclField aclPassing = new AclField( sco, FieldName.AF_PASSING_SCORE );
					aclPassing.set( AclField.VALUE, containedPassingScoreCount );

					if (autoCtx != null) autoCtx.update( aclPassing ); else m_assets.add(aclPassing);
				}
				if ( !validateOnly && null != containedMaxScoreAttr ) {
					AclField aclMaxScore = new AclField( sco, FieldName.AF_MAX_SCORE );
					aclMaxScore.set( AclField.VALUE, containedMaxScoreCount );

					if (autoCtx != null) autoCtx.update( aclMaxScore ); else m_assets.add(aclMaxScore);
				}

				if ( !validateOnly && null != containedMaxQuestionsAttr ) {
					AclField aclMaxQuestions = new AclField( sco, FieldName.AF_MAX_QUESTIONS );
					aclMaxQuestions.set( AclField.VALUE, containedMaxQuestionsCount );

					if (autoCtx != null) autoCtx.update( aclMaxQuestions ); else m_assets.add(aclMaxQuestions);
				}

				// Name and interactions are checked only after the score fields are handled, so an
				// objective that fails here may already have written them.
				if ( null == objective.getChild( ELE_NAME, ns ) )
					throw BreezePackage.missingElement( ELE_NAME );

				// Interaction information
				if ( null == objective.getChild( ELE_INTERACTIONS, ns ) )
					throw BreezePackage.missingElement( ELE_INTERACTIONS );

				List interactions = objective.getChild( ELE_INTERACTIONS, ns )
					.getChildren( ELE_INTERACTION, ns );
				if ( interactions.isEmpty() )
					throw BreezePackage.missingElement( ELE_INTERACTION );

				// Interaction IDs seen in this objective, used to skip duplicates
				Set iids = new HashSet();
				for ( Iterator iIter = interactions.iterator(); iIter.hasNext(); ) {
					Element interaction = (Element)iIter.next();
					String iid = interaction.getAttributeValue( ATTR_ID );
					String type = interaction.getAttributeValue( ATTR_TYPE );
					String score = interaction.getAttributeValue( ATTR_SCORE );
					String correctResponseScore = interaction.getAttributeValue( ATTR_CORRECT_RESP );

					if ( null == iid )
						throw BreezePackage.missingAttribute( ELE_INTERACTION, ATTR_ID );
					if ( null == type )
						throw BreezePackage.missingAttribute( ELE_INTERACTION, ATTR_TYPE );
					// The type is lowercased before the known-type check, so "Choice" and "choice"
					// are treated alike.
					type = type.toLowerCase();
					// Duplicate interactions are skipped rather than rejected.
					if ( !iids.add( iid ) ) {
						logger.info( "TrackingMetadata: " + (null != sco ? sco.getDatabaseId() : null) + ": duplicated interaction - "
									 + "id:" + iid + ", type:" + type );
						continue;
					}
					// Unknown types fall back to generic, which also lets them have no responses
					// further down.
					if ( !AssetInteraction.ENUM_TYPE.contains( type ) ) {
						logger.info( "TrackingMetadata: " + (null != sco ? sco.getDatabaseId() : null) + " has unknown interaction type "
									 + type + " (id:" + iid + ")" );
						type = AssetInteraction.TYPE_GENERIC;
					}

					// The description prefers the trimmed title, then the name, and otherwise is
					// empty.
					String title = interaction.getChildTextTrim( ELE_TITLE, ns );
					String name = interaction.getChildTextTrim( ELE_NAME, ns );
					String desc = null != title ? title : null != name ? name : "";
					AssetInteraction aInt = null;
					if ( !validateOnly ) {
						// Each interaction takes its id from the context. seqCnt runs across all
						// objectives starting at 1, and skipped duplicates do not use up a number.
						aInt = new AssetInteraction( ctx.getNextId() );
						aInt.set( AssetInteraction.ASSET_ID, asset.getId(Asset.ID) );
						aInt.set( AssetInteraction.NAME, iid );
						aInt.set( AssetInteraction.DESCRIPTION, desc );
						aInt.set( AssetInteraction.TYPE, type );
						aInt.set( AssetInteraction.DISPLAY_SEQ, ++seqCnt );
						if (autoCtx != null) autoCtx.update( aInt ); else m_assets.add( aInt );
					}
					// Response information
					if ( null == interaction.getChild( ELE_RESPONSES, ns ) ) {
						throw BreezePackage.missingElement( ELE_RESPONSES );
					}

					List responses = new ArrayList();
					// A matching interaction pools the responses of every matching-set, or of
					// every match-set when there is no matching-set; each set must hold at least
					// one response.
					if ( AssetInteraction.TYPE_MATCHING.equals( type ) ) {
						// Find matching-set, falling back to match-set
						List sets = interaction.getChild( ELE_RESPONSES, ns )
							.getChildren( ELE_MATCHING_SET, ns );
						if ( sets.isEmpty() )
							sets = interaction.getChild( ELE_RESPONSES, ns )
								.getChildren( ELE_MATCH_SET, ns );
						if ( sets.isEmpty() )
							throw BreezePackage.missingElement( ELE_MATCHING_SET );

						for ( Iterator rIter = sets.iterator(); rIter.hasNext(); ) {
							Element set = (Element)rIter.next();
							List setResponses = set.getChildren( ELE_RESPONSE, ns );
							if (setResponses.isEmpty())
								throw BreezePackage.missingElement( ELE_RESPONSE );
							responses.addAll( setResponses );
						}
					} else {
						responses = interaction.getChild( ELE_RESPONSES, ns )
							.getChildren( ELE_RESPONSE, ns );
					}
					if ( responses.isEmpty() && !AssetInteraction.TYPE_GENERIC.equals( type ) ) {
						// Generic question types do not have responses
						throw BreezePackage.missingElement( ELE_RESPONSE );
					}
					// Response order restarts at 1 for each interaction.
					int rseq = 0;
					for ( Iterator rIter = responses.iterator(); rIter.hasNext(); ) {
						Element response = (Element)rIter.next();
						String rid = response.getAttributeValue( ATTR_ID );
						List options = response.getChildren( ELE_OPTION, ns );
						String answer;
						// Options are trimmed and joined with ';', so options A and B give "A;B".
						// A separator is added only once answer is non-empty, so options "" and B
						// give "B".
						if ( options.isEmpty() ) {
							answer = response.getTextTrim();
						} else {
							answer = "";
							for ( Iterator oIter = options.iterator(); oIter.hasNext(); ) {
								Element opt = (Element)oIter.next();
								if ( answer.length() > 0 )
									answer += ";";
								answer += opt.getTextTrim();
							}
						}
						// The id is checked only after the answer is built; a missing id and an
						// empty answer are both fatal.
						if ( null == rid ) {
							throw BreezePackage.missingAttribute( ELE_RESPONSE, ATTR_ID );
						}
						if ( answer.length() == 0 ) {
							throw BreezePackage.error( "response id=" + rid + " has no description" );
						}

						if ( !validateOnly ) {
							AssetResponse aResp = new AssetResponse();
							// The response's ID field takes the interaction's id, which links it
							// to the interaction built above.
							aResp.set( AssetResponse.ID, aInt.getId(AssetInteraction.ID) );
							aResp.set( AssetResponse.RESPONSE, rid );
							aResp.set( AssetResponse.DESCRIPTION, answer );
							aResp.set( AssetResponse.DISPLAY_SEQ, ++rseq );
							if (autoCtx != null) autoCtx.update( aResp ); else m_assets.add( aResp );
						}
					} // for responses
				} // for interactions
			} // for objectives
		} finally {
			if (autoCtx != null) autoCtx.close();
		}
	}

	/** Returns the records collected while parsing the metadata */
	public List getAssets() { return m_assets; }

	// [0] path to tracking-metadata file
	private static final String COMMAND_NAME = "validate-tracking";
	static {
		// Registers this class under validate-tracking when the class loads.
		Main.addCommand(COMMAND_NAME, TrackingMetadata.class );
	}

	/**
	 * Runs the constructor in validation-only mode on the given path. On failure it prints the
	 * error message, or the stack trace if there is none, and exits with status 1.
	 */
	public static void main( String[] args ) throws Exception {
		if ( args.length < 1 ) {
			System.err.println( "usage: " + COMMAND_NAME + " <path>/tracking-metadata.xml" );
			System.exit( 1 );
		}
		String metadata = args[0];

		try {
			new TrackingMetadata( null, null, new File( metadata ), null );
		} catch ( Exception e ) {
			String error = e.getMessage();
			if ( null != error )
				System.err.println( "Fatal error: " + error );
			else
				e.printStackTrace( System.err );
			System.exit( 1 );
		}
	}

	/**
	 * Parses nothing and leaves the asset list empty.
	 */
	public TrackingMetadata() {}
}
