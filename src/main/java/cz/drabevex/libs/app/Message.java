/*
 * Holds one user-facing message with a severity, numeric code, subject, text, a sorted set of
 * string keys for grouping, an optional translation entry and a creation time. Setters that return
 * Message hand back the same instance, so calls can be chained.
 */
package cz.drabevex.libs.app;

import cz.drabevex.libs.util.Localized;

import java.util.Set;
import java.util.TreeSet;

public class Message {
	
	public static enum Severity { INFO, WARNING, ERROR, SUCCESS };
		
	private Severity severity;
	private int code;
	private String subject;
	private String message;
	/**
	 * Created lazily by addKey, so getKeys returns null until some key is added; the TreeSet keeps
	 * keys sorted and unique.
	 */
	private Set<String> keys;
	private String translationKey;
	private long timestamp;
	
	public Message(Severity severity, int code, String subject, String message) {
		this.severity = severity;
		this.code = code;
		this.subject = subject;
		this.message = message;
		// The subject doubles as a key so the message can be found or removed by it; later
		// setSubject calls leave the keys unchanged.
		if (subject != null) {
			addKey(subject);
		}
		// Creation time in milliseconds since the epoch.
		this.timestamp = System.currentTimeMillis();
	}

	public Severity getSeverity() {
		return severity;
	}

	public Message setSeverity(Severity severity) {
		this.severity = severity;
		return this;
	}

	public int getCode() {
		return code;
	}

	public Message setCode(int code) {
		this.code = code;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public Message setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public Message setMessage(String message) {
		this.message = message;
		return this;
	}
	
	public Set<String> getKeys(){
		return keys;
	}
	
	public final Message addKey(String key) {
		if (keys == null) {
			keys = new TreeSet<String>();
		}
		keys.add(key);
		return this;
	}
	
	public Message removeKey(String key) {
		if (keys != null) {
			keys.remove(key);
		}
		return this;
	}
	
	/**
	 * Stores whatever Localized.msg builds from key and args into translationKey.
	 */
	public Message t(String key, Object ... args){
		translationKey = Localized.msg(key, args);
		return this;
	}

	public String getTranslationKey() {
		return translationKey;
	}

	public void setTranslationKey(String translationKey) {
		this.translationKey = translationKey;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString(){
		return "{ severity: " + severity.name() + ", subject: '" + subject + "' , message: '" + message + "' }";
	}

	public boolean hasKey(String key) {
		if (keys != null) {
			return keys.contains(key);
		}
		return false;
	}

}
