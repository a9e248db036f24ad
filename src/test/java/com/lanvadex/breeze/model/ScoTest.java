package com.lanvadex.breeze.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.StatusException;

/** The url fragments the Sco command checks. */
class ScoTest {

	@Test
	void validatesUrlFragments() throws Exception {
		// The fragment is lowercased and wrapped in slashes: "Team-Meeting" -> "/team-meeting/".
		assertEquals("/team-meeting/", Sco.validateUrlFragment("Team-Meeting"));
		// "sco" is well-formed but refused as an operation, which is a different exception from
		// the format errors below.
		assertThrows(StatusException.Invalid.IllegalOperation.class, () -> Sco.validateUrlFragment("sco"));
		for (String bad : new String[] { "1", "_a", "two words", "a/b", "http://abc", "d\u00E9fense" })
			assertThrows(StatusException.Invalid.Format.class, () -> Sco.validateUrlFragment(bad), bad);
	}
}
