/*
 * Handles the TAG module's actions: the static block at the end creates one instance of each of
 * eight ActionHandler subclasses, and each one reports its action name, module "TAG", an access
 * value and an update flag (0 for the handlers that write, 1 for those that only read). Every
 * handler works through the shared Context, checking permissions on the ids it touches before it
 * fetches, updates or deletes rows. Tags and tag groups get their ids from a newly created Acl row
 * whose parent is the group or account, so the same permission checks apply to them as to other
 * ACL objects. The two public static helpers find an existing group or tag by name, or create one,
 * and then save its disabled state.
 */
package com.adobe.connect.tags;

import com.adobe.connect.dal.TagsDAL;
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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclTag;
import com.lanvadex.breeze.model.Tag;
import com.lanvadex.breeze.model.TagGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages tags: Group creation, tag update and deletion, and tags informations fetch.
 * <p>
 * Actions registed are:<br>
 * tag-update<br>
 * tag-delete<br>
 * tag-list<br>
 * tag-info<br>
 * tag-names<br>
 * update-acl-tags<br>
 * delete-acl-tags<br>
 * list-acl-tags
 * 
 */
public class TagManager extends ActionDispatcher {
    /**
     * Used only by the tag-list comparator, to log a field that could not be read while sorting.
     */
    private static final Logger logger = LogManager.getLogger(TagManager.class);

    /**
     * Saves each request row as a tag: rows carrying a tag id update that tag, and rows without
     * one create a new tag in the group found by the row's group type.
     */
    private static class TagUpdate extends ActionHandler {

