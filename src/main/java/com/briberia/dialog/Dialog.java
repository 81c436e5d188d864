package com.briberia.dialog;

import java.util.Vector;

/**
 * Ein Dialog. Ein Dialog enthält eigene Aktionen sowie die Dialogoptionen, die er anbietet.
 */
@SuppressWarnings("unchecked")
public class Dialog extends DialogOption {
	
	/**
	 * Wird durch die Flag IMPORTANT gesetzt.
	 */
	public boolean important = false;
	
	/**
	 * Wird durch die Flag PERMANENT gesetzt.
	 */
	public boolean permanent = false;
	
	/**
	 * Wird durch die Flag TRADE gesetzt.
	 */
	public boolean trade = false;
	
	/**
	 * Die vorhandenen Conditionen für diesen Dialog.
	 */
	public Vector conddias, condcodes, conditems;
	
	/**
	 * Eine Bedingungsfunktion für diesen Dialog; hat Vorrang vor den anderen Conditions.
	 */
	public String condfunc = null;
	
	/**
	 * Die Dialogoptionen dieses Dialogs.
	 */
	public Vector dialogOptions;
	
	/**
	 * Die Dialognummer (-1, wenn keine angegeben wurde).
	 */
	public int number = -1;
	
	/**
	 * Erzeugt einen neuen Dialog.
	 */
	public Dialog() {
		// All lists start empty rather than null, so the parser can call add() and size() on them
		// directly. This replaces the actions list the base constructor created.
		this.actions = new Vector();
		this.conddias = new Vector();
		this.condcodes = new Vector();
		this.conditems = new Vector();
		this.dialogOptions = new Vector();
	}
	
	/**
	 * Sucht nach einer Dialogoption in diesem Dialog anhand des Namens der Dialogoption.
	 * 
	 * @param name der Name der Dialogoption
	 * @return die gefundenen Dialogoption oder {@code null}, falls keine Dialogoption mit diesem
	 * Namen gefunden wurde
	 */
	public DialogOption findDialogOptionByName(String name) {
		// Option names compare ignoring case, so "Back" and "back" count as the same option and
		// the parser rejects the second as a duplicate. The first match wins.
		for (int i = 0; i < this.dialogOptions.size(); i++)
			if (((DialogOption)this.dialogOptions.get(i)).name.equalsIgnoreCase(name))
				return (DialogOption)this.dialogOptions.get(i);
		return null;
	}
	
}
