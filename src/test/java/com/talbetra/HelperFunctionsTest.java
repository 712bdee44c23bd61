/*
 * Checks HelperFunctions.wordFits against the code 6-ofe: case and spaces are ignored and one
 * letter may be missing or changed, but two missing, two changed or extra letters fail.
 */
package com.talbetra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelperFunctionsTest {

	@Test
	public void wordFitsAllowsOneLetterAndOneCharacterOffIgnoringSpacesAndCase() {
		assertTrue(HelperFunctions.wordFits("6-ofe", "coffee"));
		assertTrue(HelperFunctions.wordFits("6-ofe", " CoF fEE "));
		assertTrue(HelperFunctions.wordFits("6-ofe", "coffe"));
		assertTrue(HelperFunctions.wordFits("6-ofe", "caffee"));
		assertFalse(HelperFunctions.wordFits("6-ofe", "cofe"));
		assertFalse(HelperFunctions.wordFits("6-ofe", "coffeecup"));
		assertFalse(HelperFunctions.wordFits("6-ofe", "cabbee"));
	}
}
