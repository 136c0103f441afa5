package net.pelbetro.ntobeplayer.utils;

/**
 * One subtitle cue (time in ms and its text) or, in SmiParser.langSmi, one language class (its
 * display name as text and its class key as lang).
 */
public class SmiData {
	long time;
	String text;
	String lang;

	public SmiData(long time, String text, String lang) {
		this.time = time;
		this.text = text;
		this.lang = lang;
	}

	public long gettime() {
		return time;
	}

	public String gettext() {
		return text;
	}

	public String getlang() {
		return lang;
	}
}
