/*
 * Registers a set of named action handlers for tracking: reading and editing the interactions
 * (questions) and responses attached to a SCO's asset, recording learner answers in transcripts,
 * event lead criteria, poll results and concurrent learner licenses. Each handler is a nested
 * ActionHandler created once in the static block; its name is the action a request is dispatched
 * to, and its execute method gets the Context, request and response. Most handlers first check
 * permissions or an access key, then call ScoDAL.getScoAsset to confirm the targeted asset is
 * linked to the request's SCO before reading or writing rows. Composite handlers such as
 * asset-interaction-response-update and update-poll-results chain other handlers through
 * ctx.dispatch and pass the interaction id forward, so the interaction is written before its
 * responses and transcript answers. Public static helpers at the end wrap ScoDAL transcript and
 * interaction lookups.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.AssetUserQuestionResponse;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.CurrentTranscriptInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoInteraction;
import com.lanvadex.breeze.model.ScoLeadCriteria;
import com.lanvadex.breeze.model.TrainingLicenseActivity;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.model.UserDownloadContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Action handlers for tracking interactions, responses and transcripts.
 */
public class TrackingManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(TrackingManager.class);
    /**
     * Maximum length, after trimming, of an interaction description accepted by
     * asset-interaction-response-update; interactions of the text-block type use the larger limit
     * below instead.
     */
    private static final int INTERACTION_DESCRIPTION_LIMIT = 750;
    private static final int INTERACTION_TEXT_BLOCK_DESCRIPTION_LIMIT = 1500;

    // Register the action handlers
    static {
        // The instances are not stored; constructing each one is the whole effect, so a new
        // handler class must also be added to this list to be registered.
        new AssetInteractionInfo();
        new AssetResponseInfo();
        new AssetInteractionDelete();
        new AssetInteractionsOrderUpdate();
        new DefaultUserFormInfo();
        new UserFormUpdate();
        new AssetUserQuestionUpdate();
        new AssetUserQuestionResponseUpdate();
        new AssetInteractionResponseUpdate();
        new AssetInteractionUpdate();
        new AssetResponseUpdate();
        new TranscriptInteractionUpdate();
        new UserDownloadContentUpdate();
        new EventLeadsCriteriaUpdate();
        new EventLeadsCriteriaInfo();
        new UpdatePollResults();
        new ConcurrentLearnerLicenseRelease();
        new ConcurrentLeanrenLicenseConfirm();
    }
    
    // AssetInteractionInfo
    private static class AssetInteractionInfo extends ActionHandler {
        /**
         * Handler for asset-interaction-info: lists the interactions of one asset of a SCO,
         * reachable either with an access key or with REGISTER permission, falling back to
         * VIEW_REPORT.
         */
        public String getName() { return "asset-interaction-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws  Exception {
          Row asset = null;
          // When the request carries an access key, only that key is checked against the SCO and
          // neither permission check runs.
          if(req.contains(com.lanvadex.breeze.model.AccessKey.ACCESS_KEY)) {
                // extract scoId from request.
                Id scoId = req.getId(Sco.ID);
                com.lanvadex.breeze.acl.AccessKeyManager.checkAccessKey(ctx, scoId, req.getString(com.lanvadex.breeze.model.AccessKey.ACCESS_KEY));
          } else {
                // Only NoAccess from the REGISTER check leads to the VIEW_REPORT check; any other
                // exception, and a NoAccess from the second check, goes to the caller.
                try {
                  // first check if the user has permission
                  ctx.checkPermissions(Context.Perm.REGISTER, req.getId(Sco.ID));
                } catch (StatusException.NoAccess e)  {
                  // if user does not have permission, then check if its a host or presenter
                  ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
                }
          }
          // An explicit asset id takes precedence over looking up the SCO's asset by type; the
          // explicit id is then only confirmed to be linked to this SCO.
          Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;
          if (assetId == null) {
              // Without an asset id, the SCO's asset of the requested ScoAsset.TYPE is looked up
              // and its ScoAsset.ASSET_ID is used.
              asset = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
              assetId = asset.getId(ScoAsset.ASSET_ID);
          } else 
              ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), assetId); // just for permission check

          // Filters are built from the request unless ignore-filters is true, in which case a null
          // Filter is passed to getAssetInteractions; a request without ignore-filters gets
          // filters.
          boolean ignoreFilters = req.contains("ignore-filters") ? req.getBoolean("ignore-filters") : false;
          Filter filters = null;
          if (!ignoreFilters) {
        	  filters = new Filter(req);
          }
          // The rows are added under an asset-interactions element, one interaction element per
          // row.
          resp.add("asset-interactions", "interaction", ScoDAL.getAssetInteractions
                    (ctx, assetId, filters));
        }
    }
    
    // AssetResponseInfo
    private static class AssetResponseInfo extends ActionHandler {
        /**
         * Handler for asset-response-info: same access rules as asset-interaction-info, but lists
         * the responses of the SCO's asset of the requested type, always with request filters.
         */
        public String getName() { return "asset-response-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws  Exception {
          if(req.contains(com.lanvadex.breeze.model.AccessKey.ACCESS_KEY)) {
                // extract scoId from request.
                Id scoId = req.getId(Sco.ID);
                com.lanvadex.breeze.acl.AccessKeyManager.checkAccessKey(ctx, scoId, req.getString(com.lanvadex.breeze.model.AccessKey.ACCESS_KEY));
          } else {
              try {
                // first check if the user has permission
                ctx.checkPermissions(Context.Perm.REGISTER, req.getId(Sco.ID));
              } catch (StatusException.NoAccess e)  {
                // if user does not have permission, then check if its a host or presenter
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
              }
          }
          // No asset id parameter is read here; the asset comes only from the SCO and
          // ScoAsset.TYPE, and NoData from getAsset is not caught.
          Row scoAsset = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
          resp.add("asset-responses", "response",
                    ScoDAL.getAssetResponses(ctx, scoAsset.getId(ScoAsset.ASSET_ID), new Filter(req)));
        }
    }
    
    // AssetInteractionDelete
    private static class AssetInteractionDelete extends ActionHandler {
        /**
         * Handler for asset-interaction-delete: deletes every interaction row marked is-selected,
         * together with its responses, then recomputes the SCO's display sequences.
         */
        public String getName() { return "asset-interaction-delete"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws  Exception {
            // MODIFY permission on the SCO is required before any row is read or deleted.
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(ScoAsset.SCO_ID));
            boolean foundTarget = false;
            // Each request row names one interaction; rows whose is-selected is false are left
            // alone.
            for (Iterator iter = req.getRows().iterator(); iter.hasNext(); ) {
                Row row = (Row)iter.next();
                if (row.getBoolean("is-selected")) {
                    foundTarget = true;
                    /*
                     * Before deleting interation ensure that it belongs to this SCO and user has 
                     * permissions to edit this interaction.
                     */
                    Row interactionInfo = ctx.fetch(new AssetInteraction(row.getId(AssetInteraction.ID)));
                    // getScoAsset throws when the interaction's asset is not linked to this SCO,
                    // which ends the loop before that interaction is deleted.
                    ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));
                    // Responses are removed before their interaction. The second argument is the
                    // display-sequence bound that AssetResponseUpdate sets to the highest sequence
                    // it kept; here it is 0. Any exception from this step is swallowed, so the
                    // interaction is still deleted.
                    try {
                    	// delete asset responses
                    	ScoDAL.deleteAssetResponses(ctx, interactionInfo.getId(AssetInteraction.ID), 0);
                    } catch (Exception ex)  {
                  	  // failures while deleting the responses are ignored
                    }
                    // delete asset interaction
                    ctx.delete(new AssetInteraction(row.getId(AssetInteraction.ID)));
                }
            }
            // A request with no selected row is rejected only after the loop, so in that case
            // nothing has been deleted.
            if (!foundTarget)
                throw new StatusException.Invalid.Missing("is-selected", 6);

            // updateDisplaySeq runs once, after all deletions, rather than once per deleted row.
            ScoDAL.updateDisplaySeq(ctx, req.getId(ScoAsset.SCO_ID));
        }
    }
    
    // AssetInteractionsOrderUpdate
    private static class AssetInteractionsOrderUpdate extends ActionHandler {
        /**
         * Handler for asset-interactions-order-update: shifts interactions up or down by one
         * display position, either for a set of selected rows (legacy path) or for one interaction
         * named by asset-id and interaction-id.
         */
        public String getName() { return "asset-interactions-order-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws  Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(ScoAsset.SCO_ID));        	
            // The single-interaction path needs all four of up, asset-id, interaction-id and type;
            // missing any one of them sends the request down the legacy row-based path.
            if(!req.contains("up") || !req.contains("asset-id") ||
            	!req.contains("interaction-id") || !req.contains("type"))
            {
            	// Code for legacy interface
                Rows rows = req.getRows();
                // Both arrays are indexed by display sequence minus one, so the rows must name
                // every interaction of the asset once, with stored sequences 1 to n matching the
                // row count.
                AssetInteraction[] interactions = new AssetInteraction[rows.rowCount()];
                boolean[] isShifted = new boolean[rows.rowCount()];

                boolean foundTarget = false;
                for (Iterator i = rows.iterator(); i.hasNext(); ) {
                    Row row = (Row)i.next();
                    AssetInteraction interaction = new AssetInteraction(row.getId(AssetInteraction.ID));
                    Row interactionInfo = ctx.fetch(interaction);
                    // The slot comes from the stored display sequence, not from the row's position
                    // in the request; e.g. a row whose interaction has sequence 3 fills slot 2
                    // even if it is sent first.
                    interactions[(int)interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ) - 1] = interaction;
                    // The ownership check throws before any update is issued, so one interaction
                    // from another SCO's asset stops the whole reorder with no sequence rewritten.
                    ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));
                    isShifted[(int)interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ) - 1] =
                            (row.contains("is-selected") && row.getBoolean("is-selected"));

                    // foundTarget becomes true once any row is selected and stays true.
                    foundTarget = foundTarget || (row.contains("is-selected") && row.getBoolean("is-selected"));
                }

                if (!foundTarget) {
                    throw new StatusException.Invalid.Missing("is-selected", 6);
                } else {
                    /*
                    Using the bubble sort technique, work through the interactions,
                    starting from the top or bottom (depending on the desired shift
                    direction), and swap each selected interaction with its target.
                     */
                    if (req.getBoolean("up")) {
                        // work downwards, swapping selected asset interactions
                        boolean foundNonShift = false;
                        // A selected item swaps with its predecessor only after an unselected item
                        // has been seen, so a selected block already at the top stays put.
                        // Example: A,B,C,D with B and D selected: i=0 A sets the flag; i=1 B swaps
                        // with A giving B,A,C,D; i=2 C; i=3 D swaps with C giving B,A,D,C.
                        // isShifted keeps its original indexes, which works because each index is
                        // visited once.
                        for (int i = 0; i < interactions.length; i++) {
                            AssetInteraction interaction = interactions[i];
                            if (isShifted[i] && foundNonShift) {
                                AssetInteraction prev = interactions[i-1];
                                interactions[i-1] = interaction;
                                interactions[i] = prev;
                            } else {
                                if (!isShifted[i])
                                    foundNonShift = true;
                            }
                        }
                    } else {
                        // Work up and swap the selected asset interactions with other.
                        boolean foundNonShift = false;
                        // Moving down mirrors this from the end. Example: A,B,C,D with A and C
                        // selected: i=3 D sets the flag; i=2 C swaps with D giving A,B,D,C; i=1 B;
                        // i=0 A swaps with B giving B,A,D,C. A selected block already at the
                        // bottom stays put.
                        for (int i = interactions.length-1; i >= 0; --i) {
                            AssetInteraction interaction = interactions[i];
                            if (isShifted[i] && foundNonShift) {
                                AssetInteraction prev = interactions[i+1];
                                interactions[i+1] = interaction;
                                interactions[i] = prev;
                            } else {
                                if (!isShifted[i])
                                    foundNonShift = true;
                            }
                        }
                    }

                    // Update the tracking interactions with new display sequences.
                    for (int i = 0; i < interactions.length; i++) {
                        // Every interaction is rewritten with its array position plus one, moved
                        // or not, so the saved sequences run 1 to n in the new order.
                        AssetInteraction interaction = interactions[i];
                        interaction.set(AssetInteraction.DISPLAY_SEQ, i+1);
                        ctx.update(interaction);
                    }
                }
            }
            else // SF interface
            {
            	moveInteractions(ctx, req);
            }
        }
        
        // Moves the interactions up and down
        private void moveInteractions(Context ctx, ActionRequest req) throws Exception
        {
        	// Only event SCOs are accepted on this path; any other type value is rejected as an
        	// illegal Sco.TYPE value.
        	if(!req.getString("type").equals(Sco.TYPE_EVENT)) // Only for event SCOs
        	{
        		throw new StatusException.Invalid.IllegalValue(Sco.TYPE, 0);
        	}
        	
        	// Check if we have a valid asset id
        	Row assetInfo = null;
        	try
        	{
        		// A missing link between the SCO and the asset is reported as no such asset id
        		// rather than as NoData.
        		assetInfo = ScoDAL.getScoAsset(ctx, req.getId(ScoAsset.SCO_ID), req.getId("asset-id"));
        	}
        	catch(StatusException.NoData e)
        	{
        		throw new StatusException.Invalid.NoSuchItem(ScoAsset.ASSET_ID, 4);
        	}
        	// Check if we have a valid interaction of this asset
        	try
        	{
        		// Confirms that the interaction belongs to the asset; the returned row is not
        		// kept, since the loop below finds the interaction again in the full list.
        		ScoDAL.getAssetInteraction(ctx,
        				req.getId("asset-id"), req.getId("interaction-id"));
        	}
        	catch(StatusException.NoData e)
        	{
        		throw new StatusException.Invalid.NoSuchItem(AssetInteraction.ID, 4);
        	}
        	
        	// The walk below takes the row before the match as its upper neighbour and the row
        	// after it as its lower one, so the swap is right only when these rows come in display
        	// order.
        	Rows interactionRows = ScoDAL.getAssetInteractions(ctx, assetInfo.getId(Asset.ID));

        	Row prevRow = null, currRow = null, nextRow = null;
        	long displaySeq = 0;
        	Iterator<Row> iter = interactionRows.iterator();
        	int totalItems = interactionRows.rowCount(); 		
        	// ln counts the rows read so far, so the down case can tell whether a row follows the
        	// match before reading it.
        	int ln = 0;
        	while(iter.hasNext()) 
        	{
        		currRow = iter.next();
        		ln++;
        		// Interactions are matched by comparing database id values.
        		if(req.getId("interaction-id").getDatabaseId() ==
        				currRow.getId(AssetInteraction.ID).getDatabaseId())
        		{
        			displaySeq = currRow.getLong(AssetInteraction.DISPLAY_SEQ);
        			if(req.getBoolean("up"))
        			{
        				// Moving the first interaction up is refused; otherwise the loop stops
        				// with prevRow holding the row just above the match.
        				if(currRow.getLong(AssetInteraction.DISPLAY_SEQ) == 1)
        				{
        					throw new StatusException.Invalid.IllegalOperation(
        							"UP", 0);
        				}
        				break;
        			}
        			else if(!req.getBoolean("up"))
        			{
        				// The row after the match is read only when one remains; e.g. with 5 rows
        				// and the match at ln 3, nextRow is the fourth row. A match whose display
        				// sequence equals the row count is refused as already last.
        				if(ln < totalItems)
        					nextRow = iter.next();
        				if(currRow.getLong(AssetInteraction.DISPLAY_SEQ) == totalItems)
        				{
        					throw new StatusException.Invalid.IllegalOperation(
        						"UP", 0);
        				}        					
        				break;
         			}       			
        		}       		
        		prevRow = currRow;
        	}
        	
        	// displaySeq stays 0 when the interaction was not in the list, and then nothing is
        	// updated.
        	if(displaySeq > 0)
        	{
        		if(req.getBoolean("up"))
        		{
        			// Two id-only rows are built and given each other's positions; e.g. moving the
        			// interaction at sequence 4 up sets the one above to 4 and this one to 3.
        			AssetInteraction aiprevRow = new AssetInteraction(prevRow.getId(AssetInteraction.ID)); 
            		AssetInteraction aiRow = new AssetInteraction(currRow.getId(AssetInteraction.ID));
            		aiprevRow.set(AssetInteraction.DISPLAY_SEQ, displaySeq);
            		aiRow.set(AssetInteraction.DISPLAY_SEQ, displaySeq - 1);	// Swap positions
            		ctx.update(aiprevRow);
            		ctx.update(aiRow);
        		}
        		else
        		{
            		// Moving down from sequence 2 gives the following interaction 2 and this one
            		// 3.
            		AssetInteraction aiRow = new AssetInteraction(currRow.getId(AssetInteraction.ID));
            		AssetInteraction ainextRow = new AssetInteraction(nextRow.getId(AssetInteraction.ID));
            		ainextRow.set(AssetInteraction.DISPLAY_SEQ, displaySeq);
            		aiRow.set(AssetInteraction.DISPLAY_SEQ, displaySeq + 1);	// Swap positions
            		ctx.update(ainextRow);
            		ctx.update(aiRow);        			
        		}
        	}
        }
    }
    
    // DefaultUserFormInfo
    private static class DefaultUserFormInfo extends ActionHandler {
        /**
         * Handler for default-user-form-info: lists the interactions of the fixed default user
         * form asset, with request filters applied; this handler makes no permission or access-key
         * check of its own.
         */
        public String getName() { return "default-user-form-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws  Exception {
            // The Asset row only carries the default form's id, which is read back as an Id for
            // getAssetInteractions.
            Asset asset = new Asset();
            asset.set(Asset.ID, Asset.DEFAULT_USER_FORM_ASSET_ID);
            Rows rows = ScoDAL.getAssetInteractions
                    (ctx, asset.getId(Asset.ID), new Filter(req));
            rows.rowCount();
            resp.add("default-user-form", "interaction", rows);
        }
    }
    
    // UserFormUpdate
    private static class UserFormUpdate extends ActionHandler {
        /**
         * Handler for user-form-update: copies chosen interactions from a source form onto the
         * SCO's asset of the given type, removes copies whose source was deselected, and adds or
         * removes the hidden tracking-id interaction.
         */
        public String getName() { return "user-form-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Row assetInfo = null;
            // A SCO without an asset of this type gets one created, so the form can be saved on
            // first use.
            try {
                assetInfo = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
            } catch (StatusException.NoData ex) {
              assetInfo = DataManager.createAsset(ctx, new Sco(req.getId(Sco.ID)), req.getString(ScoAsset.TYPE));
            }            
            Id assetId = assetInfo.getId(ScoAsset.ASSET_ID); // assetInfo is one row
            // New copies are keyed by the source interaction's display sequence, and the TreeMap
            // returns them in ascending key order, so they are appended in source order; two
            // sources with the same sequence leave only the later one.
            Map sortedNewInteractions = new TreeMap();
            for (Iterator iter = req.getRows().iterator(); iter.hasNext(); ) {
                Row row = (Row)iter.next();
            	// Stop at the first row without an interaction id
            	if(!row.contains(AssetInteraction.ID)) { break; }
            	
                // A row with is-selected false removes the copy made from that source; a row
                // without is-selected, or with it true, is copied only when no copy from that
                // source exists yet, so saving twice makes no duplicate.
                if (row.contains("is-selected") && !row.getBoolean("is-selected")) {
                    ScoDAL.deleteAssetInteractionBySource(ctx, assetId, row.getId(AssetInteraction.ID));
                } else if (!ScoDAL.hasInteractionSource(ctx, assetId, row.getId(AssetInteraction.ID))) {
                    // The source interaction supplies type, description and input data type, and
                    // the copy records the source id in SOURCE_INTERACTION_ID, which is what
                    // hasInteractionSource and deleteAssetInteractionBySource are given for this
                    // asset.
                    Row interactionInfo = ScoDAL.getAssetInteraction(ctx, row.getId(AssetInteraction.ID), false);
                    AssetInteraction newInteraction = new AssetInteraction();
                    newInteraction.set(AssetInteraction.ASSET_ID, assetId);
                    newInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, interactionInfo.getId(AssetInteraction.ID));
                    newInteraction.set(AssetInteraction.TYPE, interactionInfo.getString(AssetInteraction.TYPE));
                    newInteraction.set(AssetInteraction.DESCRIPTION, interactionInfo.getString(AssetInteraction.DESCRIPTION));
                    newInteraction.set(AssetInteraction.INPUT_DATA_TYPE,
                            interactionInfo.getString(AssetInteraction.INPUT_DATA_TYPE));
                    // A name from the request is kept; otherwise a random name is assigned when
                    // the copy is saved below.
                    if (row.contains(AssetInteraction.NAME)) {
                        newInteraction.set(AssetInteraction.NAME, row.getString(AssetInteraction.NAME));
                    }
                    sortedNewInteractions.put
                            (new Long(interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ)), newInteraction);
                }
            }

            // Process 'auto-create tracking-id interaction' checkbox
            if (req.contains("tracking-id-selected")) {
              // When checked, a tracking-id interaction is queued only if the request names none
              // and tracking is not already enabled for the SCO. When unchecked, the tracking
              // interaction named in the request is deleted. Without tracking-id-selected neither
              // happens.
              if (req.getBoolean("tracking-id-selected")) {
                  if (!req.contains("tracking-interaction-id")
                          && !ScoDAL.isTrackingEnabled(ctx, req.getId(Sco.ID))) {
                      AssetInteraction newInteraction = new AssetInteraction();
                      newInteraction.set(AssetInteraction.ASSET_ID, assetId);
                      newInteraction.set(AssetInteraction.TYPE, AssetInteraction.TYPE_TRACKING_ID);
                      // The description is the literal text {lead-source-id}, stored as is.
                      newInteraction.set(AssetInteraction.DESCRIPTION, "{lead-source-id}");
                      // ensure that tracking interaction (hidden) to be added in the last.
                      sortedNewInteractions.put(new Long(99999), newInteraction);
                  }
              } else if (req.contains("tracking-interaction-id")) {
                  // The ownership check runs before the delete, so an interaction on an asset not
                  // linked to this SCO makes getScoAsset throw instead of being removed.
                  Row trackingInteractionInfo = ctx.fetch(new AssetInteraction(req.getId("tracking-interaction-id")));
                  ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), trackingInteractionInfo.getId(AssetInteraction.ASSET_ID));
                  ctx.delete(new AssetInteraction(req.getId("tracking-interaction-id")));
              }
            }

            // Each new interaction takes the current maximum sequence plus one, read again for
            // every item because the previous update raised it; e.g. with a maximum of 4, three
            // new items get 5, 6 and 7.
            for (Iterator iter = sortedNewInteractions.values().iterator(); iter.hasNext(); ) {
                AssetInteraction newInteraction = (AssetInteraction)iter.next();
                newInteraction.set(AssetInteraction.DISPLAY_SEQ,
                        ScoDAL.getMaxAssetDisplaySequence(ctx, assetId) + 1);
                if(!newInteraction.contains(AssetInteraction.NAME)){
                    // Unnamed interactions get Interaction_ followed by ten random characters from
                    // SecureHashUtil.
                    String assetInteractionName = "Interaction_" + SecureHashUtil.getRandomString(10);
                    newInteraction.set(AssetInteraction.NAME, assetInteractionName);
                }
                ctx.update(newInteraction);
            }

            // Runs after both deletions and additions, so it sees the final set of interactions
            // for the SCO.
            ScoDAL.updateDisplaySeq(ctx, req.getId(ScoAsset.SCO_ID));
        }
    }
    
    // AssetUserQuestionUpdate
    private static class AssetUserQuestionUpdate extends ActionHandler {
        /**
         * Handler for asset-user-question-update: saves a question row built from the request and
         * linked to the transcript that the ticket identifies.
         */
        public String getName() { return "asset-user-question-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{            
            AssetUserQuestions assetQuestion = new AssetUserQuestions(req);           
            // The ticket must match a transcript; if the lookup throws, nothing is saved.
            Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
            assetQuestion.set(AssetUserQuestions.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
            ctx.update(assetQuestion);
            resp.add("asset-user-question-update", assetQuestion);
        }
    }
    
    // AssetUserQuestionResponseUpdate
    private static class AssetUserQuestionResponseUpdate extends ActionHandler {
        /**
         * Handler for asset-user-question-reponse-update: inserts a new response row on each call,
         * where the question handler above updates, and links it to the ticket's transcript.
         */
        public String getName() { return "asset-user-question-reponse-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{            
            AssetUserQuestionResponse assetResponse = new AssetUserQuestionResponse(req);
            Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
            assetResponse.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
            ctx.insert(assetResponse);
            resp.add("asset-user-question-reponse-update", assetResponse);
        }
    }
    
    // AssetInteractionResponseUpdate
    private static class AssetInteractionResponseUpdate extends ActionHandler {
        /**
         * Handler for asset-interaction-response-update: validates description lengths, then saves
         * the interaction and its responses by dispatching to asset-interaction-update and
         * asset-response-update with the same request.
         */
        public String getName() { return "asset-interaction-response-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
            if (req.contains(AssetInteraction.DESCRIPTION)) {
                // Example: a 1200-character description passes for a text-block interaction, but
                // the same text on any other type exceeds 750 and is rejected with the range 1 to
                // the limit.
                int descriptionLimit = INTERACTION_DESCRIPTION_LIMIT;
                if (req.contains(AssetInteraction.TYPE)
                        && req.getString(AssetInteraction.TYPE).equals(AssetInteraction.TYPE_TEXT_BLOCK)) {
                    descriptionLimit = INTERACTION_TEXT_BLOCK_DESCRIPTION_LIMIT;
                }
                // Length is measured after trimming, so a description of only spaces counts as
                // empty and is rejected.
                String description = req.getString(AssetInteraction.DESCRIPTION).trim();
                if ((description == null)
                        || (description.length() == 0)
                        || (description.length() > descriptionLimit)
                ) {
                    throw new StatusException.Invalid.Range(AssetInteraction.DESCRIPTION, 0, "1", Integer.toString(descriptionLimit));
                }
            }
            // Response descriptions are checked unless the CSV path applies, which needs
            // csvChoicesEnabled true and csvResponse present, and only when response-description
            // appears in the request.
            if ((!req.contains("csvChoicesEnabled") || !req.getBoolean("csvChoicesEnabled") || !req.contains("csvResponse"))
                    && req.contains("response-description")) {
                // Validate interaction response description
                for (Iterator iter = req.getRows().iterator(); iter.hasNext(); ) {
                    Row row = (Row) iter.next();
                    if (row.contains("response-description")) {
                        // Each row's trimmed description must be 1 to 2048 characters; the first
                        // failing row stops validation and nothing is saved.
                        String responseDescription = row.getString("response-description").trim();
                        if (responseDescription == null
                                || responseDescription.length() == 0
                                || responseDescription.length() > 2048) { // RESPONSE_DESCRIPTION_LENGTH
                            throw new StatusException.Invalid.Range(row.realName("response-description"),
                                    0, "1", "2048");
                        }
                    }
                }
            }
            // An id is allocated up front for a new interaction so both dispatched handlers use
            // the same one; asset-interaction-update then finds no stored row with that id and
            // creates it.
            Id interactionId = req.contains(AssetInteraction.ID) ? req.getId(AssetInteraction.ID) : ctx.getNextId();
            req.set(AssetInteraction.ID, interactionId);
            // The interaction is saved first because asset-response-update fetches it by this id.
            ctx.dispatch("asset-interaction-update", req, resp);
            // optional lets asset-response-update return early when the request has no
            // response-description, so an interaction without choices is saved on its own.
            req.set("optional", true);
            ctx.dispatch("asset-response-update", req, resp);
        }
    }
    
    // AssetInteractionUpdate
    private static class AssetInteractionUpdate extends ActionHandler {
        /**
         * Handler for asset-interaction-update: updates an existing interaction after ownership
         * and MODIFY checks, or creates a new one on the SCO's asset or, with a ticket, on the
         * active meeting asset of the transcript's SCO.
         */
        public String getName() { return "asset-interaction-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{            
            AssetInteraction assetInteraction = new AssetInteraction(req);
            /*
            * By default assume that new AssetInteraction row 
            * is to be created
            */
            boolean createNewAssetInteraction = true;    
            
            /*
             * Check if the interaction being updated actually belongs to 
             * this SCO and user has permissions to edit this interactions 
             * if yes, then only update the interaction row else create new
             */
            if (req.contains(AssetInteraction.ID)) {
              Row interactionInfo = null;
              try {
                  // Only NoData is caught, meaning the id is not stored yet; any other failure
                  // from the lookup propagates.
                  interactionInfo = ScoDAL.getAssetInteraction(ctx,req.getId(AssetInteraction.ID), false);
              } catch (StatusException.NoData ex) {
                 // Do nothing, create new
              }
              if (interactionInfo != null) {
                 createNewAssetInteraction = false; // Old interaction exists no need to create new
                 // Throws when the existing interaction's asset is not linked to the request's
                 // SCO.
                 ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

                 // do permission check against the asset's sco-id, since thats the one that
                 // needs security check.
                 ctx.checkPermissions(Context.Perm.MODIFY, req.getId(ScoAsset.SCO_ID));

                 /*
                  * Set new description only if the description is not a text token
                  * OR
                  * If the text token string is equal to the one available in the database
                  */
                  if(req.contains(AssetInteraction.DESCRIPTION)) {
                    String assetDescription = interactionInfo.getString(AssetInteraction.DESCRIPTION);
                    if (assetDescription != null &&
                      assetDescription.indexOf('{') == 0)   {       // String is a text token
                        // The token key is the text between the leading brace and the first
                        // closing brace; e.g. a stored {welcome-text} looks up welcome-text.
                        // Without a closing brace or a session language, the request description
                        // is left as sent.
                        int end = assetDescription.indexOf('}');
                        String lang = ctx.getLanguage();
                        if (end != -1 && lang != null) {
                            String existingLocalizedDescription = (String)LocalizedMessages.getMessage(lang, assetDescription.substring(1, end), false);
                            String requestedDescription = req.getString(AssetInteraction.DESCRIPTION);
                            // Replace the request param with the text token
                            if (requestedDescription != null && existingLocalizedDescription != null &&
                                requestedDescription.equals(existingLocalizedDescription)) {
                              req.set(AssetInteraction.DESCRIPTION, assetDescription);
                            }
                        }
                    }
                  }
              }
            }

            /*
             * Handle to the info was not available create a new one
             */
            if (createNewAssetInteraction)  {
              // With a ticket, MODIFY is checked on the transcript's SCO rather than on the
              // request's sco id, and the new interaction goes onto that SCO's active meeting
              // asset.
              if (req.contains(Transcript.TICKET)) {
                Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                ctx.checkPermissions(Context.Perm.MODIFY, transcriptInfo.getId(Transcript.SCO_ID));
                Row fcsMeetingAsset = ScoDAL.getMeetingActiveAsset(ctx, transcriptInfo.getId(Transcript.SCO_ID));
                assetInteraction.set(AssetInteraction.ASSET_ID, fcsMeetingAsset.getId(ScoAsset.ASSET_ID));
              } else {
                // Without a ticket, the SCO's asset of the requested type is used, created on
                // first use as in user-form-update.
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
                Row assetInfo = null;
                try {
                  assetInfo = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
                } catch (StatusException.NoData ex) {
                  assetInfo = DataManager.createAsset(ctx, new Sco(req.getId(Sco.ID)), req.getString(ScoAsset.TYPE));
                }
                assetInteraction.set(AssetInteraction.ASSET_ID, assetInfo.getId(Asset.ID));
              }
              
              /* 
              * Update the display sequence in case the new interaction 
              * has not got the display sequence already.     
              */
              if(!req.contains(AssetInteraction.DISPLAY_SEQ))   {
                // Inside this branch DISPLAY_SEQ is absent, so the conditional always takes the
                // maximum-plus-one arm; e.g. an asset whose highest sequence is 6 gives the new
                // interaction 7.
                assetInteraction.set(AssetInteraction.DISPLAY_SEQ,
                    req.contains(AssetInteraction.DISPLAY_SEQ) ?
                    req.getLong(AssetInteraction.DISPLAY_SEQ) : ScoDAL.getMaxAssetDisplaySequence
                    (ctx, assetInteraction.getId(AssetInteraction.ASSET_ID)) + 1);
                    
                // Naming sits inside the sequence branch, so a new interaction that arrives with
                // its own display sequence and no name gets no generated name.
                if(!req.contains(AssetInteraction.NAME))   {
                    String assetInteractionName = "Interaction_" + SecureHashUtil.getRandomString(10);
                    assetInteraction.set(AssetInteraction.NAME, assetInteractionName);
                }
              }
            }
            // The same update call serves both paths; the row added to the response below is what
            // update-poll-results reads the interaction id from.
            ctx.update(assetInteraction);

            // update-event-sco links the saved interaction to the SCO with that id through a
            // ScoInteraction row; update-poll-results passes it for events.
            if (req.contains("update-event-sco")) {
                ScoInteraction parentScoInteraction = new ScoInteraction();
                parentScoInteraction.set(ScoInteraction.SCO_ID, req.getId("update-event-sco"));
                parentScoInteraction.set(ScoInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));

                ctx.update(parentScoInteraction);
            }
            resp.add("asset-interaction", assetInteraction);
        }
    }
    
    // AssetResponseUpdate
    private static class AssetResponseUpdate extends ActionHandler {
        /**
         * Handler for asset-response-update: writes an interaction's response choices, either from
         * a CSV list or from request rows, then calls deleteAssetResponses with the highest
         * sequence it wrote.
         */
        public String getName() { return "asset-response-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
            // Only VIEW permission on the SCO is checked here; the interaction's ownership is
            // checked after the optional early return.
            ctx.checkPermissions(Context.Perm.VIEW,
                    req.getId(ScoAsset.SCO_ID));
            // With optional set and no response-description, nothing is looked up or written.
            if (req.contains("optional") && req.getBoolean("optional") &&
                    !req.contains("response-description")) {
                return;
            }

            Row interactionInfo = ctx.fetch(new AssetInteraction(req.getId(AssetInteraction.ID)));
            ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

            int maxDisplaySeq = 0;
            req.getId(AssetInteraction.ID);
            if (req.contains("csvChoicesEnabled") && req.getBoolean("csvChoicesEnabled") && req.contains("csvResponse")) {
                // Tokens are split on both newlines and commas, and blank tokens are skipped
                // without using a sequence number; e.g. the text Yes, No,, newline Maybe yields
                // Yes 1, No 2, Maybe 3.
                StringTokenizer tokens = new StringTokenizer(req.getString("csvResponse"), "\n,");
                int displaySeq = 1;
                while (tokens.hasMoreElements()) {
                    String answer = tokens.nextToken().trim();
                    if (answer.length() == 0)
                        continue;
                    // Each choice row is built from the request and then given its own description
                    // and sequence.
                    AssetResponse aresp = new AssetResponse(req);
                    aresp.set(AssetResponse.DESCRIPTION, answer);
                    aresp.set(AssetResponse.DISPLAY_SEQ, String.valueOf(displaySeq));
                    displaySeq++;
                    ctx.update(aresp);
                    ScoDAL.getAssetInteraction(ctx,
                            interactionInfo.getId(AssetInteraction.ASSET_ID),
                            aresp.getId(AssetResponse.ID));
                    // On this path maxDisplaySeq ends as the count of non-blank entries, because
                    // sequences run from 1 without gaps.
                    maxDisplaySeq = Math.max(maxDisplaySeq,(int)aresp.getLong(AssetResponse.DISPLAY_SEQ));
                }
            } else {
                for (Iterator iter = req.getRows().iterator(); iter.hasNext(); ) {
                    Row row = (Row)iter.next();
                    // On the row path each row supplies one response; response-description and
                    // response-display-seq, when present, are copied into the description and
                    // sequence fields.
                    AssetResponse aresp = new AssetResponse(row);
                    if (row.contains("response-description")) {
                        aresp.set(AssetResponse.DESCRIPTION, aresp.getString("response-description"));
                    }
                    if (row.contains("response-display-seq")) {
                        aresp.set(AssetResponse.DISPLAY_SEQ, aresp.getString("response-display-seq"));
                    }
                    ctx.update(aresp);
                    ScoDAL.getAssetInteraction(ctx,
                            interactionInfo.getId(AssetInteraction.ASSET_ID),
                            aresp.getId(AssetResponse.ID));
                    // Here maxDisplaySeq is the largest sequence among the rows in any order; rows
                    // with sequences 2, 5 and 3 give 5.
                    maxDisplaySeq = Math.max(maxDisplaySeq,(int)aresp.getLong(AssetResponse.DISPLAY_SEQ));
                }
            }
            // Runs once, after every choice is written, with the highest sequence from whichever
            // path ran.
            ScoDAL.deleteAssetResponses(ctx, req.getId(AssetResponse.ID), maxDisplaySeq);
        }
    }
    
    // TranscriptInteractionUpdate
    private static class TranscriptInteractionUpdate extends ActionHandler {
        /**
         * Handler for transcript-interactions-update; it delegates entirely to the public static
         * updateTranscriptInteraction below.
         */
        public String getName() { return "transcript-interactions-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{           
            updateTranscriptInteraction(ctx, req, resp);
        }
    }
    
    // UserDownloadContentUpdate
    private static class UserDownloadContentUpdate extends ActionHandler {
        /**
         * Handler for user-download-content-update: records a download against the ticket's
         * transcript. It never fails the request: a ticket with no transcript is logged at info
         * level, any other exception at error level, and in both cases nothing is added to the
         * response.
         */
        public String getName() { return "user-download-content-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) {
             try{
                 UserDownloadContent downloadContent = new UserDownloadContent(req);
                 Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                 downloadContent.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
                 ctx.update(downloadContent);
                 resp.add("user-download-content-update", downloadContent);
             }catch (StatusException.NoData e) {
            	 /*
            	 * No transcript matches the ticket, so the download cannot be tracked.
    			 */
                 logger.info("File downloaded by user is not a registered user, not making this entry");
    		 } catch (Exception e) {
    		    logger.error("Exception thrown", e);
            }
        }
    }
    
    // EventLeadsCriteriaUpdate
    private static class EventLeadsCriteriaUpdate extends ActionHandler {
        /**
         * Handler for event-lead-criteria-update: saves the SCO's lead criteria from the request;
         * VIEW_REPORT on the SCO is enough to write them. The saved row is returned under the
         * event-lead-criteria-info element name.
         */
        public String getName() { return "event-lead-criteria-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            ScoLeadCriteria scoLeadCriteria = new ScoLeadCriteria(req);
                ctx.update(scoLeadCriteria);
            resp.add("event-lead-criteria-info", scoLeadCriteria);
        }
    }
    
    // EventLeadsCriteriaInfo
      private static class EventLeadsCriteriaInfo extends ActionHandler {
        /**
         * Handler for event-lead-criteria-info: returns the stored criteria rule text, or a
         * built-in default when the SCO has none.
         */
        public String getName() { return "event-lead-criteria-info"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRACKING"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            String criteriaXml;
            try {
                Row criteria = ctx.fetch(new ScoLeadCriteria(req));
                criteriaXml = criteria.getString(ScoLeadCriteria.CRITERIA_RULE);
            } catch (StatusException.NoData nd) {
                // use the default criteria xml   
                criteriaXml = "<?xml version='1.0' encoding='utf-8'?>" +
                                "<QualifiedLead operation='and'>" +
                                "<Rule type = 'Attendance'  minDuration ='0'></Rule></QualifiedLead>";
            }
     
            Element criteriaElement = new Element("event-lead-criteria-info");
            // Wrapping the rule text in CDATA puts it into the response as text, so its markup is
            // not parsed into the response tree.
            criteriaElement.addContent(new CDATA(criteriaXml));
            resp.add(criteriaElement);
        }
    }
    
    /**
     * Handler for update-poll-results: records one poll answer by splitting the flat request into
     * sub-requests dispatched in order: the question through asset-interaction-update, its answer
     * through asset-response-update unless the question is open-ended, the user's answer through
     * transcript-interactions-update, and for events the poll report through track-poll-reporting.
     * The constants name the request parameters it reads.
     */
    private static class UpdatePollResults extends ActionHandler {
    	public static String QUESTION_DESCRIPTION = "question-description"; 
    	public static String ANSWER_DESCRIPTION = "answer-description";
    	public static String USER_ANSWER_RESPONSE = "user-answer-response";
    	public static String USER_ANSWER_TICKET = "user-answer-ticket"; 
    	public static String CALLER_TICKET = "caller-ticket";
    	/**
    	 * Passed through to transcript-interactions-update, where a value of 1 stops a logged-in
    	 * user from being set as the transcript's principal.
    	 */
    	public static String NO_UPGRADE_PRINCIPALID = "no-upgrade-principalID";
    	public static String IS_EVENT = "is-event";
    	public static String PT_SCO_ID = "pt-sco-id";
    	public static String PT_USER_ANSWER_RESPONSE = "pt-user-answer-response";
    	public static String PT_USER_ANSWER_TICKET = "pt-user-answer-ticket";
    	public static String ASSET_INTERATION = "asset-interaction";
    	public static String UPDATE_EVENT_SCO = "update-event-sco";
        public String getName() { return "update-poll-results"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRACKING"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
                // Values are taken as whole arrays from the raw parameter map, so each sub-request
                // gets every value sent for a key, and a key absent from the request maps to null.
                Map<String, String[]> reqMap =req.getMap();
                boolean isEvent = req.getBoolean(IS_EVENT);
                
                // First call
                String[] aTicket = reqMap.get(Transcript.TICKET);
                String[] aDescription = reqMap.get(QUESTION_DESCRIPTION);
                String[] aScore = reqMap.get(TranscriptInteraction.SCORE);
                String[] aScoId = reqMap.get(Sco.ID);
                String[] aIntrType = reqMap.get(AssetInteraction.TYPE);
                
                Map<String, String[]> aMap = new HashMap<String, String[]>();
                aMap.put(Transcript.TICKET, aTicket);
                aMap.put(AssetInteraction.DESCRIPTION, aDescription);
                aMap.put(TranscriptInteraction.SCORE, aScore);
                aMap.put(Sco.ID, aScoId);
                aMap.put(AssetInteraction.TYPE, aIntrType);                 
            	// Adding additional params for the call for an event
				if (isEvent)
				{
					String[] aUpdEvntSco = reqMap.get(UPDATE_EVENT_SCO);
            		aMap.put(UPDATE_EVENT_SCO, aUpdEvntSco);
				}

                // Each sub-request wraps its own map, so parameters not copied into it do not
                // reach the dispatched handler.
                ActionRequest aReq = new ActionRequest(aMap, ctx);
            	ctx.dispatch("asset-interaction-update", aReq, resp);    
            	
				// Status is checked after each dispatch; on failure the error is logged and the
				// method returns normally, leaving the failing status in resp and skipping the
				// later calls.
				if(ActionResponse.OK != resp.getStatus())
				{
					logger.error("Call to asset-interaction-update failed in update-poll-results" +
							" status code=" + resp.getStatus().getCode() + " subcode="+ resp.getStatus().getSubcode());
					return;
				}
            	
            	// The interaction id is read back from the asset-interaction result that
            	// asset-interaction-update added to resp, and is given to every later call.
            	String itrID = (String) ((Map) resp.getResultMap().get(ASSET_INTERATION)).get(AssetInteraction.ID);
				// If question is not of 'Open Ended' type making a call to asset-response-update
            	if (!aIntrType[0].equals(AssetInteraction.TYPE_OPEN_ENDED))
				{ 
            		// The answer text goes in as the response description and display-seq as its
            		// sequence; no optional flag is set, so asset-response-update does not return
            		// early.
            		String[] bResponse = reqMap.get(AssetResponse.RESPONSE);
            		String[] bTicket = reqMap.get(Transcript.TICKET); 
            		String[] bDescription = reqMap.get(ANSWER_DESCRIPTION);
            		String[] bScoId = reqMap.get(Sco.ID);
            		String[] bDisplaySeq = reqMap.get(AssetResponse.DISPLAY_SEQ);
			
            		Map<String, String[]> bMap = new HashMap<String, String[]>();
            		bMap.put(AssetResponse.RESPONSE, bResponse);
            		bMap.put(Transcript.TICKET, bTicket);
            		bMap.put(AssetResponse.DESCRIPTION, bDescription);
            		bMap.put(Sco.ID, bScoId);
            		bMap.put(AssetResponse.DISPLAY_SEQ, bDisplaySeq);

            		ActionRequest bReq = new ActionRequest(bMap, ctx);
            		
            		// Setting param for the call
            		bReq.set(AssetInteraction.ID, itrID);
	           	ctx.dispatch("asset-response-update", bReq, resp);				
	
					if(ActionResponse.OK != resp.getStatus())
					{
						logger.error("Call to asset-response-update failed in update-poll-results" +
								" status code=" + resp.getStatus().getCode() + " subcode="+ resp.getStatus().getSubcode());
						return;
					}
				}
				
				// Third call
            	String[] cResponse = reqMap.get(USER_ANSWER_RESPONSE);
				// The user's answer is looked up through its own user-answer-ticket, sent on as
				// the ticket, while the score is the same one given to the first call.
				String[] cTicket = reqMap.get(USER_ANSWER_TICKET);
            	String[] cScore = reqMap.get(TranscriptInteraction.SCORE);
            	String[] cCallerTicket = reqMap.get(CALLER_TICKET);
            	String[] cNUPID = reqMap.get(NO_UPGRADE_PRINCIPALID);
            	String[] cScoId = reqMap.get(Sco.ID);
            	Map<String, String[]> cMap = new HashMap<String, String[]>();
				cMap.put(TranscriptInteraction.RESPONSE, cResponse);
				cMap.put(Transcript.TICKET, cTicket);
            	cMap.put(TranscriptInteraction.SCORE, cScore);
            	cMap.put(CALLER_TICKET, cCallerTicket);
            	cMap.put(NO_UPGRADE_PRINCIPALID, cNUPID);
            	cMap.put(Sco.ID, cScoId);
            	
            	ActionRequest cReq = new ActionRequest(cMap, ctx);
            	cReq.set(AssetInteraction.ID, itrID);
				ctx.dispatch("transcript-interactions-update", cReq, resp);				

				if(ActionResponse.OK != resp.getStatus())
				{
					logger.error("Call to transcript-interactions-update failed in update-poll-results" +
							" status code=" + resp.getStatus().getCode() + " subcode="+ resp.getStatus().getSubcode());
					return;
				}				
				
				// only if it is an event update poll-results report for the event
				if (isEvent) {
					// fourth call
					String[] dScoId = reqMap.get(PT_SCO_ID);
					// For events the report call targets pt-sco-id with the pt- answer and ticket,
					// reusing the question description and type of the first call.
					String[] dDescription = reqMap.get(QUESTION_DESCRIPTION);
					String[] dIntrType = reqMap.get(AssetInteraction.TYPE);
					String[] dCallerTicket = reqMap.get(CALLER_TICKET);
					String[] dResponse = reqMap.get(PT_USER_ANSWER_RESPONSE);
					String[] dTicket = reqMap.get(PT_USER_ANSWER_TICKET);

					Map<String, String[]> dMap = new HashMap<String, String[]>();
					dMap.put(Sco.ID, dScoId);
					dMap.put(AssetInteraction.DESCRIPTION, dDescription);
					dMap.put(AssetInteraction.TYPE, dIntrType);
					dMap.put(CALLER_TICKET, dCallerTicket);
					dMap.put(TranscriptInteraction.RESPONSE, dResponse);
					dMap.put(Transcript.TICKET, dTicket);

					ActionRequest dReq = new ActionRequest(dMap, ctx);

					// Setting param for the call
					dReq.set(AssetInteraction.ID, itrID);
					ctx.dispatch("track-poll-reporting", dReq, resp);

					if (ActionResponse.OK != resp.getStatus()) {
						logger.error("Call to track-poll-reporting failed in update-poll-results" +
								" status code=" + resp.getStatus().getCode() + " subcode="+ resp.getStatus().getSubcode());
						return;
					}

				} // Close if (isEvent)
        }
    }
    
    /**
     * Handler for concurrent-learner-license-release: frees the license QuotaManager holds for the
     * given transcript. A false result from removeTrainingUser is reported as NotAllowed on the
     * transcript id, while a session mismatch is reported as an illegal reserved-license-id.
     */
    private static class ConcurrentLearnerLicenseRelease extends ActionHandler {
        public String getName() { return "concurrent-learner-license-release"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        	
            logger.debug("ReleaseLicense: Releasing license for transcript " + req.getId(Transcript.ID).getDatabaseId());
            Row transcript = ctx.fetch(new Transcript(req.getId(Transcript.ID)));        	

            // Only the session stored with the transcript may release its license
            Id sessionFromDB=transcript.getId(Transcript.SESSION_ID);
            // Sessions are compared by database id value.
            if (ctx.getSession().getDatabaseId()==sessionFromDB.getDatabaseId()) {
                if (QuotaManager.removeTrainingUser(ctx, transcript)) {
                    logger.debug("ReleaseLicense: Successfully relased a license.");
                } else {
                    logger.warn("ReleaseLicense: License was not released.");
                    throw new StatusException.Invalid.NotAllowed(Transcript.ID, 4);
                }
            } else {
                throw new StatusException.Invalid.IllegalValue("reserved-license-id", 4);
            }
        }
    }

    /**
     * Handler for concurrent-learner-license-confirm: confirms a reserved license activity only
     * after checking the session, that the activity's transcript is this transcript, and that its
     * status is still reserved; each failed check is reported as an illegal reserved-license-id.
     */
    private static class ConcurrentLeanrenLicenseConfirm extends ActionHandler {
        public String getName() { return "concurrent-learner-license-confirm"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }
        /**
         * The reserved status as held in the STATUS column: the enum value cast to a char and made
         * a one-character string, so it can be compared with getString below.
         */
        private static final String LICENSE_STATUS_RESERVED =
                    Character.toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_RESERVED)); 
        
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info("Confirming license " + req.getLong("reserved-license-id")  + " for transcript " + req.getId(Transcript.ID).getDatabaseId());
            Row transcript = ctx.fetch(new Transcript(req.getId(Transcript.ID)));

            // Only the session stored with the transcript may confirm its license
            Id sessionFromDB=transcript.getId(Transcript.SESSION_ID);
            if (ctx.getSession().getDatabaseId()==sessionFromDB.getDatabaseId()) {

                TrainingLicenseActivity licenseActivity = new TrainingLicenseActivity();
                // The activity is looked up by the id the caller sent, not by anything stored on
                // the transcript.
                licenseActivity.set(TrainingLicenseActivity.ID, req.getLong("reserved-license-id"));
                Row licenseActivityInfo = ctx.fetch(licenseActivity);
                // Example: reserved-license-id 7 whose activity row points at transcript 12 is
                // confirmed only when the request's transcript is 12 and the status equals the
                // reserved code.
                if ((transcript.getLong(Transcript.ID) == licenseActivityInfo.getLong(TrainingLicenseActivity.TRANSCRIPT_ID))
                        && (LICENSE_STATUS_RESERVED.equals(licenseActivityInfo.getString(TrainingLicenseActivity.STATUS)))) {
                    QuotaManager.confirmTrainingLicense(ctx, new TrainingLicenseActivity(licenseActivityInfo));
                } else {
                    logger.info("License " + req.getLong("reserved-license-id")  + " does not belong to this transcript");
                    throw new StatusException.Invalid.IllegalValue("reserved-license-id", 4);
                }
            } else {
                logger.info("License " + req.getLong("reserved-license-id")  + " does not belong to this session");
                throw new StatusException.Invalid.IllegalValue("reserved-license-id", 4);
            }
        }
    }    



    // Updates the transcript interactions; used by the transcript-interactions-update handler.
    public static void updateTranscriptInteraction(Context ctx, ActionRequest req,
            ActionResponse resp) throws Exception {
        // With optional set and no response parameter, nothing is recorded.
        if (req.contains("optional") && req.getBoolean("optional") &&
                !req.contains(TranscriptInteraction.RESPONSE)) {
            return;
        }
        // Holds the session transcript once found, so later ticketless rows do not look it up
        // again.
        Row transcript = null;
        // Required-answer failures are collected instead of thrown at once, so the other rows are
        // still saved and all such errors are reported together at the end.
        List validationErrors = new ArrayList();
        for (Iterator i = req.getRows().iterator(); i.hasNext(); ) {
            Row row = (Row)i.next();
            boolean useCurrent = false;
            // Principal upgrade is on unless the row sends no-upgrade-principalID equal to 1.
            boolean canUpgradePrincipalID = !row.contains("no-upgrade-principalID") || row.getLong("no-upgrade-principalID") != 1;
            Id transcriptId;
            if (row.contains(Transcript.TICKET)) {
                // A ticket containing c- anywhere selects the current-transcript classes for both
                // the principal update and the answer row.
                useCurrent = row.getString(Transcript.TICKET).contains("c-");
				Row transcriptInfo;
                try {
                	// A ticket that matches nothing is retried with x- put in front; if that also
                	// fails, NoData propagates.
                	transcriptInfo = getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
                } catch (StatusException.NoData e) {
                	transcriptInfo = getTranscriptByTicket(ctx, "x-" + row.getString(Transcript.TICKET));
                }

				transcriptId = transcriptInfo.getId(Transcript.ID);
                // A transcript with no principal is given the logged-in user as principal.
                if (canUpgradePrincipalID && transcriptInfo.isNull(Transcript.PRINCIPAL_ID) &&
                        ctx.isLoggedIn()) {
                    Row newTranscript = useCurrent ? new CurrentTranscript(transcriptInfo.getId(Transcript.ID)) :
                            new Transcript(transcriptInfo.getId(Transcript.ID));
                    ctx.update(newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
            } else if (transcript != null) {
                // A ticketless row after an earlier ticketless row reuses the session transcript
                // found then, and decides current-table use from that transcript's ticket.
                useCurrent = transcript.getString(Transcript.TICKET).contains("c-");
                transcriptId = transcript.getId(Transcript.ID);
            } else {
                // The first ticketless row decides the table by whether the SCO keeps current
                // transcripts, then fetches the session's transcript with the review flag false,
                // retrying with true on NoData.
                useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable
                        (ctx, req.getId(Sco.ID));
                try {
                  transcript = ScoDAL.getTranscriptFromSession
                          (ctx, req.getId(Sco.ID), false, useCurrent);
                } catch (StatusException.NoData ex) {
                  transcript = ScoDAL.getTranscriptFromSession
                          (ctx, req.getId(Sco.ID), true, useCurrent);
                }

                transcriptId = transcript.getId(Transcript.ID);
                if (canUpgradePrincipalID && transcript.isNull(Transcript.PRINCIPAL_ID) &&
                        ctx.isLoggedIn()) {
                    Row newTranscript = useCurrent ? new CurrentTranscript(transcript.getId(Transcript.ID)) : new Transcript(transcript.getId(Transcript.ID));
                    ctx.update(newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
            }

            // The answer row's ID field is the transcript id; INTERACTION_ID, set below, names the
            // question.
            Row transcriptInteraction = useCurrent ? (Row)new CurrentTranscriptInteraction() :
                    (Row)new TranscriptInteraction();
            transcriptInteraction.set(TranscriptInteraction.ID, transcriptId);
            // The asset interaction is fetched using the row's own fields.
            Row assetInteraction = ctx.fetch(new AssetInteraction(row));

            // A required interaction with a null or empty response adds a range error of 1 to 254
            // for that row and is skipped; nothing is written for it and its ownership is not
            // checked.
            if (assetInteraction.getBoolean(AssetInteraction.IS_REQUIRED) && (row
                    .isNull(TranscriptInteraction.RESPONSE) ||
                row.getString(TranscriptInteraction.RESPONSE).length() == 0)) {
                validationErrors.add(new StatusException.Invalid.Range(row
                        .realName(TranscriptInteraction.RESPONSE), 0,
                        1, 254));
                continue;
            }

            // Ownership is checked per row against the request's sco-id; a failure throws at once,
            // and errors collected so far are not reported.
            ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), assetInteraction.getId(AssetInteraction.ASSET_ID));

            // Answers to a copied interaction are stored against its source interaction, so every
            // copy of a form question records answers under one interaction id; otherwise the
            // row's interaction id is used.
            if (assetInteraction.isNull(AssetInteraction.SOURCE_INTERACTION_ID)) {
                transcriptInteraction.set(TranscriptInteraction.INTERACTION_ID,
                                          row.getId(TranscriptInteraction.INTERACTION_ID));
            } else {
                transcriptInteraction.set(TranscriptInteraction.INTERACTION_ID,
                                          assetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
            }
            transcriptInteraction.set(TranscriptInteraction.SCORE,
                    row.getLong(TranscriptInteraction.SCORE));
            transcriptInteraction.set(TranscriptInteraction.RESPONSE,
                    row.getString(TranscriptInteraction.RESPONSE));
            ctx.update(transcriptInteraction);
        }
        // Collected errors are thrown together only after every row was processed, so the rows
        // that passed have already been updated by then.
        if (validationErrors.size() > 0) {
            throw new StatusException.Invalid(validationErrors);
        }
    }
    
    // Looks up the transcript of the current session for the given sco
    public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean scoReview, boolean useCurrent) throws  Exception{
        return ScoDAL.getTranscriptFromSession(ctx, sco, scoReview, useCurrent);
    }

    /**
     * The handlers above look up transcripts by ticket through this wrapper over ScoDAL.
     */
    public static Row getTranscriptByTicket(Context ctx, String ticket) throws  Exception{
        return ScoDAL.getTranscriptByTicket(ctx, ticket);
    }

    public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, Id scoId) throws  Exception{
        // Falls back to a lookup by ticket alone when no transcript ties this ticket to the SCO,
        // except for tickets starting with the literal l-*, for which the NoData is rethrown.
        try {
            return ScoDAL.getTranscriptByTicketAndScoId(ctx, ticket, scoId);
        } catch (StatusException.NoData ex) {
            if (!ticket.startsWith("l-*")) {
                return ScoDAL.getTranscriptByTicket(ctx, ticket);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Public wrapper that finds an interaction of an asset by name and type through ScoDAL.
     */
    public static Row getAssetInteraction(Context ctx, Id assetId,
                                          String name, String type) throws  Exception{
        return ScoDAL.getAssetInteraction(ctx, assetId, name, type);
    }

    public static long getMaxDisplaySequence(Context ctx, Id assetId) throws  Exception{
        // The handlers in this class call ScoDAL.getMaxAssetDisplaySequence directly rather than
        // this wrapper.
        return ScoDAL.getMaxAssetDisplaySequence(ctx, assetId);
    }
  
  /**
    Copies resume information for the transcript identified by the given ticket.

    @param ticket       The transcript ticket
    @exception          Exception from other routines    
    */
    public static void copyResumeInfo(Context ctx, String ticket) throws  Exception {
        ScoDAL.copyResumeInfo(ctx, ticket);
    }
    
    /**
     * The SCO is fetched from the transcript's SCO_ID so ScoDAL.isTraining can judge it; the
     * transcript row is passed on to ScoDAL as received.
     */
    public static void invalidateConflictingTrans(Context ctx, Row tr) throws Exception 
    {
        // Conflicting transcripts are only invalidated for training SCOs
        Row sco = ctx.fetch(new Sco(tr.getId(Transcript.SCO_ID)));
        
        if(ScoDAL.isTraining(ctx,sco))
        {
           ScoDAL.invalidateConflictingTrans(ctx, tr);  
        }
        
    }
}
