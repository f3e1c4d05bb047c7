/*
 * Feeds text to LocationPath.get and checks the steps, absolute and string-value flags and text it
 * yields, or, for malformed input, a part of the XPathException message. One case drives the
 * Tokenizer directly.
 */
package com.hp.hpl.sparta.xpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.junit.Test;

import xpath.visit.Tokenizer;

/** The XPath location-path parser LocationPath (steps PathStep, node tests, predicates) and its cache. */
public class XPathTest {

	/** The steps of a path as text, "//" marking a step that searches all levels. */
	private static List<String> steps(LocationPath path) {
		// Step toString omits the multi-level mark, so the helper adds "//" itself: a//b gives
		// ["a", "//b"].
		List<String> out = new ArrayList<>();
		for (Enumeration<?> e = path.getSteps(); e.hasMoreElements();) {
			PathStep step = (PathStep) e.nextElement();
			out.add((step.isMultiLevel() ? "//" : "") + step);
		}
		return out;
	}

	private static void assertRejected(String text, String expected) {
		// fail throws an AssertionError, not an XPathException, so accepted input fails the test
		// instead of being caught below.
		try {
			LocationPath.get(text);
			fail(text + " was accepted");
		} catch (XPathException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void parsesLocationPathsIntoSteps() throws Exception {
		// A leading slash makes the path absolute and the // before b marks that step multi-level;
		// toString gives back the text unchanged.
		LocationPath path = LocationPath.get("/a//b[@c='d']");
		assertTrue(path.isAbsolute());
		assertEquals(List.of("a", "//b[@c='d']"), steps(path));
		assertFalse(path.isStringValue());
		assertEquals("/a//b[@c='d']", path.toString());

		LocationPath relative = LocationPath.get("./x[2]");
		assertFalse(relative.isAbsolute());
		assertEquals(List.of(".", "x[2]"), steps(relative));
		assertEquals("./x[2]", relative.clone().toString());

		LocationPath text = LocationPath.get("text()");
		assertEquals(List.of("text()"), steps(text));
		assertTrue(text.isStringValue());

		// pinyin4j's own sparta XPath (Gwoyeu lookup) still runs with this package's classes first.
		assertArrayEquals(new String[] { "jong", "jonq" }, PinyinHelper.toGwoyeuRomatzyhStringArray('中'));
	}

	@Test
	public void eachNodeTestAndPredicateKind() throws Exception {
		String[] texts = { "*", ".", "..", "@id", "text()", "text", "ns:a_b", "x-y",
				"a[0]", "a[@x]", "a[@x='y']", "a[@x!='y']", "a[@n<3]", "a[@n>10]",
				"a[text()]", "a[text()='hi']", "a[text()!='hi']" };
		for (String text : texts) {
			// Every listed node test and predicate form round-trips: the single step's text equals
			// the input.
			assertEquals(List.of(text), steps(LocationPath.get(text)));
		}
		// Double-quoted values come back single-quoted.
		assertEquals(List.of("a[@x='y']"), steps(LocationPath.get("a[@x=\"y\"]")));
		// Only a final attribute or text() step yields a string value; a plain element named text
		// or a parent step does not.
		assertTrue(LocationPath.get("a/@id").isStringValue());
		assertTrue(LocationPath.get("a/text()").isStringValue());
		assertFalse(LocationPath.get("a/text").isStringValue());
		assertFalse(LocationPath.get("a/..").isStringValue());
	}

	@Test
	public void doubleSlashAbsolutenessCacheAndClone() throws Exception {
		assertEquals(List.of("//a"), steps(LocationPath.get("//a")));
		assertTrue(LocationPath.get("//a").isAbsolute());
		assertEquals(List.of("a", "//b", "//c"), steps(LocationPath.get("a//b//c")));
		assertEquals(List.of("a", "..", "b"), steps(LocationPath.get("a/../b")));

		// The cache is keyed by the exact text: the same spaced string returns the same object,
		// the unspaced one a different object, and toString keeps the spaces as given.
		LocationPath spaced = LocationPath.get(" /a / b [ @x = 'd' ] ");
		assertSame(spaced, LocationPath.get(" /a / b [ @x = 'd' ] "));
		assertNotSame(spaced, LocationPath.get("/a/b[@x='d']"));
		assertEquals(" /a / b [ @x = 'd' ] ", spaced.toString());
		LocationPath copy = (LocationPath) spaced.clone();
		assertNotSame(spaced, copy);
		// A clone instead renders its steps afresh, dropping the spaces while keeping the steps
		// and the absoluteness.
		assertEquals("/a/b[@x='d']", copy.toString());
		assertTrue(copy.isAbsolute());
		assertEquals(steps(spaced), steps(copy));
	}

	@Test
	public void nonLatinLettersTokenizeAsWords() throws Exception {
		Tokenizer tokenizer = new Tokenizer(new StringReader("日付/x"));
		// The two non-Latin letters come back as one word token that holds them both, and the
		// slash after them comes back as its own character token.
		assertEquals(-3, tokenizer.nextToken());
		assertEquals("日付", tokenizer.stringValue);
		assertEquals('/', tokenizer.nextToken());
	}

	@Test
	public void rejectsMalformedPaths() {
		// Each expected part locates the failure: trailing text, a step's start, a node test, or a
		// part of a predicate.
		assertRejected("a/b c", "at end of XPATH expression got \"c\"");
		assertRejected("a]", "at end of XPATH expression got ']'");
		assertRejected("a[2]b", "at end of XPATH expression");
		assertRejected("", "at beginning of step got (EOF)");
		assertRejected("a/", "at beginning of step");
		assertRejected("@", "after @ in node test");
		assertRejected("text(x", "after text(");
		assertRejected("a[", "at beginning of predicate got (EOF)");
		assertRejected("a[x]", "at beginning of predicate got \"x\"");
		assertRejected("a[2", "after predicate got (EOF) instead of expected ]");
		assertRejected("a[@1]", "after @ in predicate");
		assertRejected("a[@x=3]", "expected quoted string");
		assertRejected("a[@x!3]", "after !");
		assertRejected("a[@n<y]", "expected number");
		assertRejected("a[text]", "after text");
		assertRejected("a[@x='open]", "Unterminated quote");
	}
}
