/*
 * Holds just a language's display name, set by whoever builds the list and read back for showing.
 */
package com.syvenia.db;

/**
 * One entry of the language list XmlService reads from assets; its position in the list is the
 * number a profile stores.
 */
public class Speak {
	private String speak_name;

	public String getSpeak_name() {
		return speak_name;
	}

	public void setSpeak_name(String speak_name) {
		this.speak_name = speak_name;
	}
}
