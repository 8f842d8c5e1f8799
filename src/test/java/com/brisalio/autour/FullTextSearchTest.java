/*
 * Builds a small word index in memory, writes it with generate, opens the file again and checks
 * lookups through the node calls a search makes: getNodesForKeyword finds matching nodes,
 * getWordForNode gives each node's word and getResultsForNode its ids.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * The index's rules: words folded to lowercase without accents, short words left out, ids kept
 * whole, markup stripped; exact and prefix lookups on the written file.
 */
public class FullTextSearchTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexFoldsWordsSkipsShortOnesAndFindsExactOrByPrefix() throws IOException
	{
		TreeMap<String, Collection<Long>> words = new TreeMap<String, Collection<Long>>();
		// The markup and entities are stripped before indexing, so café is stored as cafe under id
		// 1.
		FullTextSearch.addText(words, FullTextSearch.stripHTML("<p>Crème <b>BRÛLÉE</b> à la carte &amp; caf&#233;</p>"), 1);
		// Unlike the text above, this call makes la indexable: the lookup of la below finds only
		// id 2.
		FullTextSearch.addText(words, "la brulee", 2, 2);
		FullTextSearch.addId(words, "A-12", 3);
		File file = tmp.newFile("search.fts");
		FullTextSearch.generate(file, words);
		FullTextSearch fts = new FullTextSearch(file);

		// à is too short to be indexed, so an exact lookup finds nothing.
		assertEquals(Arrays.asList(), words(fts, "à", true));
		assertEquals(Arrays.asList("creme"), words(fts, "crème", true));
		assertEquals(Arrays.asList(1L, 2L), ids(fts, "Brûlée"));
		assertEquals(Arrays.asList(2L), ids(fts, "la"));
		assertEquals(Arrays.asList(3L), ids(fts, "a-12"));
		// A prefix lookup is folded too and gives both words in order, while an exact lookup of ca
		// finds none.
		assertEquals(Arrays.asList("cafe", "carte"), words(fts, "CA", false));
		assertEquals(Arrays.asList(), words(fts, "ca", true));
		assertEquals(Arrays.asList("carte"), words(fts, "carte", true));
		try {
			new FullTextSearch(new File(tmp.getRoot(), "none.fts"));
			throw new AssertionError("a missing index opens");
		} catch (IOException e) {
			// no index: FtsGenerator.open() makes one
		}
	}

	private static List<String> words(FullTextSearch fts, String keyword, boolean exact) throws IOException
	{
		List<Integer> nodes = new ArrayList<Integer>();
		fts.getNodesForKeyword(nodes, keyword, exact);
		List<String> words = new ArrayList<String>();
		for (int node : nodes)
			words.add(fts.getWordForNode(node));
		return words;
	}

	private static List<Long> ids(FullTextSearch fts, String word) throws IOException
	{
		List<Integer> nodes = new ArrayList<Integer>();
		fts.getNodesForKeyword(nodes, word, true);
		List<Long> ids = new ArrayList<Long>();
		// Only the first matching node's ids are read, so each word looked up here must be in the
		// index.
		fts.getResultsForNode(ids, nodes.get(0));
		return ids;
	}
}
