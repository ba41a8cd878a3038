/*
 * Collects Message objects in insertion order, with helpers that build messages of each severity,
 * merge other collections, query by severity and key, and drop the messages carrying a key.
 */
package cz.drabevex.libs.app;

import cz.drabevex.libs.config.Multivalue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Messages {
	
	private final List<Message> messages = new ArrayList<Message>();

	public void clear(){
		messages.clear();
	}

	/**
	 * Success messages get code 0 and no subject, hence no subject key.
	 */
	public Message addSuccess(String message){
		Message msg = new Message(Message.Severity.SUCCESS, 0, null, message); 
		add(msg);
		return msg;
	}

	public Message addInfo(String message){
		return addInfo(null, message);
	}

	public Message addInfo(String subject, String message){
		Message msg = new Message(Message.Severity.INFO, 0, subject, message); 
		add(msg);
		return msg;
	}

	public Message addWarning(String message){
		return addWarning(null, message);
	}

	public Message addWarning(String subject, String message){
		Message msg = new Message(Message.Severity.WARNING, 0, subject, message); 
		add(msg);
		return msg;
	}

	public Message addError(String message){
		return addError(null, message);
	}

	public Message addError(String subject, String message){
		Message msg = new Message(Message.Severity.ERROR, 0, subject, message); 
		add(msg);
		return msg;
	}
	
	public void add(Message msg) {
		messages.add(msg);
	}

	public void add(Messages msgs) {
		messages.addAll(msgs.getMessages());
	}

	/**
	 * The same Message objects are shared, so the key is also added to them inside msgs.
	 */
	public void add(Messages msgs,String key) {
		for (Message msg : msgs.getMessages()) {
			msg.addKey(key);
			messages.add(msg);
		}
	}
	
	/**
	 * Returns the live list; changes made through it affect this collection.
	 */
	public List<Message> getMessages(){
		return messages;
	}
	
	public boolean contains(Message.Severity severity) {
		for (Message msg : messages) {
			if (msg.getSeverity() == severity) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(Message.Severity severity, String key) {
		for (Message msg : messages) {
			if (msg.getSeverity() == severity && msg.hasKey(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches are gathered first and removed afterwards, so the list is not modified while it is
	 * iterated; removeAll compares by identity because Message does not override equals.
	 */
	public void remove(String key) {
		List<Message> toRemove = new ArrayList<Message>();
		Iterator<Message> it = messages.iterator();
		while (it.hasNext()) {
			Message msg = it.next();
			if (msg.hasKey(key)) {
				toRemove.add(msg);
			}
		}
		messages.removeAll(toRemove);
	}
	
	@Override
	public String toString(){
		// Joins the messages through Multivalue.make with a comma separator.
		return Multivalue.make(messages, ',');
	}
	
}
