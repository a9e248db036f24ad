/*
 * Defines two search actions that share the same feature and login gate. The full-text action
 * makes sure a per-account index exists, runs the query (retrying with Lucene syntax escaped if
 * parsing fails), and pages the permitted hit groups into the response. The field action reads an
 * on/off setting and turns the query into a prefix pattern. It then reshapes filter parameters on
 * the request before building a Filter, and drops rows the caller may not view or whose names
 * begin with a brace.
 */
package com.lanvadex.breeze.search;

import com.adobe.connect.dal.SearchDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.search.Hit;
import com.lanvadex.airspeed.search.Searcher;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryparser.classic.ParseException;

public class SearchManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(SearchManager.class);
	private static final String LOG_HEADER = "SearchManager";

	/**
	 * Creates one instance of each handler when the class loads; nothing here keeps them, so any
	 * effect lies in the ActionHandler constructor.
	 */
	static
	{
		new ScoSearch();
		new ScoSearchByField();
	}

	/**
	 * Lucene query-syntax tokens escaped on retry. The backslash must stay first so that
	 * backslashes added for later tokens are not escaped again: "a+b" becomes "a\+b" and never
	 * gains a doubled backslash.
	 */
	private static final String[] SPECIAL_CHARS = { "\\",
											  "+",
											  "-",
											  "&&",
											  "||",
											  "!",
											  "(",
											  ")",
											  "{",
											  "}",
											  "[",
											  "]",
											  "^",
											  "\"",
											  "~",
											  "*",
											  "?",
											  ":"
											};

	private static class ScoSearch extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-search";
		}

		@Override
		public int getUpdate()
		{
			return 1;
		}

		@Override
		public long getAccess()
		{
			return 1L;
		}

		@Override
		public String getModuleId()
		{
			return "SEARCH";
		}

		@Override
		public void execute(Context ctx,
							ActionRequest req,
							ActionResponse resp) throws Exception
		{
			Id account = ctx.getAccount();

			// With the feature disabled, callers need MODIFY on the account; otherwise
			// any logged-in user may search.
			if(FeatureManager.isDisabled(account, AccountFeature.FEATURE_SCO_SEARCH))
			{
				ctx.checkPermissions(Context.Perm.MODIFY, account);
			}
			else
			{
				if(!ctx.isLoggedIn())
				{
					logger.error(LOG_HEADER + " Calling " + getName() + " without logging in");
					throw new StatusException.NoAccess.NoLogin();
				}	
			}

			// The index sits under the content path in a folder named by the account's database
			// id; a backup copy found by BackupManager also counts as present.
			File root = new File(ConfigProperty.contentPath, account.getDatabaseId() + "/index5");
			File backup = BackupManager.retrieveFile(root);

			// build the search index if neither it nor its backup exists
			if(!root.exists() && (backup == null || !backup.exists()))
			{
				ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
				deployReq.set(Account.ID, ctx.getAccount());
				ctx.dispatch("metadata-deploy", deployReq, new ActionResponse());
			}

			// The query is trimmed, so a whitespace-only query counts as empty.
			String query = TextUtil.trim(req.getString("query"));
			if(query == null || query.length() < 1)
			{
				if(logger.isDebugEnabled())
					logger.debug("SearchManager: sco-search query string is empty");
				resp.add("sco-search-info", Row.emptyRow());
				return;
			}

			Map<String, List<Hit>> searchResult = null;

			try
			{
				try
				{
					searchResult = new Searcher().search(ctx.getAccount(), query);
				}
				catch (ParseException e)
				{
					// A query the parser rejects is retried once with every special token escaped;
					// a second ParseException leaves execute, since only IOException is caught.
					searchResult = new Searcher().search(ctx.getAccount(), escapeSpecialChars(query));
				}
			}
			catch (IOException e)
			{
				// An index read failure is logged and ends the action without adding anything to
				// the response.
				logger.error(LOG_HEADER + " Search index could not be read", e);
				return;
			}

			// maxSize is start plus rows, or 100 when rows is absent. For example, start 10 and
			// rows 20 give 30, and collection stops once 31 groups are held, one past the page.
			int begin = req.contains("filter-start") ? (int) req.getLong("filter-start") : 0;
			int maxSize = req.contains("filter-rows") ? (int) req.getLong("filter-rows") + begin : 100;
			String filterIcon = req.contains("filter-icon") ? req.getString("filter-icon") : null;

			List<List<Row>> infoList = new ArrayList<List<Row>>();

			Iterator<String> iter = searchResult.keySet().iterator();
			while(iter.hasNext())
			{
				String assetId = iter.next();
				try
				{
					List<Hit> assetHits = searchResult.get(assetId);

					// An empty result skips the asset, and NoData, caught below, skips it
					// silently.
					List<List<Row>> scoHits = SearchDAL.getSearchHitInfo(ctx, assetId, assetHits, filterIcon);
					if(scoHits.size() == 0)
						continue;

					Iterator<List<Row>> iter2 = scoHits.iterator();
					while(iter2.hasNext())
					{
						List<Row> hit = iter2.next();
						// Only the first row of a group supplies the SCO id checked for VIEW;
						// groups failing the check are left out.
						Row r = hit.get(0);
						try
						{
							ctx.checkPermissions(Context.Perm.VIEW, r.getId(Sco.ID));
							infoList.add(hit);

							// This break leaves only the inner loop; the matching test after the
							// catch stops the outer one.
							if(infoList.size() > maxSize)
								break;
						}
						catch (StatusException.NoAccess ex)
						{
							continue;
						}
					}
				}
				catch (StatusException.NoData ex)
				{
				}

				if(infoList.size() > maxSize)
					break;
			}

			int size = infoList.size();
			// The bounds are recomputed against the collected size: a start at or past size falls
			// back to 0, and a page running past size ends at size. With 31 groups, start 10 and
			// rows 20 give 10 to 30, while start 40 gives 0 to 20.
			begin = (req.contains("filter-start") && req.getLong("filter-start") < size ? (int) req.getLong("filter-start") : 0);
			int end = (req.contains("filter-rows") && (begin + req.getLong("filter-rows")) <= size ? begin + (int) req.getLong("filter-rows") : size);

			// The paged groups are flattened into one row list for the response.
			List<List<Row>> hitsToDisplay = infoList.subList(begin, end);
			List<Row> results = new ArrayList<Row>();

			Iterator<List<Row>> iter1 = hitsToDisplay.iterator();
			while(iter1.hasNext())
			{
				results.addAll(iter1.next());
			}
			resp.add("sco-search-info", "sco", Rows.getRows(results));
		}
	}

	private static String escapeSpecialChars(String query)
	{
		for(int i = 0; i < SPECIAL_CHARS.length; i++)
		{
			if(query.indexOf(SPECIAL_CHARS[i]) != -1)
			{
				query = TextUtil.replace(query, SPECIAL_CHARS[i], "\\"+SPECIAL_CHARS[i]);
			}
		}
		return query;
	}

	/**
	 * Runs a database search on one column or on all columns, gated by a config value as well as
	 * the feature check.
	 */
	private static class ScoSearchByField extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-search-by-field";
		}

		@Override
		public int getUpdate()
		{
			return 1;
		}

		@Override
		public long getAccess()
		{
			return 1L;
		}

		@Override
		public String getModuleId()
		{
			return "SEARCH";
		}

		public static String NAME = "search-by-field-is-enabled";

		@Override
		public void execute(Context ctx,
							ActionRequest req,
							ActionResponse resp) throws Exception
		{
			Id account = ctx.getAccount();

			if(FeatureManager.isDisabled(account, AccountFeature.FEATURE_SCO_SEARCH))
			{
				ctx.checkPermissions(Context.Perm.MODIFY, account);
			}
			else
			{
				if(!ctx.isLoggedIn())
				{
					logger.error(LOG_HEADER + " Calling " + getName() + " without logging in");
					throw new StatusException.NoAccess.NoLogin();
				}	
			}

			// Unlike sco-search the query is not trimmed; a missing query becomes empty and is
			// stopped by the length check.
			String query = req.contains("query") ? req.getString("query") : "";
			Config cfgInfo = new Config();
			cfgInfo.set(Config.SECTION, "search");
			cfgInfo.set(Config.NAME, NAME);

			// Stays true when no config row exists, so the action is on by default; only true, 1
			// or yes (the words case-insensitive) keep it on.
			String enabled = "true";
			Row cfg = null;
			try
			{
				cfg = ctx.fetch(cfgInfo);
				enabled = cfg.getString(Config.VALUE);
			}
			catch (StatusException.NoData ex)
			{ // ignore
			}

			if( "true".equalsIgnoreCase(enabled) ||
				"1".equals(enabled) ||
				"yes".equalsIgnoreCase(enabled))
			{
				// enabled, go on with the search
			}
			else
			{
				logger.info(LOG_HEADER + " sco-search-by-field is disabled");
				resp.add("sco-search-by-field-info", Row.emptyRow().set("sco-search-by-field", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "disabled", true)));
				return;
			}

			// Leading wildcards are stripped before the length test, then a trailing * makes a
			// prefix match. For example, "%abc" becomes "abc*", while "**ab" is left as "ab" and
			// rejected as too short.
			while(query.startsWith("*") || query.startsWith("%"))
				query = query.substring(1);

			if(query.length() < 3)
			{
				logger.info(LOG_HEADER + " Query string is too short");
				resp.add("sco-search-by-field-info", Row.emptyRow());
				return;
			}

			if(query.length() > 0 && query.charAt(query.length() - 1) != '*')
				query = query + "*";

			// Date filters of any length other than 23 are removed, not rejected, so a malformed
			// bound is just ignored.
			if(req.contains("filter-gte-date-created") && req.getString("filter-gte-date-created").length() != 23)
			{
				req.remove("filter-gte-date-created");
			}
			if(req.contains("filter-lte-date-created") && req.getString("filter-lte-date-created").length() != 23)
			{
				req.remove("filter-lte-date-created");
			}

			String column = req.contains("column") ? req.getString("column") :
							req.contains("field") ? req.getString("field") : "all";
			boolean columnWithType = req.contains("column-with-type") ? req.getBoolean("column-with-type") : false;

			// filter-icon is kept only for the type column or when column-with-type is set.
			if(!"type".equals(column) && !columnWithType && req.contains("filter-icon"))
			{
				req.remove("filter-icon");
			}

			String type = null;
			// These request edits, like those above, must come before new Filter(req) reads the
			// request. Type 0 means content without course icons, -1 means folders and 16 means
			// events; any other value sets no filter-type and only goes to getScos.
			if(req.contains("type"))
			{
				type = req.getString("type");
				if("0".equals(type))
				{
					req.set("filter-type", Sco.TYPE_CONTENT);
					req.set("filter-out-icon", Sco.ICON_COURSE);
				}
				else if("-1".equals(type))
				{
					req.set("filter-type", Sco.TYPE_FOLDER);
				}
				else if("16".equals(type))
				{
					req.set("filter-type", Sco.TYPE_EVENT);
				}
			}

			Rows rows = SearchDAL.getScos(ctx, query, column, new Filter(req), type);
			Iterator<Row> iter = rows.iterator();
			int rowCount = rows.rowCount();
			Rows permittedScos = null;
			int checkPermissionsThreshold = ConfigProperty.checkPermissionsThreshold;

			logger.info(LOG_HEADER + " Number of rows returned from db: " + rowCount);

			// Above the configured threshold, permissions are checked on the whole list in one
			// call; otherwise each row is checked for VIEW. Both paths drop rows whose name starts
			// with "{" and any row whose handling throws.
			if(rowCount > checkPermissionsThreshold)
			{
				permittedScos = ctx.checkPermissionsOnSCOList(4L, rows);
				iter = permittedScos.iterator();
				while(iter.hasNext())
				{
					Row r = iter.next();
					try
					{
						if(r.getString(Sco.NAME) != null && r.getString(Sco.NAME).startsWith("{"))
						{
							iter.remove();
						}
					}
					catch (Exception ex)
					{
						iter.remove();
					}
				}
				logger.info(LOG_HEADER + " Number of rows returned to caller: " + permittedScos.rowCount());
				resp.add("sco-search-by-field-info", "sco", permittedScos);
			}
			else
			{
				while(iter.hasNext())
				{
					Row r = iter.next();
					try
					{
						ctx.checkPermissions(Context.Perm.VIEW, r.getId(Sco.ID));
						if(r.getString(Sco.NAME) != null && r.getString(Sco.NAME).startsWith("{"))
						{
							iter.remove();
						}
					}
					catch (Exception ex)
					{
						iter.remove();
					}
				}
				logger.info(LOG_HEADER + " Number of rows returned to caller: " + rows.rowCount());
				resp.add("sco-search-by-field-info", "sco", rows);
			}
		}
	}
}
