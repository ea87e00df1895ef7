/*
 * Orders files by name in a natural, case-insensitive way. The File comparison hands the two names
 * to the String comparison. That comparison first sorts names starting with punctuation before
 * names starting with a letter or digit. It then walks both names in step, sorting digits before
 * letters and non-letters before letters. Runs of digits are compared by numeric value through a
 * helper that finds where each run's significant digits start and end. Null names sort first, then
 * empty names.
 */
package org.util;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator to compare filenames.
 */
public class FileComparator implements Comparator<File> {
	
	/**
	 * Compare two filenames. It follows some rules :
	 * - names starting with punctuation first
	 * - then digits then letters
	 * - digit runs are compared by numeric value, ignoring leading zeros;
	 *   on equal value the run with more leading zeros comes first
	 * - letters : ignore case
	 */
	public int compare(File firstFile, File secondFile) {
		if (firstFile == null && secondFile == null) {
			return 0;
		}
		else if (firstFile == null) {
			return -1;
		}
		else if (secondFile == null) {
			return 1;
		}
		else if (firstFile instanceof File && secondFile instanceof File) {			
			return compare(firstFile.getName(), secondFile.getName());
		}
		else {
			return 0;
		}
	}
	
	public int compare(String firstFile, String secondFile) {
		if (firstFile == null && secondFile == null) {
			return 0;
		}
		else if (firstFile == null) {
			return -1;
		}
		else if (secondFile == null) {
			return 1;
		}
		else if (!(firstFile.length() > 0) && !(secondFile.length() > 0)) {
			return 0;
		}
		else if (!(firstFile.length() > 0)) {
			return -1;
		}
		else if (!(secondFile.length() > 0)) {
			return 1;
		}
		else {
			// Only the first character decides this split, so "_x" sorts before "0x" and "ax".
			boolean firstIsLetterOrDigit = Character.isLetterOrDigit( firstFile.charAt( 0 ) );
			boolean secondIsLetterOrDigit = Character.isLetterOrDigit( secondFile.charAt( 0 ) );
			
			if (firstIsLetterOrDigit && !secondIsLetterOrDigit) {
				return 1;
			} else if (!firstIsLetterOrDigit && secondIsLetterOrDigit) {
				return -1;
			} else {
				int n1 = 0, n2 = 0, r = 0;
				char c1, c2;
				
				for (;;) {
					c1 = firstFile.charAt( n1 );
					c2 = secondFile.charAt( n2 );
					
					boolean firstIsDigit = Character.isDigit( c1 );
					boolean secondIsDigit = Character.isDigit( c2 );
					
					if (!firstIsDigit && !secondIsDigit) {
						boolean firstIsLetter = Character.isLetter( c1 );
						boolean secondIsLetter = Character.isLetter( c2 );
						
						if (firstIsLetter && secondIsLetter) {
							// Upper-casing both letters ignores case, so 'a' against 'B' compares
							// 'A' with 'B' and gives a negative result.
							r = Character.compare(Character.toUpperCase(c1), Character.toUpperCase(c2));
							if (r != 0) return r;
						} else if (!firstIsLetter && !secondIsLetter) {
							// Two non-letter, non-digit characters compare by their char code.
							r = Character.compare(c1, c2);
							if (r != 0) return r;
						} else if (!firstIsLetter && secondIsLetter) {
							return -1;
						} else if (firstIsLetter && !secondIsLetter) {
							return 1;
						}
					} else if (firstIsDigit && secondIsDigit) {
						// New RefInt objects are passed in, so n1 and n2 stay where they are after
						// the call.
						r = CompareNum(firstFile, new RefInt(n1), secondFile, new RefInt(n2));
						if (r != 0) return r;
					} else if (firstIsDigit) {
						return -1;
					} else if (secondIsDigit) {
						return 1;
					}

					n1++;
					n2++;

					// Both indices advance together, so a name that ends first sorts earlier: "ab"
					// before "abc".
					if (n1 >= firstFile.length() && n2 >= secondFile.length()) return 0;
					if (n1 >= firstFile.length()) return -1;
					if (n2 >= secondFile.length()) return 1;
				}
			}
		}
	}

	/**
	 * Compares the digit runs that start at refa and refb. A run with more significant digits is
	 * larger, so "9" sorts before "10". With equal counts, the significant digits compare one by
	 * one. If they all match, the longer run, with more leading zeros, sorts first. For "a007"
	 * against "a7" at index 1, both runs have one significant digit and '7' equals '7'. Full run
	 * lengths are 3 and 1, so the method returns -1.
	 */
	private int CompareNum(String sa, RefInt refa, String sb, RefInt refb) {
		RefInt nza = new RefInt(refa.getValue());
		RefInt nzb = new RefInt(refb.getValue());
		RefInt firsta = new RefInt(refa.getValue());
		RefInt firstb = new RefInt(refb.getValue());

		int na, nb, nzstarta, nzstartb, nzlena, nzlenb;

		ScanNumEnd(sa, refa.getValue(), firsta, nza);
		ScanNumEnd(sb, refb.getValue(), firstb, nzb);

		na = refa.getValue();
		// refa now holds the index of the run's last digit, which bounds the digit loop below.
		refa.setValue(firsta.getValue() - 1);

		nb = refb.getValue();
		refb.setValue(firstb.getValue() - 1);

		nzstarta = nza.getValue();
		nzstartb = nzb.getValue();

		nza.setValue(firsta.getValue());
		nzb.setValue(firstb.getValue());

		nzlena = nza.getValue() - nzstarta;
		nzlenb = nzb.getValue() - nzstartb;

		if (nzlena < nzlenb) return -1;
		else if (nzlena > nzlenb) return 1;
		else {
			for (int i = nzstarta, j = nzstartb; i <= refa.getValue(); i++, j++) {
				int r = Character.compare(sa.charAt(i), sb.charAt(j));
				if (r != 0) return r;
			}

			int lena = nza.getValue() - na;
			int lenb = nzb.getValue() - nb;

			if (lena == lenb) return 0;
			else if (lena > lenb) return -1;
			else return 1;
		}
	}

	/**
	 * Sets count to the index just past the digit run, or the string length if the run reaches the
	 * end. Sets firstnonzero to the index of the first non-'0' digit. For an all-zero run,
	 * firstnonzero equals count, giving zero significant digits.
	 */
	private void ScanNumEnd(String s, int start, RefInt count, RefInt firstnonzero) {
		firstnonzero.setValue(start);
		count.setValue(start);
		boolean countzeros = true;
		while (Character.isDigit(s.charAt(count.getValue()))) {
			if (countzeros && s.charAt(count.getValue()) == '0') firstnonzero.add(1);
			else countzeros = false;
			count.add(1);

			if (count.getValue() >= s.length()) break;
		}
	}

	/**
	 * A mutable int box, so ScanNumEnd can hand back two positions through its parameters.
	 */
	private class RefInt {
		private int value;

		public RefInt(int i) {
			value = i;
		}

		public void setValue(int i) {
			value = i;
		}

		public int getValue() {
			return value;
		}

		public void add(int sum) {
			value += sum;
		}
	}
}
