/*
 * Builds and adjusts styled Android text: it parses a flat tag syntax into spans, widens
 * metric-affecting spans to whole words, joins and uppercases text while keeping spans, and
 * FontStyler turns HTML into spans that use supplied bold and italic typefaces. Apart from the
 * default tag map, which is filled once in the static initializer, no state is shared.
 */
package com.brisalio.component;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class RichTextUtil
{
	//common span as "html-alike" tags
	private static final HashMap<String, CharacterStyle> TAG_NAME_TO_SPAN;

	static
	{
		// Keys are lower-case tag names; the spans are prototypes that fromStringWithTags wraps
		// before attaching.
		TAG_NAME_TO_SPAN = new HashMap<String, CharacterStyle>();
		
		TAG_NAME_TO_SPAN.put("i", new StyleSpan(Typeface.ITALIC));
		TAG_NAME_TO_SPAN.put("b", new StyleSpan(Typeface.BOLD));
		TAG_NAME_TO_SPAN.put("u", new UnderlineSpan());
		TAG_NAME_TO_SPAN.put("sup", new SuperscriptSpan());
		TAG_NAME_TO_SPAN.put("sub", new SubscriptSpan());
	}

	/**
	 * Returns a copy in which every MetricAffectingSpan reaches out to the whitespace around the
	 * words it touches; in "hello world" a span over 2 to 4 becomes 0 to 5, covering "hello". Text
	 * without spans comes back unchanged.
	 */
	public static CharSequence workaroundSpanLayoutBug(CharSequence string)
	{
		if (string instanceof Spanned)
		{
			SpannableString spannable = new SpannableString(string);
			
			int length = spannable.length();
			
			//pull out every MetricAffectingSpan
			for (MetricAffectingSpan span : spannable.getSpans(0, length, MetricAffectingSpan.class))
			{
				int start = spannable.getSpanStart(span);
				int end = spannable.getSpanEnd(span);
				
				//locate the start of the first word touched by the span
				int startLimited = findLinebreakPoint(spannable, start - 1, -1) + 1;
				
				//locate the end of the last word touched by the span
				int endLimited = findLinebreakPoint(spannable, end, +1);
				
				if (start != startLimited || end != endLimited)
				{
					//remove old span and create new span to cover the entire words
					spannable.removeSpan(span);
					spannable.setSpan(span, startLimited, endLimited, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			//return the adjusted version
			return spannable;
		}
		else
		{
			//do not modify unspanned string
			return string;
		}
	}

	/**
	 * Steps by delta until a space, newline or tab and returns its index, or the first
	 * out-of-range index, -1 backward or the length forward, when none is found.
	 */
	private static int findLinebreakPoint(SpannableString spannable, int start, int delta)
	{
		int i;

		for (i = start; i >= 0 && i < spannable.length(); i += delta)
		{
			char c = spannable.charAt(i);
			
			if (c == ' ' || c == '\n' || c == '\t')
			{
				break;
			}
		}

		return i;
	}
	
	public static CharSequence fromStringWithTags(String st)
	{
		return fromStringWithTags(st, TAG_NAME_TO_SPAN);
	}

	/**
	 * Handles only flat tags: text up to the matching closing tag is copied raw, so nested tags
	 * stay literal. For "a<b>bold</b>c" the result is "aboldc" with a span over 1 to 5; unknown
	 * tags vanish but keep their text.
	 */
	public static CharSequence fromStringWithTags(String st, Map<String, CharacterStyle> tagNameToSpan)
	{
		SpannableStringBuilder sb = new SpannableStringBuilder();

		int indexNextChar = 0;

		while (true)
		{
			// Any missing bracket or closing tag ends parsing, and the rest, unmatched '<'
			// included, is appended verbatim after the loop.
			int indexNextTag = st.indexOf('<', indexNextChar);

			if (indexNextTag != -1)
			{
				int indexRightBracket = st.indexOf('>', indexNextTag);

				if (indexRightBracket != -1)
				{
					// The whole bracket content is the name, so "<b id>" is looked up as "b id"
					// and matches nothing.
					String tagname = st.substring(indexNextTag + 1, indexRightBracket);

					String endtag = "</" + tagname + ">";

					// The closing tag must match the opening name's case exactly, even though the
					// lookup lowercases it.
					int indexTagEnd = st.indexOf(endtag, indexRightBracket + 1);

					if (indexTagEnd != -1)
					{
						sb.append(st.substring(indexNextChar, indexNextTag));

						int indexStart = sb.length();

						String spanString = st.substring(indexRightBracket + 1, indexTagEnd);

						sb.append(spanString);

						CharacterStyle span = tagNameToSpan.get(tagname.toLowerCase());

						if (span != null)
						{
							// Attaching the one shared map entry again would move it; wrap gives a
							// new span for each range.
							sb.setSpan(CharacterStyle.wrap(span), indexStart, indexStart + spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						indexNextChar = indexTagEnd + endtag.length();
					}
					else
					{
						//cannot find end tag, break out
						break;
					}
				}
				else
				{
					//cannot find end of opening tag, break out
					break;
				}
			}
			else
			{
				//cannot find opening tag, break out
				break;
			}
		}

		//append the rest of the string
		sb.append(st.substring(indexNextChar));

		//return
		return sb;
	}
	
	/** Joins arbitrary strings in the form of {@code (prepend)(first)(separator)(second)...(terminator)}. */
	public static SpannableStringBuilder join(CharSequence prepend, CharSequence separator, CharSequence terminator, CharSequence... values)
	{
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		appendJoined(sb, prepend, separator, terminator, values);
		
		return sb;
	}
	
	/** Works exactly like {@link #join(CharSequence, CharSequence, CharSequence, CharSequence...)} but appends to an existing object. */
	public static Appendable appendJoined(Appendable sb, CharSequence prepend, CharSequence separator, CharSequence terminator, CharSequence... values)
	{
		try
		{
			boolean appendedAny = false;
			
			for (CharSequence param : values)
			{
				if (param != null && param.length() != 0)
				{
					if (appendedAny && separator != null)
					{
						sb.append(separator);
					}
					else if (!appendedAny)
					{
						if (prepend != null)
						{
							sb.append(prepend);
						}
						
						appendedAny = true;
					}
					
					sb.append(param);
				}
			}
			
			if (appendedAny && terminator != null)
			{
				sb.append(terminator);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return sb;
	}
	
	public static SpannableString spanned(CharSequence string, Object span)
	{
		SpannableString result;
		
		if (string == null)
		{
			result = null;
		}
		else
		{
			result = new SpannableString(string);
			result.setSpan(span, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return result;
	}
	
	/**
	 * Same span objects, offsets and flags are reattached; Spanned text that is not Spannable
	 * comes back as a plain String without spans.
	 */
	public static CharSequence toUppercase(CharSequence string)
	{
		CharSequence result;
		
		if (string == null)
		{
			result = null;
		}
		else
		{
			String uppercase = string.toString().toUpperCase();
			
			if (string instanceof Spannable)
			{
				//copy over any spans
				Spannable spannable = (Spannable) string;
				SpannableString spannableResult = new SpannableString(uppercase);
				result = spannableResult;
				
				for (Object span : spannable.getSpans(0, spannable.length(), Object.class))
				{
					int start = spannable.getSpanStart(span);
					int end = spannable.getSpanEnd(span);
					int flags = spannable.getSpanFlags(span);
					
					spannableResult.setSpan(span, start, end, flags);
				}
			}
			else
			{
				//just use the uppercase string
				result = uppercase;
			}
		}
		
		return result;
	}

	/**
	 * A null typeface leaves that style as the platform StyleSpan, because the span factories
	 * below return null.
	 */
	public static class FontStyler
	{
		protected Typeface typefaceBold;
		protected Typeface typefaceItalic;
		
		private boolean disableRelativeSizes = false;
		
		public FontStyler(Typeface typefaceBold, Typeface typefaceItalic)
		{
			this.typefaceBold = typefaceBold;
			this.typefaceItalic = typefaceItalic;
		}
		
		public FontStyler(Typeface typefaceBold, Typeface typefaceItalic, boolean disableRelativeSizes)
		{
			this.typefaceBold = typefaceBold;
			this.typefaceItalic = typefaceItalic;
			this.disableRelativeSizes = disableRelativeSizes;
		}
		
		public Typeface getTypefaceBold()
		{
			return typefaceBold;
		}
		
		public Typeface getTypefaceItalic()
		{
			return typefaceItalic;
		}
		
		public CustomTypefaceSpan spanBold()
		{
			return typefaceBold != null ? new CustomTypefaceSpan(typefaceBold) : null;
		}
		
		public CustomTypefaceSpan spanItalic()
		{
			return typefaceItalic != null ? new CustomTypefaceSpan(typefaceItalic) : null;
		}

		/**
		 * Only plain BOLD and ITALIC StyleSpans are swapped; BOLD_ITALIC falls to default and
		 * stays. The loops run over arrays returned by getSpans, so removing spans inside them is
		 * fine.
		 */
		public CharSequence fromHTML(String st, Html.ImageGetter imageGetter, Html.TagHandler tagHandler)
		{
			SpannableString result;
			
			if (st == null)
			{
				result = null;
			}
			else
			{
				//make spannable using html
				result = new SpannableString(Html.fromHtml(st, imageGetter, tagHandler));
				
				if (disableRelativeSizes)
				{
					//strip all relative text sizes
					for (RelativeSizeSpan span : result.getSpans(0, result.length(), RelativeSizeSpan.class))
					{
						result.removeSpan(span);
					}
				}
				
				//replace bold and italic styles with custom typeface spans
				for (StyleSpan span : result.getSpans(0, result.length(), StyleSpan.class))
				{
					CustomTypefaceSpan replacementSpan = null;
					
					switch (span.getStyle())
					{
						case Typeface.BOLD:
							replacementSpan = spanBold();
							break;
							
						case Typeface.ITALIC:
							replacementSpan = spanItalic();
							break;
							
						default:
							break;
					}
					
					if (replacementSpan != null)
					{
						// The range must be read before removal, since a detached span has no
						// start or end.
						int start = result.getSpanStart(span);
						int end = result.getSpanEnd(span);
						
						result.removeSpan(span);
						result.setSpan(replacementSpan, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			
			return result;
		}
		
		public CharSequence fromHTML(String st)
		{
			return fromHTML(st, null, null);
		}
	}
}
