package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ClusterDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;

public class DataManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(DataManager.class);

    private static class GetLatestAssetSco extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "get-latest-asset-sco";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id requestScoId = req.getId(Sco.ID);
            Id meetingScoId = req.getId("meeting-sco-id");

            Row scoInfo = ctx.fetch(new Sco(requestScoId));
            Row meetingScoInfo = ctx.fetch(new Sco(meetingScoId));

            Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
            long version = scoInfo.getLong(Sco.VERSION);

            // A sco that has a source is itself a copy, so asking for its latest version is
            // refused; the error names the folder field when no meeting id was sent.
            if (sourceScoId != null)
            {
                logger.warn("Source-Sco-Id is non-null for sco:" + requestScoId.getDatabaseId());
                String field = meetingScoId == null ? Sco.FOLDER_ID : Sco.SOURCE_ID;
                throw new StatusException.Invalid.NotAllowed(field, 0);
            }

            // The second sco must be a meeting; any other type is refused before the lookup.
            if (!meetingScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING))
            {
                logger.warn("Folder-Id not of type meeting for sco:" + requestScoId.getDatabaseId());
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Id latestScoId = ScoDAL.getLatestAssetScoId(ctx, requestScoId, meetingScoId, version);

            Row row = Row.emptyRow();

            row.set("latest-sco", latestScoId);

            resp.add(GetLatestAssetSco.this.getName(), row);
        }
    }

    private static class AssetUpdate extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "asset-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Sending either sco-id or type selects the sco-asset update path, and both counts are
            // then read from the request as well.
            if (req.contains(ScoAsset.SCO_ID) || req.contains(ScoAsset.TYPE))
            {
                ScoDAL.updateScoAsset(ctx, req.getId(ScoAsset.SCO_ID),
                    req.getString(ScoAsset.TYPE), req.getLong(Asset.BYTE_COUNT),
                    req.getLong(Asset.FILE_COUNT));
            } else {
                // A request without an asset id creates a new asset, and only then is the new row
                // returned to the caller.
                boolean create = !req.contains(Asset.ID);

                if (req.contains(Asset.PHYSICAL_PATH))
                {
                    String assetPath = req.getString(Asset.PHYSICAL_PATH);
                    // The physical path must be a file name of at most 255 characters with no
                    // directory traversal, checked before anything is written.
                    if (!ESAPI.validator().isValidInput("URLContext", assetPath, "FileNameNoTraversal", 255, false))
                    {
                        logger.warn("asset-update called with invalid path=" + assetPath);
                        throw new StatusException.Invalid.IllegalValue(Asset.PHYSICAL_PATH, 0);
                    }
                }
                Asset asset = new Asset(req);
                ctx.update(asset);
                if (create)
                {
                    resp.add("asset", asset);
                }
            }
        }
    }

    private static class AssetInfo extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "asset-info";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Asset asset;
            // A blank or whitespace-only asset id counts as absent, so the asset is looked up by
            // sco id and type instead.
            if (req.contains(Asset.ID) && req.getString(Asset.ID) != null && req.getString(Asset.ID).trim().length() > 0)
            {
                asset = new Asset(req);
                ctx.fetch(asset);
            } else {
                asset = getAsset(ctx, req.getId(ScoAsset.SCO_ID), req.getString(ScoAsset.TYPE));
            }

            resp.add("asset", asset);

            if (req.contains("asset-hosts") && req.getBoolean("asset-hosts"))
            {
                Rows hosts = ClusterDAL.getAvailableAssetHosts(ctx, asset.getId(Asset.ID));
                resp.add("asset-hosts", "host", hosts);
            }
        }
    }

    private static class AssetEntryUpdate extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "asset-entry-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            AssetEntry aEntry = new AssetEntry(req);
            // Each of the three file names is checked only when present and not null; an absent
            // one is left as it stands in the entry.
            if (req.contains(AssetEntry.FILENAME) && req.getString(AssetEntry.FILENAME) != null)
            {
                String filename = req.getString(AssetEntry.FILENAME);
                if (!ESAPI.validator().isValidInput("URLContext", filename, "FileNameNoTraversal", 255, false))
                {
                    logger.warn("asset-entry-update called with invalid filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue(AssetEntry.FILENAME, 0);
                }
            }
            if (req.contains(AssetEntry.FILENAME_HTML5) && req.getString(AssetEntry.FILENAME_HTML5) != null)
            {
                String filename = req.getString(AssetEntry.FILENAME_HTML5);
                if (!ESAPI.validator().isValidInput("URLContext", filename, "FileNameNoTraversal", 255, false))
                {
                    logger.warn("asset-entry-update called with invalid html5 filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue(AssetEntry.FILENAME_HTML5, 0);
                }
            }
            if (req.contains(AssetEntry.FILENAME_SWF) && req.getString(AssetEntry.FILENAME_SWF) != null)
            {
                String filename = req.getString(AssetEntry.FILENAME_SWF);
                if (!ESAPI.validator().isValidInput("URLContext", filename, "FileNameNoTraversal", 255, false))
                {
                    logger.warn("asset-entry-update called with invalid swf filename=" + filename);
                    throw new StatusException.Invalid.IllegalValue(AssetEntry.FILENAME_SWF, 0);
                }
            }
            ctx.update(aEntry);
        }
    }

    private static class ScoAssets extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "sco-assets";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            // View permission on the sco (4) is required before any of its assets are listed.
            ctx.checkPermissions(4L, sco);
            Rows assets = null;
            // all-versions takes precedence; max-version is consulted only when all-versions is
            // not set.
            if (req.contains("all-versions") && req.getBoolean("all-versions"))
            {
                assets = ScoDAL.getScoAssetsAllVersions(ctx, sco);
            } else {
                assets = ScoDAL.getScoAssets(ctx, sco, (req.contains("max-version") && req.getBoolean("max-version")));
            }
            resp.add("sco-assets", "sco-asset", assets);

            if (req.contains("asset-entries") && req.getBoolean("asset-entries"))
            {
                // Collect the entries of all assets, keyed by file name.
                HashMap entries = new HashMap();
                Iterator i = assets.iterator();
                while (i.hasNext())
                {
                    Row asset = (Row)i.next();
                    Rows aEntries = ctx.fetchRows(new AssetEntry(asset.getId("asset-id")));
                    Iterator i2 = aEntries.iterator();
                    while (i2.hasNext())
                    {
                        Row aEntry = (Row)i2.next();
                        // Entries sharing a file name across assets overwrite each other, so only
                        // the last one seen is returned and the result order is not fixed.
                        entries.put(aEntry.getString("filename"), aEntry);
                    }
                }

                resp.add("asset-entries", "asset-entry", Rows.getRows(new LinkedList(entries.values())));
            }

            if (req.contains("source-sco-assets") && req.getBoolean("source-sco-assets"))
            {
                Row scoInfo = ctx.fetch(sco);
                // Source assets are added only for a sco that has a source; otherwise the section
                // is left out of the response entirely.
                if (!scoInfo.isNull(Sco.SOURCE_ID))
                {
                    Rows sourceAssets = null;
                    if (req.contains("all-versions") && req.getBoolean("all-versions"))
                    {
                        sourceAssets = ScoDAL.getScoAssetsAllVersions(ctx, scoInfo.getId(Sco.SOURCE_ID));
                    } else {
                        sourceAssets = ScoDAL.getScoAssets(ctx, scoInfo.getId(Sco.SOURCE_ID), (req.contains("max-version") && req.getBoolean("max-version")));
                    }
                    resp.add("source-sco-assets", "sco-asset", sourceAssets);
                }
            }
        }
    }

    private static class ScoBuild extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "sco-build";
        }

        @Override
        public int getUpdate()
        {
            return 2;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        }
    }

    private static class MapContent extends ActionHandler
    {
        private static boolean findTranscript(
                                              ActionRequest req,
                                              Context ctx,
                                              boolean selfReg,
                                              Row sco,
                                              String folder,
                                              Row mapping)
                throws Exception
        {
            String type = sco.getString(Sco.TYPE);
            Id scoId = null;
            if (logger.isDebugEnabled())
            {
                logger.debug("findTranscript(), req=" + TextUtil.mapToString(req.getMap()));
            }
            // A link or event sco that has a source reads its transcript from the source sco,
            // except when the folder is "event" or "custom"; every other case, including a link
            // without a source, uses the sco's own id.
            if ((Sco.TYPE_LINK.equals(type) || Sco.TYPE_EVENT.equals(type))
                && !sco.isNull(Sco.SOURCE_ID) && !("event".equals(folder)) && !("custom".equals(folder)))
            {
                scoId = sco.getId(Sco.SOURCE_ID);
            }
            else
            {
                scoId = sco.getId(Sco.ID);
            }

            // Get the transcript, which identifies the user's "bookmarks", etc.
            // See if we're supposed to use the current transcript table
            Boolean useCurrentTranscript = false;
            if (ScoManager.isSeminarWithCurrentTranscriptTable(ctx, scoId))
            {
                useCurrentTranscript = true;
            }
            Row tr = null;
            try
            {
                String assetType = null;
                // An empty or null folder means the default asset, except for meetings, which look
                // up the transcript with no asset so the meeting fallback below can pick the
                // active one.
                if (folder == null || folder.length() == 0)
                {
                    if (Sco.TYPE_MEETING.equals(type))
                    {
                        assetType = null;
                    }
                    else
                    {
                        assetType = getDefaultAssetType();
                    }
                }
                else
                {
                    assetType = getAssetTypeFromFolder(folder.toString());
                }

                if (assetType != null)
                {
                    Row asset = ScoDAL.getAsset(ctx, scoId, assetType);
                    tr = ScoDAL.getTranscriptBySco(ctx, scoId, asset.getId(Asset.ID), useCurrentTranscript);
                }
                else
                {
                    tr = ScoDAL.getTranscriptBySco(ctx, scoId, null, useCurrentTranscript);
                }
            }
            catch (StatusException.NoData ex)
            {
                if (Sco.TYPE_MEETING.equals(type))
                {
                    try
                    {
                        Row asset = ScoDAL.getMeetingActiveAsset(ctx, scoId);
                        tr = ScoDAL.getTranscriptBySco(ctx, scoId, asset.getId(Asset.ID), useCurrentTranscript);
                    }
                    catch (StatusException.NoData ne)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("findTranscript(), not found for meeting, sco-id:"
                                + scoId.getDatabaseId());
                        }
                        return false;
                    }
                }
                else if (Sco.TYPE_CURRICULUM.equals(type)) {
                    try
                    {
                    // see if a transcript exists for this curriculum
                    tr = ScoDAL.getTranscriptBySco(ctx, scoId, null, useCurrentTranscript);
                    }
                    catch (StatusException.NoData ne)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("findTranscript(), not found for curriculum, sco-id:"
                                + scoId.getDatabaseId());
                        }
                        return false;
                    }
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("findTranscript(), not found, sco-id:"
                            + scoId.getDatabaseId());
                    }
                    return false;
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("findTranscript(), found, id=" + tr.getId(Transcript.ID).getDatabaseId() + ", status=" + tr.getString(Transcript.STATUS));
            }

            // A self-registering user has the transcript reset to not attempted before mapping,
            // which also makes the final result true.
            if (selfReg)
            {
                ctx.update(useCurrentTranscript ?
                    new CurrentTranscript(tr.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED) :
                    new Transcript(tr.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED));
            }
            else if (folder.length() == 0 && !Transcript.STATUS_NOT_ATTEMPTED.equals(tr.getString(Transcript.STATUS)))
            {
                Row sourceSco;
                if (Sco.TYPE_EVENT.equals(type))
                {
                    // An event sco is judged by its source sco's icon and type, so an event
                    // pointing at a recording follows the recording rules.
                    sourceSco = ctx.fetch(Sco.class, sco.getLong(Sco.SOURCE_ID));
                }
                else
                {
                    sourceSco = sco;
                }
                // for cases of recorded meetings from converter service and event scos which point to rmd
                if (Sco.ICON_ARCHIVE.equals(sourceSco.getString(Sco.ICON)) &&
                    (Sco.TYPE_CONTENT.equals(sourceSco.getString(Sco.TYPE)) ||
                     Sco.TYPE_LINK.equals(sourceSco.getString(Sco.TYPE))) &&
                    req.contains("launcher") && req.contains("pbMode"))
                {
                    try
                    {
                        ctx.checkPermissions(4L, scoId);
                    }
                    catch (Exception ex)
                    {
                        Date nowDate = new Date();
                        // The grace window is ten seconds (10000 ms) after the transcript was
                        // created; a transcript created at 12:00:00 may play back without view
                        // permission only until 12:00:10.
                        Date graceDate = new Date(tr.getDate(Transcript.DATE_CREATED).getTime() + 10000);
                        // check for day passes too: a transcript without principal must be completed
                        logger.info(" now is : " + nowDate + ", grace date is " + graceDate);
                        // Past the grace window, or for a transcript with no principal that is not
                        // completed, the lookup fails; otherwise the failed permission check is
                        // ignored and playback is allowed.
                        if (nowDate.after(graceDate) || (tr.getString(Transcript.PRINCIPAL_ID) == null && !Transcript.STATUS_COMPLETED.equals(tr.getString(Transcript.STATUS))))
                        {
                            return false;
                        }
                    }
                }
                // for cases of normal recording events
                else
                {
                    Row parentSco = null;
                    if (sco.contains(Sco.SOURCE_ID) && !sco.isNull(Sco.SOURCE_ID))
                    {
                        try
                        {
                            parentSco = ctx.fetch(Sco.class, sco.getLong(Sco.SOURCE_ID));
                        }
                        catch (StatusException.NoData nde) {}
                    }
                    // If single sco is part of a course or in a shared curriculum
                    if (Sco.TYPE_LINK.equals(type) ||
                        (parentSco != null && Sco.ICON_COURSE.equals(parentSco.getString(Sco.ICON))) ||
                        Sco.TYPE_CURRICULUM.equals(type))
                    {
                        // if principal id is set or status is not incomplete, then return false

                        if (tr.getString(Transcript.PRINCIPAL_ID) == null &&
                            Transcript.STATUS_INCOMPLETE.equals(tr.getString(Transcript.STATUS)))
                        {
                            ;   // proceed
                        }
                        else
                        {  return false; }
                    }
                    else
                    {
                        return false;
                    }
                }
            }

            // Reached only when a transcript was found and none of the checks above returned
            // false; from here the mapping carries the transcript id, ticket and the resolved sco
            // id, which may be the source sco rather than the requested one.
            mapping.set(Transcript.ID, tr.getId(Transcript.ID));
            mapping.set(Transcript.TICKET, tr.getString(Transcript.TICKET));
            mapping.set(Sco.ID, scoId);

            // A transcript with no asset id maps to an empty physical path, so callers always find
            // the key set.
            if (!tr.isNull(Transcript.ASSET_ID))
            {
                try
                {
                    Row folderAsset = null;
                    // Implementation for get asset for new html5 content clients
                    String icon = sco.getString(Sco.ICON);
                    // The pdf html branches read the asset from the source sco, not from scoId.
                    if (icon.equalsIgnoreCase(Sco.ICON_PDF2SWF) && req.contains("pdfhtmlclient") && req.getBoolean("pdfhtmlclient"))
                    {
                        // Implementation for get asset for pdf html content clients
                        folderAsset = ScoDAL.getAssetForPDFHtmlRequest(ctx, sco.getId(Sco.SOURCE_ID),
                            getAssetTypeFromFolder(folder.toString()));
                    }
                    else if (icon.equalsIgnoreCase(Sco.ICON_PDF2SWF) && req.contains("pdfhtmlclientrecording") && req.getBoolean("pdfhtmlclientrecording"))
                    {
                        // Implementation for get asset for pdf html client recordings
                        folderAsset = ScoDAL.getAssetForPDFHtmlRequestRecording(ctx, sco.getId(Sco.SOURCE_ID),
                            getAssetTypeFromFolder(folder.toString()));
                    }
                    else
                    {
                        folderAsset =
                            ScoDAL.getAsset(ctx, scoId, getAssetTypeFromFolder(folder.toString()));
                    }
                    mapping.set("physical-path", folderAsset.getString(Asset.PHYSICAL_PATH));
                    mapping.set(Asset.ID, folderAsset.getId(Asset.ID));

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("findTranscript(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));
                    }
                    return true;
                }
                catch (Exception ex)
                {
                    // getAsset didn't work, so try getScoAsset with the assetId we have.

                    try
                    {
                        Row assetInfo = ScoDAL.getScoAsset(ctx, scoId, tr.getId(Transcript.ASSET_ID));
                        mapping.set("physical-path", assetInfo.getString(Asset.PHYSICAL_PATH));
                        mapping.set(Asset.ID, tr.getId(Transcript.ASSET_ID));
                    }
                    catch (StatusException.NoData erx)
                    {
                        return false;
                    }
                }
            }
            else
            {
                mapping.set("physical-path", "");
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("findTranscript(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));
            }

            // A non-self-registered transcript still in the not-attempted status maps but reports
            // false, so callers get the mapping filled in yet no match.
            return selfReg || !Transcript.STATUS_NOT_ATTEMPTED.equals(tr.getString(Transcript.STATUS));
        }

        /**
         * Reserves a training license for the user, unless the sco is a curriculum or a virtual classroom,
         * the session is anonymous or the transcript ticket starts with "*".
         *
         * @param ctx context
         * @param sco sco is the shared content record in content map
         * @param transcript transcript record mapping the sco-id and the user principal(or anonymous)
         * @return long returns the transcripts slot id if computed, else -1
         */
        private static long updateTrainingUserQuota(
                                                    Context ctx,
                                                    Row sco,
                                                    Row transcript) throws Exception
        {
            // We want to verify the named-pool is valid for use in case of curriculum/shared course in training
            Row namedVCQuota = QuotaManager.checkAndGetNamedVCLicense(ctx, sco.getId(Sco.ID), sco.getId(Sco.ACCOUNT_ID));

            // A license is reserved only for a named, non-curriculum, non-virtual-classroom sco
            // whose ticket does not start with "*"; every other case returns -1 without reserving.
            if ((!Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))
                && !ctx.isAnonymous()
                && !transcript.getString(Transcript.TICKET).startsWith("*")
                && !sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
            )
            {
                return QuotaManager.reserveTrainingLicense(ctx, sco.getId(Sco.ACCOUNT_ID), transcript, namedVCQuota);
            }
            else
            {
                // check if there are pooled concurrent learner slots available
                if (sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
                    QuotaManager.checkTrainingConcurrentLearnerQuota(ctx, namedVCQuota);

                DataManager.logger.info("Training license reservation skipped: session is either anonymous or sco is curriculum or content invoked is recognized to be shared course within virtual classroom.");
                return -1;
            }
        }
        /*
         * Patches the swf file associated with asset row to replace the Producer component with updated Self paced compponent for
         * Virtual classroom -training content
         */

        private static void patchPresenterContentInTraining(
                                                            Context ctx, Row sco) throws Exception
        {

            // check whether this sco is part of VC-Training


            // if part of training
            // process swf's by replacing them with updated components.

            boolean isTraining = ScoDAL.isTraining(ctx, sco);

            if (isTraining)
            {
                boolean isPPT = false;
                boolean processSWF = false;
                SwfFileParser.SWFFileInfo swfFileInfo = null;
                if (sco.contains(Sco.ICON))
                {
                    String tmpScoIcon = sco.getString(Sco.ICON);
                    processSWF = (tmpScoIcon.equals(Sco.ICON_PRODUCER) || (tmpScoIcon.equals(Sco.ICON_PRODUCER_HYBRID)) || (tmpScoIcon.equals(Sco.ICON_PRESENTATION_HYBRID)));

                }

                Row tmpScoInfo = sco;

                // follow course links back to the source sco
                while (tmpScoInfo.contains(Sco.ICON)
                    && tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_COURSE)
                    && !tmpScoInfo.getString(Sco.ID).equals(tmpScoInfo.getString(Sco.SOURCE_ID)))
                    tmpScoInfo = ctx.fetch(new Sco(tmpScoInfo.getId(Sco.SOURCE_ID)));

                if (tmpScoInfo.contains(Sco.ICON))
                {
                    isPPT = (tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRODUCER) || (tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRODUCER_HYBRID)) || (tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRESENTATION_HYBRID)));
                    // The swf is processed if either the original or the resolved sco has a
                    // presentation icon, but the viewer is patched only when the resolved sco is
                    // one.
                    processSWF = processSWF || isPPT;

                }

                // if the icon is a presentation icon then process the asset associated with it
                if (processSWF)
                {
                    try
                    {
                        swfFileInfo = MeetingShell.processSwfFile(ctx, tmpScoInfo);
                        if (swfFileInfo != null)
                        {
                            // Only AS3 presentation swfs get the content viewer patched, using the
                            // output asset of the resolved sco.
                            if (isPPT && swfFileInfo.isAs3())
                            {
                                Map assetMap = getScoAssets(ctx, tmpScoInfo.getId(Sco.ID));
                                Row assetRow = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
                                MeetingShell.patchContentViewer(ctx, assetRow);
                            }
                        }
                        else
                            logger.warn("Found null swfFileInfo for sco:" + tmpScoInfo.getId(Sco.ID));
                    }
                    catch (Exception e)
                    {
                        logger.error("Content Map: Error occurred while patching components and viewer swf ");
                        logger.error("", e);
                    }

                }
            }

        }

    } // end of MapContent
} // end of DataManager
