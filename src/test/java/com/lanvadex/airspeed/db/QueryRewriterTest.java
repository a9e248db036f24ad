package com.lanvadex.airspeed.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Statements rewritten for another database. */
class QueryRewriterTest {

	@Test
	void keepsADoubledQuoteInOneLiteral() throws Exception {
		assertEquals("SELECT name FROM t WHERE name= 'O''Brien'", new QueryRewriter().rewrite("SELECT name FROM t WHERE name = 'O''Brien'"));
	}
}
