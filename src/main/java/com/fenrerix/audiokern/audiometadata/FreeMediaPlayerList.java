package com.fenrerix.audiokern.audiometadata;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Java Version of the FMPS data structure.
 * <p/>
 * Format reminder:
 * <p/>
 * [field_1_0][field_1_n][field_2_0]..[field_2_n][field_3_0]..[field_3_n]..[ field_n_0]..[field_n_n]
 */
public class FreeMediaPlayerList {

    /**
     * Each inner list is one entry of fields; toString joins fields with "::" and entries with
     * ";;".
     */
    private List<List<String>> entries;

    /**
     * Unitialized FreeMediaPlayerList
     */
    public FreeMediaPlayerList() {
        entries = new ArrayList<List<String>>();
    }
    
    /**
     * Initialize this FreeMediaPlayerList by parsing the given string.
     * 
     * @param data Must be valid FMPS markup
     */
    public FreeMediaPlayerList(final String data) {
		parse(data);
	}

	/**
     * 0 <= rating <= 100
     */
    public static String toFMPSRating(final int rating) {
        if (rating < 0 || rating > 100)
            throw new IllegalArgumentException("Rating must be 0 <= rating <= 100");
        final NumberFormat f = NumberFormat.getNumberInstance(Locale.US);
        f.setMaximumFractionDigits(6);
        f.setMinimumFractionDigits(1);
        f.setGroupingUsed(false);
        // Formatted with Locale.US so the decimal separator is always '.': 55 gives "0.55", 0
        // gives "0.0".
        return f.format(rating / 100f);
    }

    public static String toFMPSFloat(final float number) {
        final NumberFormat f = NumberFormat.getNumberInstance(Locale.US);
        f.setMaximumFractionDigits(6);
        f.setMinimumFractionDigits(1);
        f.setGroupingUsed(false);
        return f.format(number);
    }

    /**
     * A single ':' or ';' is held back until the next character. A doubled one ends the field or
     * entry; otherwise the held mark is dropped. For example "a::b;;c" gives [[a,b],[c]].
     */
    private void parse(final String data) {
        final List<List<String>> entries = new ArrayList<List<String>>();
        List<String> entry = new ArrayList<String>();
        boolean escape = false;
        boolean beforeDot = false;
        boolean beforeSemicolon = false;
        final StringBuilder value = new StringBuilder();
        // A backslash makes the next character literal, including ':', ';' and '\'.
        for (final char c : data.toCharArray()) {
            if (!escape) {
                if (c == '\\') {
                    escape = true;
                } else if (beforeSemicolon && c == ';') {
                    entry.add(value.toString());
                    value.setLength(0);
                    entries.add(entry);
                    entry = new ArrayList<String>();
                    beforeSemicolon = false;
                    beforeDot = false;
                } else if (beforeDot && c == ':') {
                    entry.add(value.toString());
                    value.setLength(0);
                    beforeSemicolon = false;
                    beforeDot = false;
                } else if (c == ';') {
                    beforeSemicolon = true;
                } else if (c == ':') {
                    beforeDot = true;
                } else {
                    value.append(c);
                    beforeDot = false;
                    beforeSemicolon = false;
                }
            } else {
                value.append(c);
                escape = false;
            }
        }
        // The last entry has no trailing ";;", so it is flushed here, even when its last field is
        // empty after a "::" or ";;"; empty input yields no entries.
        if (value.length() != 0 || !entry.isEmpty() || !entries.isEmpty()) {
            entry.add(value.toString());
            entries.add(entry);
        }
        this.entries = entries;
    }


