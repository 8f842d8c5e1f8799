package com.brisalio.autour;

import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A full-text index: words, lowercased and without accents, each with the ids of the items that
 * hold it. Its file is the word count, then for each word in sorted order the word (writeUTF),
 * the id count and the ids (longs). A node is a word's place in that order.
 */
public class FullTextSearch
{
	private static final int DEFAULT_MIN_WORD_LENGTH = 3;

	private final String[] words;
	private final long[][] ids;

	public FullTextSearch(String path) throws IOException
	{
		this(Platform.getFile(path));
	}

	public FullTextSearch(File file) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			int count = in.readInt();
			words = new String[count];
			ids = new long[count][];
			for (int i = 0; i < count; ++i) {
				words[i] = in.readUTF();
				ids[i] = new long[in.readInt()];
				for (int j = 0; j < ids[i].length; ++j) {
					ids[i][j] = in.readLong();
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the index file of the word list; a failed write leaves no file.
	 */
	public static void generate(File file, Map<String, Collection<Long>> wordlist)
	{
		TreeMap<String, Collection<Long>> sorted = new TreeMap<String, Collection<Long>>(wordlist);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeInt(sorted.size());
				for (Map.Entry<String, Collection<Long>> e : sorted.entrySet()) {
					out.writeUTF(e.getKey());
					out.writeInt(e.getValue().size());
					for (Long id : e.getValue()) {
						out.writeLong(id);
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
	}

	/**
	 * Adds the whole string, as one word, for the item.
	 */
	public static void addId(Map<String, Collection<Long>> wordlist, String id, long itemID)
	{
		if (id != null && id.trim().length() > 0) {
			add(wordlist, normalize(id.trim()), itemID);
		}
	}

	public static void addText(Map<String, Collection<Long>> wordlist, String text, long itemID)
	{
		addText(wordlist, text, itemID, DEFAULT_MIN_WORD_LENGTH);
	}

	/**
	 * Adds each word of the text (runs of letters and digits) of at least minWordLength characters
	 * for the item.
	 */
	public static void addText(Map<String, Collection<Long>> wordlist, String text, long itemID, int minWordLength)
	{
		if (text == null) {
			return;
		}
		for (String word : normalize(text).split("[^\\p{L}\\p{N}]+")) {
			if (word.length() >= minWordLength) {
				add(wordlist, word, itemID);
			}
		}
	}

	/**
	 * The text of the HTML: tags become spaces and character references their characters.
	 */
	public static String stripHTML(String html)
	{
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("<[^>]*>", " ")
			.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
		StringBuilder out = new StringBuilder();
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(text);
		int last = 0;
		while (m.find()) {
			out.append(text, last, m.start());
			out.appendCodePoint(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16));
			last = m.end();
		}
		return out.append(text.substring(last)).toString().replace("&amp;", "&");
	}

	/**
	 * The nodes of the keyword: its own node when exact, else those of every word it begins.
	 */
	public void getNodesForKeyword(List<Integer> nodes, String keyword, boolean exact) throws IOException
	{
		nodes.clear();
		String key = normalize(keyword.trim());
		if (key.length() == 0) {
			return;
		}
		int i = Arrays.binarySearch(words, key);
		if (exact) {
			if (i >= 0) {
				nodes.add(i);
			}
			return;
		}
		for (i = i >= 0 ? i : -i - 1; i < words.length && words[i].startsWith(key); ++i) {
			nodes.add(i);
		}
	}

	public void getResultsForNode(List<Long> results, int node)
	{
		results.clear();
		for (long id : ids[node]) {
			results.add(id);
		}
	}

	public String getWordForNode(int node) throws IOException
	{
		if (node < 0 || node >= words.length) {
			throw new IOException("no node " + node);
		}
		return words[node];
	}

	private static String normalize(String text)
	{
		return Util.removeAccents(text).toLowerCase(Locale.ROOT);
	}

	private static void add(Map<String, Collection<Long>> wordlist, String word, long itemID)
	{
		Collection<Long> list = wordlist.get(word);
		if (list == null) {
			list = new TreeSet<Long>();
			wordlist.put(word, list);
		}
		list.add(itemID);
	}
}
