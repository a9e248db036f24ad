package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

/**
 * This class allows clients to search for terms in a collection of documents.
 * 
 */
public class Searcher
{
	/**
	 * The logger for the class;
	 */
	private static final Logger logger = LogManager.getLogger(Searcher.class);

	/**
	 * Searches for a query
	 * 
	 * @param accountId - The id of the account to search
	 * @param query - The query, in Lucene query syntax.
	 * @return Returns the hits, grouped by asset id.
	 * @throws Exception if there is a problem
	 */
	public Map<String, List<Hit>> search(Id accountId, String query) throws Exception
	{
		AccountSearcher searcher = null;
		try
		{
			// The searcher is opened per call and closed in the finally block, so the returned map
			// must hold only copied strings and never a live Document or searcher.
			searcher = new AccountSearcher(IndexManager.getAccountRoot(String.valueOf(accountId.getDatabaseId())));
			// The query is rewritten before searching so that lower-case "and"/"or" typed by users
			// act as Lucene boolean operators rather than plain terms.
			ScoreDoc[] hits = searcher.search(rewriteQuery(query));
			return createSearchResult(hits, searcher);
		}
		finally
		{
			if (searcher != null)
				searcher.close();
		}
	}

	/**
	 * Returns linked hits for a set of searched hits.
	 * 
	 * @param searcher - The searcher.
	 * @param hits - the searched hits.
	 * @return Returns the linked hits
	 * @throws Exception if there is a problem
	 */
	private ScoreDoc[] getLinkedHits(AccountSearcher searcher, ScoreDoc[] hits) throws Exception
	{
		// Positions are grouped per asset id so the account searcher can look up related hits for
		// each asset; metadata documents are left out because they carry no position.
		Map<String, List<String>> assetHits = new HashMap<String, List<String>>();

		for (int i = 0; i < hits.length; i++)
		{
			int docID = hits[i].doc;
			IndexSearcher is = searcher.getIndexSearcher();
			Document doc = is.doc(docID);
			String asset = doc.get("asset-id");
			String position = doc.get("position");
			String type = doc.get("type");

			if (null != asset
					&& !"metadata".equals(type))
			{
				List<String> positions;
				if (!assetHits.keySet().contains(asset))
				{
					positions = new ArrayList<String>();
					assetHits.put(asset, positions);
				}
				else
				{
					positions = assetHits.get(asset);
				}

				positions.add(position);
			}

		}

		return searcher.getLinkedHits(assetHits);
	}

	/**
	 * Formats the search result as a dictionary, including metadata and view-link
	 * @param searchHits - the lucene search hits
	 * @param searcher - the account searcher.
	 * @return Returns the map
	 * @throws Exception if there is a problem
	 */
	private Map<String, List<Hit>> createSearchResult(ScoreDoc[] searchHits, AccountSearcher searcher) throws Exception
	{
		Map<String, List<Hit>> results = new HashMap<String, List<Hit>>();
		Map<String, Document> metadata = new HashMap<String, Document>();

		// Linked hits are collected before the result loop because they are appended after the
		// direct hits in the same pass.
		ScoreDoc[] linkedHits = getLinkedHits(searcher, searchHits);

		IndexSearcher is = searcher.getIndexSearcher();

		// Direct hits come first, so an asset's metadata is resolved from its first direct hit
		// when there is one.
		ScoreDoc[][] hitsList = {searchHits, linkedHits};

		for (int j = 0; j < hitsList.length; j++)
		{
			ScoreDoc[] hits = hitsList[j];

			for (int i = 0; i < hits.length; i++)
			{
				int docID = hits[i].doc;
				Document doc = is.doc(docID);
				String assetId = doc.get("asset-id");

				// The first hit seen for an asset creates its list and, when metadata exists, puts
				// a position "0" entry at its head; later hits only append.
				if (!results.keySet().contains(assetId))
				{
					List<Hit> hitList = new ArrayList<Hit>();
					results.put(assetId, hitList);
					Document meta;
					if ("metadata".equals(doc.get("type")))
						meta = doc;
					else
						meta = searcher.getMetadataDocument(assetId);
					if (null != meta) {
						metadata.put(assetId, meta);
						hitList.add(
								new Hit("0",
								meta.get("type"),
								meta.get("thumbnail"),
								null));
					}
				}

				List<Hit> docHitList = results.get(assetId);
				String index = doc.get("position");
				// Hits without a position, such as the metadata document itself, add nothing
				// beyond the head entry.
				if (null != index) {
					String link = null;
					Document meta = metadata.get(assetId);
					if (null != meta && null != meta.get("view-link"))
						link = TextUtil.replace(meta.get("view-link"),
												"{position}", index);
					docHitList.add(
							new Hit(index,
									doc.get("type"),
									doc.get("thumbnail"),
									link));
				}
			}
		}
		return results;
	}

	/**
	 * Rewrites the queries so that there is not inconsistencies with the interface and the Lucene indexer.
	 * 
	 * @param query - the submitted query
	 * @return Returns the rewritten query.
	 * @throws Exception if there is a problem
	 */
	public String rewriteQuery(String query) throws Exception
	{

		// Tabs become spaces first so that " and " and " or " match when the words were separated
		// by tabs.
		query = TextUtil.replace(query, "\t", " ");
		// Only words with a space on each side are changed, so a query that begins or ends with
		// "and" or "or" keeps it as typed.
		query = TextUtil.replaceCaseInsensitive(query, " and ", " AND ");
		query = TextUtil.replaceCaseInsensitive(query, " or ", " OR ");
		return query;
	}
}
