package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.TagGroup;

import java.util.List;

public class TagsDAL {

	/**
	 * Get Tag List from database
	 * 
	 * @param ctx
	 *            - Context
	 * @param tagGroupList
	 *            - tag groups to fetch tags for
	 * @param filter
	 * @return Rows
	 * @throws Exception
	 */
	public static Rows getTagList(Context ctx, List<Row> tagGroupList, Filter filter) throws Exception {

		StringBuffer queryString = new StringBuffer("SELECT T.TAG_ID, T.GROUP_ID, G.GROUP_TYPE AS GROUP_TYPE, T.TAG_NAME, T.TAG_DESCRIPTION " +
				"  FROM PPS_TAGS T, PPS_TAG_GROUP G " +
				" WHERE T.GROUP_ID = G.GROUP_ID " +
				" AND T.DISABLED is NULL " +
				" AND T.GROUP_ID IN (");

		// Builds one placeholder per group, for example " ?, ?, ?,". The trailing comma is then
		// overwritten with ')'. An empty list would overwrite the '(' instead and produce invalid
		// SQL.
		for (int i = 0; i < tagGroupList.size(); i++) {
			queryString.append(" ?,");
		}

		queryString.setCharAt(queryString.length() - 1, ')');

		Statement ps = ctx.prepareStatement(queryString.toString(), filter);

		// Parameter indexes are 1-based and follow the list order.
		for (int i = 0; i < tagGroupList.size(); i++) {

			Row tagGroupInfo = tagGroupList.get(i);
			ps.setId(i + 1, tagGroupInfo.getId(TagGroup.GROUP_ID));
		}

		return ps.getRows();
	}

	/**
	 * Get list of tags associated with acl id
	 * 
	 * @param ctx
	 *            - Context
	 * @param aclId
	 *            - acl id
	 * @param filter
	 *            - filter
	 * @return Rows
	 * @throws Exception
	 */
	public static Rows getAclTags(Context ctx, Id aclId, Filter filter) throws Exception {
		// The filter argument is not applied to this query.
		Statement ps = ctx.prepareStatement("SELECT T.TAG_ID, T.TAG_NAME " +
				" FROM PPS_TAGS T, PPS_ACL_TAGS AT " +
				" WHERE\tT.TAG_ID =AT.TAG_ID " +
				" AND  AT.ACL_ID = ? ");

		ps.setId(1, aclId);
		return ps.getRows();
	}

	/**
	 * Get Tag info by tag name
	 * 
	 * @param ctx
	 *            - Context
	 * @param groupId
	 *            - group id
	 * @param tagName
	 *            - tag name
	 * @return Row
	 * @throws Exception
	 */
	public static Row getTagInfo(Context ctx, Id groupId, String tagName) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_TAGS WHERE group_id = ? " +
				" AND tag_name = ?");

		ps.setId(1, groupId);
		ps.setString(2, tagName);
		return ps.getRow();
	}
}
