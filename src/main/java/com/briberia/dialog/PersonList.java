package com.briberia.dialog;

import java.util.Vector;

/**
 * Eine Liste mit Personen.
 */
@SuppressWarnings("unchecked")
public class PersonList {
	/**
	 * Die Personen, die verwaltet werden.
	 */
	private Vector persons;

	/**
	 * Starts empty; the parser fills it through addPerson.
	 */
	public PersonList() {
		this.persons = new Vector();
	}

	/**
	 * Fuegt eine Person zur Liste hinzu.
	 * 
	 * @param person die hinzuzufuegende Person
	 */
	public void addPerson(Person person) {
		this.persons.add(person);
	}	
	
	/**
	 * Gibt die Anzahl der Personen zurueck.
	 * 
	 * @return die Anzahl der Personen
	 */
	public int countPersons() {
		return this.persons.size();
	}
	
	/**
	 * Gibt die Person mit dem angegebenen Index zurueck.
	 * 
	 * @param i der Index der zurueckzugebenden Person
	 * @return die angeforderte Person
	 */
	public Person get(int i) {
		// The index must be between 0 and countPersons() - 1, otherwise Vector throws.
		return (Person)this.persons.get(i);
	}
	
	/**
	 * Sucht nach einer Person anhand ihres Namens.
	 * 
	 * @param name der Name der gesuchten Person
	 * @return die gesuchte Person oder {@code null}, falls eine Person mit diesem Namen
	 * nicht gefunden wurde
	 */
	public Person findByName(String name) {
		// Ignores case, whereas the parser merges persons only on an exact name match. If "Bob"
		// and "bob" are both defined, this returns whichever was added first.
		for (int i = 0; i < this.countPersons(); i++)
			if (this.get(i).getName().equalsIgnoreCase(name))
				return this.get(i);
		return null;
	}
}
