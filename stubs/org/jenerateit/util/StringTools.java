package org.jenerateit.util;

/**
 * Stand-in for the generator's string helpers.
 */
public class StringTools {

	public static final String NEWLINE = System.lineSeparator();
}
