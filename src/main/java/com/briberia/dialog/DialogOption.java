package com.briberia.dialog;

import java.util.Vector;

/**
 * Eine Dialogoption. Dient zugleich als Basisklasse für Dialoge.
 */
public class DialogOption {
	
	/**
	 * Der Name der Dialogoption.
	 */
	public String name = null;
	
	/**
	 * Die Beschreibung dieser Dialogoption (oder null, wenn nicht vorhanden).
	 */
	public String desc = null;
	
	/**
	 * Die Aktionsliste dieser Dialogoption.
	 */
	public Vector actions;
	
	/**
	 * Aus welcher Textzeile (in der Dia-Datei) die Dialogoption kommt.
	 */
	public int line = -1;
	
	/**
	 * Aus welcher Datei die Dialogoption kommt.
	 */
	public String filename = null;
	
	/**
	 * Referenz auf den Vaterdialog.
	 */
	public Dialog father = null;
	
	/**
	 * Erzeugt eine neue Dialogoption.
	 */
	public DialogOption() {
		// Starts empty so the parser can append action lines without a null check; the Dialog
		// constructor assigns a new list afterwards.
		this.actions = new Vector();
	}
}