    /**
     * Returns the String for the given field index
     *
     * @param field
     * @return
     */
    public String[] get(int field) {
        // Throws IndexOutOfBoundsException for an invalid index.
        final List<String> stringList = entries.get(field);
        return stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Set a new string to the given field index and return the old string.
     *
     * @param field
     * @param values
     * @return Old string.
     */
    public String[] set(int field, String[] values) {
        final List<String> previous = entries.get(field);
        entries.set(field, new ArrayList<String>(Arrays.asList(values)));
        return previous.toArray(new String[previous.size()]);
    }

    /**
     * Add the given string.
     *
     * @param values
     */
    public void add(String[] values) {
        entries.add(new ArrayList<String>(Arrays.asList(values)));
    }

    /**
     * If an entry starting with the given keys already exists, replace it, else add the values to the list.
     *
     * @param keys
     * @param values
     * @return previous values
     */
    public String[] put(final String[] keys, final String[] values) {
        final int position = getFirstIndexOf(keys);
        if (position == -1) {
            add(values);
            return null;
        }
        return set(position, values);
    }

	/**
	 * If an entry already exists, replace it with the given new values, otherwise add a new entry.
	 *
	 * @param sameValues how many of the values of each entry must be the same in order to be considered equal
	 * @param values
	 * @return true, if a new entry was added
	 */
	public boolean update(final int sameValues, final String[] values) {
		// A negative sameValues means all of values must match; zero is rejected.
		if (sameValues > values.length) throw new IllegalArgumentException("sameFields can't be greater than the number of fields: " + sameValues);
		if (sameValues == 0) throw new IllegalArgumentException("sameFields can't be zero");

		final int numOfSameValues = sameValues < 0 ? values.length : sameValues;
		for (final List<String> entry : entries) {
			boolean entryAlreadyExists = true;
			for (int i = 0; i < numOfSameValues; i++) {
				// Each entry is assumed to have at least numOfSameValues fields, or get throws.
				entryAlreadyExists = entryAlreadyExists && entry.get(i).equals(values[i]);
			}
			if (entryAlreadyExists) {
				// Replaced in place so the entry keeps its position in the list.
				entry.clear();
				entry.addAll(Arrays.asList(values));
				return false;
			}
		}
		add(values);
		return true;
	}

	/**
     * Remove all entries that start with the given strings.
     *
     * @param keys
     * @return If a string was found and removed.
     */
    public boolean remove(String[] keys) {
        boolean removed = false;
        final Iterator<List<String>> entryIterator = entries.iterator();
        while (entryIterator.hasNext()) {
            final List<String> entry = entryIterator.next();
            boolean entryIsEqual = true;
            // Matches by prefix; an entry shorter than the given strings makes get throw.
            for (int i = 0; i < keys.length; i++) {
                entryIsEqual = entryIsEqual && entry.get(i).equals(keys[i]);
            }
            if (entryIsEqual) {
                entryIterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns the number of entries.
     *
     * @return
     */
    public int size() {
        return entries.size();
    }

    /**
     * True, if this list contains an entry starting with the given strings.
     *
     * @param keys
     * @return
     */
    public boolean contains(final String[] keys) {
        return getFirstIndexOf(keys) != -1;
    }

    /**
     * Returns the index of the first occurrence of string.
     *
     * @param keys
     * @return -1, if not found
     */
    public int getFirstIndexOf(final String[] keys) {
        for (int i = 0; i < entries.size(); i++) {
            final List<String> entry = entries.get(i);
            boolean entryIsEqual = true;
            // An empty key array matches the first entry.
            for (int j = 0; j < keys.length; j++) {
                // An entry with fewer fields than keys does not match.
                entryIsEqual = entryIsEqual && j < entry.size() && entry.get(j).equals(keys[j]);
            }
            if (entryIsEqual) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the first occurrence of string.
     *
     * @param keys
     * @return null, if not found
     */
    public String[] getFirst(final String[] keys) {
        final int index = getFirstIndexOf(keys);
        return index != -1 ? get(index) : null;
    }

    public String toString() {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            final List<String> entry = entries.get(i);
            for (int j = 0; j < entry.size(); j++) {
                buf.append(escape(entry.get(j)));
                if (j < entry.size() - 1) {
                    buf.append("::");
                }
            }
            if (i < entries.size() - 1) {
                buf.append(";;");
            }
        }
        return buf.toString();
    }

    private static String escape(String value) {
        final StringBuilder buf = new StringBuilder();
        for (final char c : value.toCharArray()) {
            switch (c) {
                // These three characters are escaped so that parse can read back what toString
                // writes.
                case '\\':
                case ':':
                case ';':
                    buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
