package org.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileComparatorTest {

	private final FileComparator comparator = new FileComparator();

	@Test
	public void followsThePageOrderRules() {
		// punctuation first, then digits, then letters
		assertTrue(comparator.compare("_cover.jpg", "1.jpg") < 0);
		assertTrue(comparator.compare("9.jpg", "a.jpg") < 0);
		assertTrue(comparator.compare("page9x", "pagex") < 0);
		// numbers by value, leading zeros ignored but more of them first on equal value
		assertTrue(comparator.compare("page2.jpg", "page10.jpg") < 0);
		assertTrue(comparator.compare("page010.jpg", "page9.jpg") > 0);
		assertTrue(comparator.compare("page007.jpg", "page7.jpg") < 0);
		// case is ignored, and a name that ends first comes first
		assertEquals(0, comparator.compare("Page1.JPG", "page1.jpg"));
		assertTrue(comparator.compare("apple", "Banana") < 0);
		assertTrue(comparator.compare("page", "page1") < 0);
	}
}
