package com.briberia.dialog;

import java.util.Vector;

/**
 * Eine Person, die in einer Dialogdatei definiert ist. Eine Person hat einen Namen
 * und eine Stimme sowie beliebig viele Dialoge, die diese Person anbietet.
 */
@SuppressWarnings("unchecked")
public class Person {
	/**
	 * Der Name der Person.
	 */
	private String name;
	
	/**
	 * Die Dialoge, die diese Person anbietet.
	 */
	private Vector dialogs;
	
	/**
	 * Die Stimme der Person (mindestens zweistellig).
	 */
	private String voice;
	
	/**
	 * Die Codezeilen der Person, die außerhalb eines Dialogs angegeben wurden.
	 */
	private Vector codelines;
	
	/**
	 * Erzeugt eine neue Person.
	 * 
	 * @param name der Name der Person
	 * @param voice die Stimme der Person
	 */
	public Person(String name, String voice) {
		// The voice is padded to at least two characters: "" becomes "00", "7" becomes "07", and
		// longer values are kept unchanged.
		if (voice.length() == 0) {
			voice = "00";	// Standardwert
		}
		if (voice.length() == 1) {
			voice = "0" + voice;
		}
		
		this.name = name;
		this.voice = voice;
		this.dialogs = new Vector();
		this.codelines = new Vector();
	}
	
	/**
	 * Gibt den Namen der Person aus.
	 * 
	 * @return der Name der Person
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Fuegt der Liste der Dialoge der Person diesen Dialog hinzu.
	 * 
	 * @param dialog der Dialog
	 */
	public void addDialog(Dialog dialog) {
		this.dialogs.add(dialog);
	}
	
	/**
	 * Gibt die Anzahl der Dialoge, die diese Person hat, aus.
	 * 
	 * @return die Anzahl der Dialoge
	 */
	public int countDialogs() {
		return this.dialogs.size();
	}
	
	/**
	 * Gibt den Dialog der Person mit dem angegebenen Index zurueck.
	 * 
	 * @param i der Index des gesuchten Dialogs
	 * @return den gesuchten Dialog
	 */
	public Dialog get(int i) {
		return (Dialog)this.dialogs.get(i);
	}
	
	/**
	 * Prueft, ob diese Person einen gewissen Dialog hat (referenziert durch den Dialognamen).
	 * 
	 * @param name der Name des gesuchten Dialogs
	 * @return true, wenn die Person einen solchen Dialog hat
	 */
	public boolean containsDialog(String name) {
		return (getDialogByName(name) != null);
	}
	
	/**
	 * Sucht nach einem Dialog anhand des Namens.
	 * 
	 * @param name der Name des gesuchten Dialogs
	 * @return der Dialog oder {@code null}, wenn es keinen derartigen Dialog gibt
	 */
	public Dialog getDialogByName(String name) {
		// Names compare ignoring case; the first matching dialog is returned.
		for (int i = 0; i < this.countDialogs(); i++)
			if (this.get(i).name.equalsIgnoreCase(name))
				return this.get(i);

		return null;
	}

	/**
	 * Gibt die Stimme dieser Person aus.
	 * 
	 * @return die Stimme der Person
	 */
	public String getVoice() {
		return this.voice;
	}

	/**
	 * Fuegt dieser Person eine Codezeile hinzu.
	 * 
	 * @param line die hinzuzufuegende Codezeile
	 */
	public void addCodeLine(String line) {
		this.codelines.add(line);
	}
	
	/**
	 * Gibt die Codezeilen dieser Person aus.
	 * 
	 * @return die Codezeilen
	 */
	public String[] getCodelines() {
		// Returns a new array, so changing it does not alter the stored code lines.
		return (String[])this.codelines.toArray(new String[codelines.size()]);
	}
	
	/**
	 * Gibt die Anzahl der Dialogoptionen aller Dialoge dieser Person aus.
	 * 
	 * @return die Anzahl der Dialogoptionen
	 */
	public int countOptions() {
		// Sums the options over all dialogs, e.g. dialogs with 2 and 3 options give 5. The
		// dialogs' own actions are not counted.
		int i = 0;
		for (int j = 0; j < this.dialogs.size(); j++)
			i += ((Dialog)this.dialogs.get(j)).dialogOptions.size();
		
		return i;
	}
}
