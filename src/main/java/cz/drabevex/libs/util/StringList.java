/*
 * Converts string lists into lowercased lists or sorted sets; every method returns null for null
 * input, and a null element throws NullPointerException.
 */
package cz.drabevex.libs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class StringList {
	
	public static List<String> toLowercaseList(List<String> vals) {
		List<String> ret = null;
		if (vals != null) {
			ret = new ArrayList<>(vals.size());
			for (String v : vals) {
				ret.add(v.toLowerCase());
			}
		}
		return ret;
	}
	
	public static Set<String> toLowercaseSet(List<String> vals) {
		Set<String> ret = null;
		if (vals != null) {
			// TreeSet sorts and drops duplicates, so ["B","b","a"] becomes [a, b].
			ret = new TreeSet<>();
			for (String v : vals) {
				ret.add(v.toLowerCase());
			}
		}
		return ret;
	}
	
	public static Set<String> toSet(List<String> vals) {
		Set<String> ret = null;
		if (vals != null) {
			ret = new TreeSet<>();
			ret.addAll(vals);
		}
		return ret;
	}
	
	public static Set<String> toCaseInsensitiveSet(List<String> vals) {
		Set<String> ret = null;
		if (vals != null) {
			// Keeps the first spelling seen: ["Ab","aB"] holds only "Ab", and lookups ignore case.
			ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			ret.addAll(vals);
		}
		return ret;
	}
}
