package com.lanvadex.airspeed.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.connect.dal.SearchDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.db.TestDatabase;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.ScoreDoc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexManagerTest {

	@TempDir
	Path dir;

	@Test
	void indexesSearchesAndDeindexesAnAsset() throws Exception {
		ConfigProperty.contentPath = dir.toString() + File.separator;
		Path data = dir.resolve("search.xml");
		Files.write(data, ("<document-metadata version=\"1.0\"><document-info><title>Zoo guide</title></document-info>"
				+ "<section type=\"slide\" position=\"1\"><title>Animals</title><content><line>The giraffe eats leaves</line></content></section>"
				+ "<section type=\"slide\" position=\"2\"><content><line>Opening hours</line></content></section>"
				+ "</document-metadata>").getBytes(StandardCharsets.UTF_8));

		IndexManager.indexAsset("7", "100", data.toString());
		AccountSearcher searcher = new AccountSearcher(IndexManager.getAccountRoot("7"));
		ScoreDoc[] hits = searcher.search("giraffe");
		assertEquals(1, hits.length);
		assertEquals("1", searcher.getIndexSearcher().doc(hits[0].doc).get("position"));
		// a prefix typed with a capital finds the lower-cased term
		assertEquals(1, searcher.search("Gira*").length);
		assertEquals("Zoo guide", searcher.getMetadataDocument("100").get("title"));
		searcher.close();

		IndexManager.deindexAsset("7", "100");
		searcher = new AccountSearcher(IndexManager.getAccountRoot("7"));
		assertEquals(0, searcher.search("giraffe").length);
		searcher.close();
	}

	@Test
	void hitsFilteredByAHybridIconTakeTheOtherHybridIconToo() throws Exception {
		TestDatabase.setUp();
		Context ctx = new Context("search-test");
		try {
			// one searched asset, the current version of a presentation-hybrid and of a producer-hybrid sco
			for (String sql : new String[] { "INSERT INTO pps_assets (asset_id, physical_path, byte_count) VALUES (9800, '/9800/', 10)",
					"INSERT INTO pps_scos (sco_id, account_id, folder_id, name, type, icon, version, url_path) VALUES "
							+ "(9801, 7, 7, 'Hybrid deck', 0, 1036, 1, '/p9801/'), (9802, 7, 7, 'Hybrid producer deck', 0, 1037, 1, '/p9802/')",
					"INSERT INTO pps_sco_assets (sco_id, asset_id, asset_type, version) VALUES (9801, 9800, 0, 1), (9802, 9800, 0, 1)" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			for (String icon : new String[] { Sco.ICON_PRESENTATION_HYBRID, Sco.ICON_PRODUCER_HYBRID }) {
				List<Hit> hits = new ArrayList<Hit>(List.of(new Hit("1", "slide", null, null)));
				List<String> found = new ArrayList<String>();
				for (List<Row> rows : SearchDAL.getSearchHitInfo(ctx, "9800", hits, icon)) {
					found.add(rows.get(0).getString(Sco.ID));
				}
				found.sort(null);
				assertEquals(List.of("9801", "9802"), found, icon);
			}
		} finally {
			// account 7 is shared with other tests
			for (String sql : new String[] { "DELETE FROM pps_sco_assets WHERE asset_id = 9800", "DELETE FROM pps_scos WHERE sco_id IN (9801, 9802)",
					"DELETE FROM pps_assets WHERE asset_id = 9800" }) {
				ctx.prepareStatement(sql).executeUpdates();
			}
			ctx.close();
		}
	}
}
