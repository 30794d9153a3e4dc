/*
 * Parses a free-text search query into case-insensitive regular expressions over note tags and
 * bodies, then filters notes with them. filterNotes picks a matching mode from the query, and
 * parse splits the query into included and excluded tags and words and builds them into a Patterns
 * bundle. Each note is then tested against that bundle. parse also replaces the includeTags and
 * includeWords sets, which getIncludeTags and getIncludeWords return only while exclude mode is
 * on.
 */
package mr.dzianis.notee.util;

import mr.dzianis.notee.model.Note;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchFilter {
		
	private boolean excludeMode = false;

	
	// Tags and words which are used to include notes into result set.
	// This set is fetched only if "excludeMode" flag is enable.
	Set<String> includeTags = null;
	Set<String> includeWords = null;
	
	public void setExcludeMode(boolean mode) {
		excludeMode = mode;
	}
	
	public boolean isExcludeMode() {
		return excludeMode;
	}
	
	/**
	 * Removes | [ ] ( ) so a term cannot add alternation or groups; other regex characters such as
	 * . or ? still reach the pattern.
	 */
	private static String stripOperators(String s) {
		s = s.trim();
		return s.replaceAll("[|\\[\\])(]", "");
	}
	
	/**
	 * '*' becomes a run that stops at spaces, punctuation and brackets, so a word wildcard stays
	 * within one word; the tag version below also allows spaces and dots.
	 */
	private static String wordWildcardToRegex(String s) {
		return s.replace("*", "[^ .,;:/\\n=}{)(]*");
	}
	
	private String tagWildcardToRegex(String s) {
		return s.replace("*", "[^,;\\n=}{)(]*");
	}
	
	// default flags: case insensitive
	private static Pattern buildPattern(Set<String> set, boolean prependComma) {
		// Joins the set into one alternation, e.g. {work, home} with prependComma gives ",
		// (work|home)" in unspecified HashSet order; an empty set or a syntax error returns null,
		// which callers treat as no pattern.
		if (set.isEmpty()) {
			return null;
		}
		StringBuilder search = new StringBuilder();
		boolean started = false;
		Iterator<String> iterator = set.iterator();
		if (prependComma) {
			search.append(", ");
		}
		search.append('(');
		if (set.size() == 1) {
			search.append(iterator.next());
		}
		else {
			while (iterator.hasNext()) {
				if (started)
					search.append('|');
				started = true;
				search.append(iterator.next());
			}
		}
		search.append(')');
		Pattern pattern = null;
		try {
			pattern = Pattern.compile(search.toString(), Pattern.CASE_INSENSITIVE);
		}
		catch (PatternSyntaxException ignored) {}
		return pattern;
	}
	
	private static void addPatterns(List<Pattern> target, Set<String> source, boolean prependComma) {
		Iterator<String> iterator = source.iterator();
		while (iterator.hasNext()) {
			try {
				// One pattern per term; a term that fails to compile is dropped, so it adds no
				// constraint.
				target.add(Pattern.compile((prependComma ? (", (" + iterator.next() + ")") : iterator.next()), Pattern.CASE_INSENSITIVE));
			}
			catch (PatternSyntaxException ignored) {}
		}
	}

	/**
	 * Result of parse: in any-mode the include*Pattern fields hold single alternations, otherwise
	 * include*List holds one pattern per term that must all match; exclusions are single
	 * alternations in both modes.
	 */
	public static class Patterns {
		
		public List<Pattern> includeTagList = new ArrayList<>();
		public List<Pattern> includeWordList = new ArrayList<>();

		public Pattern excludeTagPattern = null;
		public Pattern excludeWordPattern = null;
		
		public Pattern includeTagPattern = null;
		public Pattern includeWordPattern = null;
		
	}
	
	public SearchFilter.Patterns parse(String searchQuery, boolean anyMode) {
		
		Set<String> tagsExclude = new HashSet<>();
		Set<String> wordsExclude = new HashSet<>();
		Set<String> tagsInclude = this.includeTags = new HashSet<>();
		Set<String> wordsInclude = this.includeWords = new HashSet<>();
		
		boolean comma = false, plus = false;
		// i runs one past the end so the last term is flushed; a term spans from the previous
		// delimiter, which stays at its start, up to the next '+', ',' or '-'. Example: "#work,
		// milk -bread" gives the terms "#work", ", milk " and "-bread", i.e. include tag work,
		// include word milk and exclude word bread.
		for (int i = 0, termStart = 0; i <= searchQuery.length(); i++) {
			// flag to seize ending word
			boolean fullstop = false;
			if (i < searchQuery.length()) {
				switch (searchQuery.charAt(i)) {
					case '+':
						if (!comma) plus = true;
						fullstop = true;
						break;
					case ',':
						if (!plus) comma = true;
						fullstop = true;
						break;
					// Any '-' starts a new term, so "e-mail" becomes include word e and exclude
					// word mail.
					case '-':
						fullstop = true;
						break;
				}
			}
			else {
				fullstop = true;
			}
			if (fullstop) {
				fullstop = false;
				if (termStart != i) {
					String raw = searchQuery.substring(termStart, i).trim();

					// remove operators, but keep wildcards for parsing
					raw = stripOperators(raw);

					// remove comma and plus operators
					raw = raw.replaceAll("[,\\+]", "").trim();

					// determine negation and strip it, otherwise trim
					boolean exclusion = raw.indexOf('-') == 0;
					if (exclusion) {
						raw = raw.substring(1).trim();
					}
					// epic skip if word became empty
					if (raw.isEmpty()) {
						// The delimiter becomes the start of the next term, so a lone "-" or ","
						// only passes its position on.
						termStart = i;
						continue;
					}

					// detect tag
					boolean tag = raw.charAt(0) == '@' || raw.charAt(0) == '#';
					if (tag) {
						raw = raw.substring(1).trim();
						// workaround for standalone hash tag
						if (raw.isEmpty()) {
							// A bare '#' or '@' turns into a pattern that matches any tag.
							raw = "[^\\n ,]+";
						}
					}

					// do the finish job!
					if (exclusion) {
						if (tag) {
							raw = tagWildcardToRegex(raw);
							tagsExclude.add(raw);
						}
						else {
							raw = wordWildcardToRegex(raw);
							wordsExclude.add(raw);
						}
					}
					else {
						// INCLUDED!
						if (tag) {
							raw = tagWildcardToRegex(raw);
							tagsInclude.add(raw);
						}
						else {
							raw = wordWildcardToRegex(raw);
							wordsInclude.add(raw);
						}
					}
					
					// setup new word start
					termStart = i;
				}
			}
		}

		Patterns patterns = new Patterns();

		// excluding patterns
		// includes only to build result itemlist, not for intermediate filtration,
		// so no additional tag lists needed
		if (!tagsExclude.isEmpty()) {
			// Tag patterns start with ", " and are tested against ", " + note.tags, so a term
			// matches only text right after a comma-space or at the start of the tags; there is no
			// end anchor, so "#wo" also matches a tag work.
			patterns.excludeTagPattern = buildPattern(tagsExclude, true);
		}
		if (!wordsExclude.isEmpty()) {
			patterns.excludeWordPattern = buildPattern(wordsExclude, false);
		}
		
		// including or combining patterns, anyway
		if (!tagsInclude.isEmpty()) {
			if (anyMode)
				patterns.includeTagPattern = buildPattern(tagsInclude, true);
			else
				addPatterns(patterns.includeTagList, tagsInclude, true);
		}
		if (!wordsInclude.isEmpty()) {
			if (anyMode)
				patterns.includeWordPattern = buildPattern(wordsInclude, false);
			else
				addPatterns(patterns.includeWordList, wordsInclude, false);
		}
		
		return patterns;
	}
	
	/**
	 * Returns null outside exclude mode; the set returned is the one parse last filled, and
	 * clearSets empties it.
	 */
	public Set<String> getIncludeTags() {
		return excludeMode ? this.includeTags : null;
	}
	
	public Set<String> getIncludeWords() {
		return excludeMode ? this.includeWords : null;
	}
	
	public void clearSets() {
		if (includeTags != null) {
			includeTags.clear();
		}
		if (includeWords != null){
			includeWords.clear();			
		}
	}
	
	public List<Note> filterNotes(List<Note> notes, String searchQuery) {
		List<Note> result;
		if (searchQuery.indexOf(',') < 0) {
		}
		int plusIndex = searchQuery.indexOf('+');
		int commaIndex = searchQuery.indexOf(',');
		// a comma before any plus sign means "any of" mode
		boolean anyMode = (commaIndex > -1 && (plusIndex < 0 || commaIndex < plusIndex));

		result = new ArrayList<>();
		Patterns patterns = parse(searchQuery, anyMode);
		
		String text;

		// search models and create list
		// 1. first mode with single search criteria
		if (anyMode) {
			// Any-mode: a note is dropped on any excluded tag or word, and is otherwise kept if
			// there are no include criteria or it matches at least one included tag or word.
			for (Note note : notes) {
				String tags = ", " + note.tags;
				if (!tags.isEmpty() && patterns.excludeTagPattern != null && patterns.excludeTagPattern.matcher(tags).find()) {
					continue;
				}
				text = note.getBody();
				if (patterns.excludeWordPattern != null && patterns.excludeWordPattern.matcher(text).find()) {
					continue;
				}

				boolean tagFound = false, wordFound = false;
				if (patterns.includeTagPattern == null && patterns.includeWordPattern == null) {
					tagFound = wordFound = true;
				}
				else {
					if (!tagFound && !tags.isEmpty() && patterns.includeTagPattern != null && patterns.includeTagPattern.matcher(tags).find()) {
						tagFound = true;
					}
					if (!tagFound && !wordFound && patterns.includeWordPattern != null && patterns.includeWordPattern.matcher(text).find()) {
						wordFound = true;
					}
				}
				if (tagFound || wordFound) {
					result.add(note);
					continue;
				}
			}
		}
		// 2. second search mode
		else {
			// All-mode: every included tag pattern and every included word pattern must match and
			// no excluded pattern may; tags are tested first, so the body is scanned only for
			// notes whose tags pass.
			noteLoop:
			for (Note note : notes) {
				text = ", " + note.tags;
				for (Pattern tagPattern : patterns.includeTagList) {
					if (!tagPattern.matcher(text).find()) {
						continue noteLoop;
					}
				}
				if (patterns.excludeTagPattern != null && patterns.excludeTagPattern.matcher(text).find()) {
					continue;
				}
				text = note.getBody();
				for (Pattern wordPattern : patterns.includeWordList) {
					if (!wordPattern.matcher(text).find()) {
						continue noteLoop;
					}
				}
				if (patterns.excludeWordPattern != null && patterns.excludeWordPattern.matcher(text).find()) {
					continue;
				}
				result.add(note);				
			}
		}

		return result;
	}
	
}