        public String getName() {
            return "tag-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            for (Iterator it = rows.iterator(); it.hasNext();) {
                Row row = (Row) it.next();
                Tag tag = new Tag();
                Row.copyRow(tag, row);
                if (tag.contains(Tag.TAG_NAME)) {
                    // Trims the name so the stored name has no surrounding whitespace; a row
                    // without a name leaves the stored name as it is.
                    tag.set(Tag.TAG_NAME, tag.getString(Tag.TAG_NAME).trim());
                }

                // For an existing tag the MODIFY check is on the tag's own id, and GROUP_ID is
                // dropped so the update cannot move the tag into another group.
                if (tag.contains(Tag.TAG_ID)) {
                    Id tagId = tag.getId(Tag.TAG_ID);
                    ctx.checkPermissions(Context.Perm.MODIFY, tagId);
                    tag.remove(Tag.GROUP_ID);
                } else {
                    // For a new tag the group is looked up by its type within the caller's own
                    // account, and MODIFY permission is needed on that group, not on a tag.
                    TagGroup tg = new TagGroup();
                    tg.set(TagGroup.GROUP_TYPE, row.getString(TagGroup.GROUP_TYPE));
                    tg.set(TagGroup.ACCOUNT_ID, ctx.getAccount());
                    Row tgInfo = ctx.fetch(tg);
                    Id groupId = tgInfo.getId(TagGroup.GROUP_ID);
                    ctx.checkPermissions(Context.Perm.MODIFY, groupId);
                    Acl tagAcl = new Acl();
                    tagAcl.set(Acl.PARENT_ID, groupId);
                    // The Acl row must be saved first, because the new tag's id is read back from
                    // it on the next line; the tag then becomes a child of the group in the ACL
                    // tree.
                    ctx.update(tagAcl);
                    tag.set(Tag.TAG_ID, tagAcl.getId(Acl.ID));
                    tag.set(Tag.GROUP_ID, groupId);
                }

                // Both branches leave TAG_ID set, so this one update stores both new and existing
                // tags.
                ctx.update(tag);
            }
        }
    }

    /**
     * Deletes tags softly: each tag is marked disabled, not removed, and its links to ACLs are
     * removed.
     */
    private static class TagDelete extends ActionHandler {

        public String getName() {
            return "tag-delete";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            for (Iterator it = rows.iterator(); it.hasNext();) {
                Row row = (Row) it.next();
                Id tagId = row.getId(Tag.TAG_ID);
                // DELETE permission is checked per row, so a failing row stops the loop after the
                // earlier rows were already changed.
                ctx.checkPermissions(Context.Perm.DELETE, tagId);
                Tag tag = new Tag();
                tag.set(Tag.TAG_ID, tagId);
                tag.set(Tag.DISABLED, true);
                ctx.update(tag);

                // Delete All AclTag record with the TagID.
                deleteAclTag(ctx, tagId);
            }

        }

        /**
         * Removes every AclTag row that has this tag id and returns how many were removed; the
         * caller ignores the count.
         */
        protected static int deleteAclTag(Context ctx, Id tagID) throws Exception {
            AclTag aclTag = new AclTag();
            aclTag.set(AclTag.TAG_ID, tagID);
            return ctx.deleteRows(aclTag);
        }
    }

    /**
     * Lists the tags of one or more tag groups, each request row naming a group, optionally
     * filtered and sorted by name or description.
     */
    private static class TagList extends ActionHandler {

        public String getName() {
            return "tag-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "TAG";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator it = rows.iterator();
            List<Row> tagGroupList = new ArrayList<Row>();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                TagGroup tagGroup = new TagGroup();
                Row.copyRow(tagGroup, row);
                // The account defaults to the caller's, and VIEW permission is checked only when a
                // row asks for another account's groups.
                Id accountId = row.contains(Account.ID) ? row.getId(Account.ID) : ctx.getAccount();
                if (!accountId.equals(ctx.getAccount())) {
                    ctx.checkPermissions(Context.Perm.VIEW, accountId);
                }
                tagGroup.set(TagGroup.ACCOUNT_ID, accountId);
                Row tagGroupInfo = ctx.fetch(tagGroup);
                tagGroupList.add(tagGroupInfo);
            }
            // shall construct the Tag list of all the tags of the groups.

            boolean ignoreFilters = req.contains("ignore-filters") ? req.getBoolean("ignore-filters") : false;
            Rows tagRows = null;
            if (ignoreFilters) {
                // With ignore-filters true no Filter is passed, and the sort block below is
                // skipped as well, so the rows come back in the order TagsDAL returns them.
                tagRows = TagsDAL.getTagList(ctx, tagGroupList, null);
            } else {
                tagRows = TagsDAL.getTagList(ctx, tagGroupList, new Filter(req, true));
            }

            // If both sort keys are given, sort-tag-name wins and sort-tag-description is ignored.
            if (!ignoreFilters && (req.contains("sort-tag-name") || req.contains("sort-tag-description"))) {
                String sortField = req.contains("sort-tag-name") ? "tag-name" : "tag-description";
                String sortOrderString = req.contains("sort-tag-name") ? req.getString("sort-tag-name") : req
                        .getString("sort-tag-description");
                // Any value other than asc or desc (any case) gives 0, so the comparator returns 0
                // for every pair and the stable Collections.sort keeps the original order.
                int sortOrder;
                if (sortOrderString.equalsIgnoreCase("asc")) {
                    sortOrder = 1;
                } else if (sortOrderString.equalsIgnoreCase("desc")) {
                    sortOrder = -1;
                } else {
                    sortOrder = 0;
                }

                // The rows are copied into an ArrayList so Collections.sort can reorder them.
                ArrayList<Row> tagList = new ArrayList<Row>(tagRows.rowCount());
                for (Iterator tit = tagRows.iterator(); tit.hasNext();) {
                    Row row = (Row) tit.next();
                    tagList.add(row);
                }
                Collections.sort(tagList, new Comparator<Row>() {
                    @Override
                    public int compare(Row row1, Row row2) {
                        try {
                            String tagName1 = row1.getString(sortField);
                            String tagName2 = row2.getString(sortField);
                            // Null names sort after non-null names in ascending order and before
                            // them in descending order; two nulls compare as equal.
                            if (tagName1 == null) {
                                return tagName2 == null ? 0 : sortOrder;
                            }
                            if (tagName2 == null) {
                                return -sortOrder;
                            }
                            // The case-insensitive result is multiplied by the direction; for
                            // example "apple" against "Banana" compares negative, so asc puts
                            // apple first and desc, multiplying by -1, puts Banana first.
                            return sortOrder * String.CASE_INSENSITIVE_ORDER.compare(tagName1, tagName2);
                        } catch (StatusException e) {
                            logger.warn(e.getMessage(), e);
                            // A field that cannot be read counts as equal, so one bad row is
                            // logged and the sort carries on.
                            return 0;
                        }
                    }
                });
                resp.add("tag-list", "tag", tagList);
            } else {
                resp.add("tag-list", "tag", tagRows);
            }
        }
    }

    /**
     * Returns one tag, read from the request's own fields, not from its rows, after a VIEW check
     * on its tag id.
     */
    private static class TagInfo extends ActionHandler {

        public String getName() {
            return "tag-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Tag tag = new Tag(req);
            ctx.checkPermissions(Context.Perm.VIEW, tag.getId(Tag.TAG_ID));
            Row tagInfo = ctx.fetch(tag);
            resp.add("tag", tagInfo);
        }
    }

    /**
     * Fetches each tag named by the request rows, after a VIEW check on each, and returns them
     * together in request order.
     */
    private static class TagNames extends ActionHandler {

        public String getName() {
            return "tag-names";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            Iterator it = rows.iterator();
            List<Row> list = new LinkedList<Row>();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Tag tag = new Tag(ctx, row);
                ctx.checkPermissions(Context.Perm.VIEW, tag.getId(Tag.TAG_ID));
                Row tagInfo = ctx.fetch(tag);
                list.add(tagInfo);
            }

            resp.add("tag-names", "tags", Rows.getRows(list));
        }
    }

    /**
     * Links tags to ACLs or unlinks them, row by row, according to each row's enable-tag flag.
     */
    private static class UpdateAclTags extends ActionHandler {

        public String getName() {
            return "update-acl-tags";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // A request without an ACL id that is marked optional does nothing and returns without
            // error.
            if (!req.contains(AclTag.ACL_ID) && req.contains("optional") && req.getBoolean("optional")) {
                return;
            }

            Rows rows = req.getRows();
            // The rows are handled only when the request itself carries a tag id; otherwise the
            // action does nothing.
            if (req.contains(AclTag.TAG_ID)) {
                // for tag update (enable and/or disable).
                for (Iterator it = rows.iterator(); it.hasNext();) {
                    Row row = (Row) it.next();
                    AclTag at = new AclTag(row);
                    Id aclId = row.getId(AclTag.ACL_ID);
                    Id tagId = row.getId(AclTag.TAG_ID);
                    // A row without enable-tag is treated as enabling the link.
                    boolean enableTag = row.contains("enable-tag") ? row.getBoolean("enable-tag") : true;

                    try {
                        // The fetch is an existence probe with four outcomes: link present and
                        // enabled does nothing, present and disabled deletes it, missing and
                        // enabled creates it, missing and disabled does nothing; permissions are
                        // checked only in the two cases that change data.
                        ctx.fetch(at);
                        if (!enableTag) {
                            ctx.checkPermissions(Context.Perm.TAG_ACL, aclId);
                            ctx.checkPermissions(Context.Perm.VIEW, tagId);
                            ctx.delete(at);
                        }
                        // the record exists and the tag is enabled.
                    } catch (StatusException.NoData e) {
                        if (enableTag) {
                            // the record dos not exist, and the tag should be enabled.
                            ctx.checkPermissions(Context.Perm.TAG_ACL, aclId);
                            ctx.checkPermissions(Context.Perm.VIEW, tagId);
                            ctx.update(at);
                        }
                    }
                }
            }

        }
    }

    /**
     * Removes ACL-tag links, needing TAG_ACL permission on the ACL and VIEW on the tag for each
     * row.
     */
    private static class DeleteAclTags extends ActionHandler {

        public String getName() {
            return "delete-acl-tags";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Rows rows = req.getRows();
            for (Iterator it = rows.iterator(); it.hasNext();) {
                Row row = (Row) it.next();
                AclTag at = new AclTag(row);
                ctx.checkPermissions(Context.Perm.TAG_ACL, row.getId(AclTag.ACL_ID));
                ctx.checkPermissions(Context.Perm.VIEW, row.getId(AclTag.TAG_ID));
                // Every AclTag row matching the row's fields is deleted, so one request row may
                // remove more than one link.
                ctx.deleteRows(at);
            }
        }
    }

    /**
     * Lists the tag links of one ACL after a VIEW check on it, with the request's filter applied
     * by TagsDAL.
     */
    private static class ListAclTags extends ActionHandler {

        public String getName() {
            return "list-acl-tags";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "TAG";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id aclId = req.getId(AclTag.ACL_ID);
            ctx.checkPermissions(Context.Perm.VIEW, aclId);
            resp.add("acl-tag-list", "acl-tag", TagsDAL.getAclTags(ctx, aclId, new Filter(req)));
        }
    }

    /**
     * Finds a tag group by account and type, enabled first and then disabled, and creates it under
     * the account when neither exists; in every case the group is saved with DISABLED set to the
     * argument and returned with its GROUP_ID filled in.
     */
    public static TagGroup updateTagGroup(Context ctx, String groupName, Id accountId, boolean disable) throws Exception {
        TagGroup tagGroup = new TagGroup();
        tagGroup.set(TagGroup.ACCOUNT_ID, accountId);
        tagGroup.set(TagGroup.GROUP_TYPE, groupName);
        try {
            Row tagGroupInfo = ctx.fetch(tagGroup);
            tagGroup.set(TagGroup.GROUP_ID, tagGroupInfo.getId(TagGroup.GROUP_ID));
        } catch (StatusException.NoData e) {
            // the TagGroup does not exist.
            try {
                // try to get the disabled group.
                tagGroup.set(TagGroup.DISABLED, true);
                Row tagGroupInfo = ctx.fetch(tagGroup);
                tagGroup.set(TagGroup.GROUP_ID, tagGroupInfo.getId(TagGroup.GROUP_ID));
            } catch (StatusException.NoData ee) {
                // also not the disabled one, create it.
                Acl acl = new Acl();
                // A new group gets a fresh Acl child of the account as its id, and its description
                // is the type name in braces, so group type "Dept" is described as "{Dept}".
                acl.set(Acl.PARENT_ID, accountId);
                ctx.update(acl);
                tagGroup.set(TagGroup.GROUP_ID, acl);
                tagGroup.set(TagGroup.GROUP_DESCRIPTION, "{" + groupName + "}");
            }
        }
        // Set after the lookups so it overrides the DISABLED value the second lookup used.
        tagGroup.set(TagGroup.DISABLED, disable);
        ctx.update(tagGroup);
        return tagGroup;
    }

    /**
     * Finds a tag by group and name through TagsDAL, or creates one with a fresh Acl child of the
     * group as its id, then saves its disabled flag and description; an existing tag's description
     * is replaced on each call.
     */
    public static Tag createOrUpdateTag(Context ctx, Id groupId, Id accountId, String tagName, String tagDescription,
            boolean disabled) throws Exception {
        Tag tag = new Tag();
        tag.set(Tag.GROUP_ID, groupId);
        tag.set(Tag.TAG_NAME, tagName);
        try {
            Row tagInfo = TagsDAL.getTagInfo(ctx, groupId, tagName);
            tag.set(Tag.TAG_ID, tagInfo.getId(Tag.TAG_ID));
        } catch (StatusException.NoData e) {
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, groupId);
            ctx.update(acl);
            tag.set(Tag.TAG_ID, acl);
        }
        tag.set(TagGroup.DISABLED, disabled);
        tag.set(Tag.TAG_DESCRIPTION, tagDescription);
        ctx.update(tag);
        return tag;
    }

    static {
        // create instances of each handler
        new TagUpdate();
        new TagDelete();
        new TagList();
        new TagInfo();
        new TagNames();
        new UpdateAclTags();
        new DeleteAclTags();
        new ListAclTags();
    }
}
