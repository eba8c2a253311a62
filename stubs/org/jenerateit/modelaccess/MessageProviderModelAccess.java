package org.jenerateit.modelaccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the generator's model access base class that keeps the messages added while loading,
 * for the host to read.
 */
public abstract class MessageProviderModelAccess implements ModelAccessI {

	private final List<String> messages = new ArrayList<>();

	protected void addError(String message) {
		this.messages.add("ERROR: " + message);
	}

	protected void addInfo(String message) {
		this.messages.add("INFO: " + message);
	}

	public List<String> getMessages() {
		return this.messages;
	}
}
