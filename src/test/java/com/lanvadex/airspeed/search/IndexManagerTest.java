package com.lanvadex.airspeed.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.search.ScoreDoc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexManagerTest {

	@TempDir
	Path dir;

	@Test
	void indexesSearchesAndDeindexesAnAsset() throws Exception {
		// The index for account 7 is built under the temporary directory, so each run starts
		// empty.
		ConfigProperty.contentPath = dir.toString() + File.separator;
		Path data = dir.resolve("search.xml");
		Files.write(data, ("<document-metadata version=\"1.0\"><document-info><title>Zoo guide</title></document-info>"
				+ "<section type=\"slide\" position=\"1\"><title>Animals</title><content><line>The giraffe eats leaves</line></content></section>"
				+ "<section type=\"slide\" position=\"2\"><content><line>Opening hours</line></content></section>"
				+ "</document-metadata>").getBytes(StandardCharsets.UTF_8));

		IndexManager.indexAsset("7", "100", data.toString());
		AccountSearcher searcher = new AccountSearcher(IndexManager.getAccountRoot("7"));
		ScoreDoc[] hits = searcher.search("giraffe");
		// Only slide 1 contains "giraffe". The document-info title "Zoo guide" and slide 2 must
		// not count as hits.
		assertEquals(1, hits.length);
		assertEquals("1", searcher.getIndexSearcher().doc(hits[0].doc).get("position"));
		// a prefix typed with a capital finds the lower-cased term
		assertEquals(1, searcher.search("Gira*").length);
		assertEquals("Zoo guide", searcher.getMetadataDocument("100").get("title"));
		searcher.close();

		IndexManager.deindexAsset("7", "100");
		// A fresh searcher is opened because a Lucene searcher keeps the view of the index it was
		// opened on. The closed one would still see the asset.
		searcher = new AccountSearcher(IndexManager.getAccountRoot("7"));
		assertEquals(0, searcher.search("giraffe").length);
		searcher.close();
	}
}
