package org.jenerateit.modelaccess;

import java.util.HashMap;

/**
 * Stand-in for the generator's model access options: a map of option names to values.
 */
public class ModelAccessOptions extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
