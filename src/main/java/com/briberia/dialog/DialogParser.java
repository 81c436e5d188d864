package com.briberia.dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Der Dialogparser parst Dialogdateien. Er bekommt eine Datei oder einen Ordner uebergeben
 * (und zur Not eine schon bestehende PersonList, falls zuerst andere Dialogdateien eingelesen
 * wurden) und zerlegt diese in eine Liste von Personen mit ihren Dialogen.
 */
public class DialogParser implements FilenameFilter {
	
	/**
	 * Die Personenliste, die vom Parser erzeugt wird.
	 */
	private PersonList pl = null;
	
	/**
	 * Die momentane Textzeilennummer in der Datei.
	 */
	private int linenum = 0;
	
	/**
	 * Der Name der Datei, von der momentan geparsed wird.
	 */
	private String filename = null;
	
	/**
	 * Die momentan bearbeitete Person.
	 */
	private Person p = null;
	
	/**
	 * Die momentan bearbeitete Dialogoption.
	 */
	private DialogOption dopt = null;
	
	/**
	 * Der momentan bearbeitete Dialog.
	 */
	private Dialog d = null;
	
	/**
	 * Die momentane Zeile, die gelesen wurde.
	 */
	private String line;
	
	/**
	 * Parst die uebergebene Datei bzw. alle Dialogdateien im uebergebenen Ordner.
	 * 
	 * @param folder die Datei oder der Ordner, in dem die Dateien liegen
	 * @return eine Liste der gefundenen Personen oder {@code null} bei einem Fehler
	 */
	public PersonList parse(String folder) {
		// A null list makes the parser start with a fresh PersonList.
		return parse(folder, null);
	}
	
	/**
	 * Parst die uebergebene Datei bzw. alle Dialogdateien im uebergebenen Ordner, ergaenzt
	 * um die Personen aus der uebergebenen Liste.
	 * 
	 * @param folder die Datei oder der Ordner, in dem die Dateien liegen
	 * @param personList die Liste der bereits eingelesenen Personen
	 * @return eine Liste der gefundenen Personen oder {@code null} bei einem Fehler
	 */
	public PersonList parse(String folder, PersonList personList) {
		BufferedReader br;
		
		try {
			if (personList == null)
				this.pl = new PersonList();
			else
				this.pl = personList;
			File f = new File(folder);
			// In a folder, each file gets its own DialogParser so the current person, dialog,
			// option and line counter start clean per file. The shared list is passed along, and
			// the loop stops once a file returns null, making the whole result null.
			if (f.isDirectory()) {
				File[] fa = f.listFiles(this);
				// An empty folder or a failed listing yields null, not an empty list.
				if (fa == null || fa.length == 0) {
					System.out.println("Keine *.DIA-Dateien in " + folder + " gefunden!");
					return null;
				}
				for (int i = 0; i < fa.length && this.pl != null; i++)
					this.pl = new DialogParser().parse(fa[i].getAbsolutePath(), this.pl);
				return this.pl;
			} else {
				this.linenum = 0;
				this.filename = f.getName();
				br = new BufferedReader(new FileReader(f));
				while ((this.line = br.readLine()) != null) {
					this.linenum++;
					
					// Trimming first lets indented keywords and comment lines be recognised. All
					// keyword checks below ignore case through toUpperCase.
					this.line = this.line.trim();
					
					// Leere Zeilen und Kommentarzeilen ignorieren
					if (this.line.startsWith("#") || this.line.length() <= 0)
						continue;
					
					// PERSON
					if (this.line.toUpperCase().startsWith("PERSON:")) {
						// Seven characters is the length of "PERSON:".
						String param = this.line.substring(7).trim();
						if (param.length() == 0) {
							printError("Kein Name f\u00fcr die Person angeben");
							return null;
						} else if (param.indexOf(',') == -1) {
							printError("Keine Stimme f\u00fcr die Person angeben");
							return null;
						}
						// The limit -1 keeps trailing empty fields, so "Name," gives an empty
						// voice, which Person turns into "00". Fields after the second are
						// ignored.
						String[] params = param.split(",", -1);
						String name = params[0].trim();
						String ton = params[1].trim();
						
						// Vorherigen Dialog schliessen, damit ein Dialog immer nur für genau
						// eine Person ist
						closeDialog();
						closeDialogOption();
						
						// Nachschauen, ob Person bereits vorhanden
						p = null;
						// Person names match exactly here, including case. A person that already
						// exists in the list, also one from an earlier file, is reused and gets
						// the new dialogs.
						for (int i = 0; i < pl.countPersons(); i++)
							if (pl.get(i).getName().equals(name))
								p = pl.get(i);
						
						if (p == null) {
							p = new Person(name, ton);
							pl.addPerson(p);
						}
					}
					
					// INFO
					else if (this.line.toUpperCase().startsWith("INFO:")) {
						// Ein Info-Dialog ist nur innerhalb einer Personendefinition möglich
						if (p == null) {
							printError("Beginn eines Dialogs ohne dass vorher eine Person angegeben wurde!");
							return null;
						}
						
						// Nach dem Ende einer Dialogoption wird der Dialog nicht automatisch geschlossen,
						// daher wird hier sicherheitshalber geschlossen
						closeDialog();
						closeDialogOption();
						
						// Der neue Dialog
						d = new Dialog();
						d.line = linenum;
						d.filename = filename;
						
						// Five characters is the length of "INFO:".
						d.name = this.line.substring(5).trim();
						// Dialog names must be unique per person, ignoring case.
						if (d.name.length() == 0 || p.containsDialog(d.name)) {
							printError("Kein Name f\u00fcr Dialog angegeben oder Name bereits vorher verwendet!");
							return null;
						} else
							p.addDialog(d);
					}
					
					// OPT
					else if (this.line.toUpperCase().startsWith("OPT:")) {
						if (d == null) {
							printError("Beginn einer Dialogoption, obwohl kein Dialog offen!");
							return null;
						}
						
						closeDialogOption();
						
						// Unlike closeDialog, this check does not exempt exit or pickpocket
						// dialogs.
						if (d.actions.size() == 0)
							printWarning("Dialog endet, ohne dass Aktionen definiert wurden");
						
						// Die neue Dialogoption
						dopt = new DialogOption();
						dopt.line = linenum;
						dopt.filename = filename;
						
						dopt.name = this.line.substring(4).trim();
						dopt.father = d;
						if (dopt.name.length() == 0 || d.findDialogOptionByName(dopt.name) != null) {
							printError("Kein Name f\u00fcr Dialog angegeben oder Name bereits vorher verwendet!");
							return null;
						} else
							d.dialogOptions.add(dopt);
					}
					
					// DESC
					else if (this.line.toUpperCase().startsWith("DESC:")) {
						// DESC belongs to the open option if there is one, otherwise to the
						// dialog. A repeated DESC overwrites the earlier text.
						DialogOption obj = null;
						
						if (dopt != null)
							obj = dopt;
						else if (d != null)
							obj = d;
						
						if (obj == null) {
							printError("DESC au\u00dferhalb Dialog- oder Dialogoptionblock");
							return null;
						}
						
						obj.desc = this.line.substring(5).trim();
					}
					
					// FLAGS
					else if (this.line.toUpperCase().startsWith("FLAGS:")) {
						String param;
						String[] params;
						// Only valid in a dialog header before its first OPT. An option stays open
						// until the next OPT, INFO or PERSON line. The flags are reset first, so a
						// later FLAGS line replaces earlier ones rather than adding to them.
						if (d != null && dopt == null) {
							d.important = false;
							d.permanent = false;
							d.trade = false;
							
							param = this.line.substring(6).trim();
							// An empty entry such as in "IMPORTANT,,TRADE" ends up as an unknown
							// empty flag and only causes a warning.
							params = param.split(",");
							for (int i = 0; i < params.length; i++) {
								params[i] = params[i].trim().toUpperCase();
								
								if (params[i].equals("IMPORTANT"))
									d.important = true;
								else if (params[i].equals("PERMANENT"))
									d.permanent = true;
								else if (params[i].equals("TRADE"))
									d.trade = true;
								else
									printWarning("Unbekannte Flag: " + params[i]);
							}
						} else {
							printError("Flags nur f\u00fcr Dialoge erlaubt!");
							return null;
						}
					}
					
					// NUM
					else if (this.line.toUpperCase().startsWith("NUM:")) {
						String param;
						if (d != null && dopt == null) {
							param = this.line.substring(4).trim();
							try {
								// A bad number is not fatal: the error is printed, number falls
								// back to -1 and parsing goes on.
								d.number = Integer.parseInt(param);
							} catch (NumberFormatException e) {
								printError("Ung\u00fcltige Num-Angabe: " + param);
								d.number = -1;
							}
						} else {
							printError("Num nur f\u00fcr Dialoge erlaubt!");
							return null;
						}
					}
					
					// COND*
					else if (this.line.toUpperCase().startsWith("CONDDIA:") ||
							this.line.toUpperCase().startsWith("CONDITEM:") ||
							this.line.toUpperCase().startsWith("CONDCODE:") ||
							this.line.toUpperCase().startsWith("CONDFUNC:")) {
						String param;
						if (d != null && dopt == null) {
							// These are only warnings; the condition is still stored, and condfunc
							// takes priority when both exist.
							if (this.line.toUpperCase().startsWith("CONDDIA:") ||
									this.line.toUpperCase().startsWith("CONDITEM:") ||
									this.line.toUpperCase().startsWith("CONDCODE:"))
								if (d.condfunc != null)
									printWarning("Condfunc ist bereits definiert: " + this.line + " wird ignoriert!");
							
							if (this.line.toUpperCase().startsWith("CONDFUNC:"))
								if (d.conddias.size() > 0 || d.conditems.size() > 0 || d.condcodes.size() > 0)
									printWarning("Condfunc wird definiert, obwohl andere Conditions bereits definiert. Condfunc hat Priorit\u00e4t, andere Conditions werden ignoriert");
							
							// The value is everything after the first colon, e.g. "CONDITEM: key"
							// gives "key".
							param = this.line.substring(this.line.indexOf(':') + 1).trim();
							
							if (this.line.toUpperCase().startsWith("CONDDIA:"))
								d.conddias.add(param);
							else if (this.line.toUpperCase().startsWith("CONDITEM:"))
								d.conditems.add(param);
							else if (this.line.toUpperCase().startsWith("CONDCODE:"))
								d.condcodes.add(param);
							else if (this.line.toUpperCase().startsWith("CONDFUNC:"))
								d.condfunc = param;
						} else {
							printError("Conditions nur f\u00fcr Dialoge erlaubt!");
							return null;
						}
					}
					
					// Alle anderen Zeilen werden als reguläre Dialogmanipulationen gehandhabt
					else {
						// Wenn der Befehl nicht mit einem bekannten Zeichen beginnt
						if (!this.line.startsWith("<") && !this.line.startsWith(">") && !this.line.startsWith("!") && !this.line.startsWith("%") && !this.line.startsWith("$")) {
							printError("Unbekannter Befehl");
							return null;
						}
						
						// Codezeilen ("!") außerhalb eines Blockes gehören zur Person
						DialogOption obj = null;
						if (dopt != null)
							obj = dopt;
						else if (d != null)
							obj = d;
						
						// A "!" line outside any dialog becomes person-level code, without its
						// "!". Any other prefix there is an error.
						if (obj == null && p != null && this.line.startsWith("!"))
							p.addCodeLine(this.line.substring(1));
						
						// Wenn der Befehl außerhalb eines Blockes aufgerufen wurde
						else if (obj == null) {
							printError("Aktion au\u00dferhalb Dialog- oder Dialogoptionblock");
							return null;
						}
						
						// ansonsten wird die Zeile einfach hinzugefügt
						else {
							obj.actions.add(this.line);
						}
					}
				}
				br.close();
				return pl;
			}
		} catch (IOException e) {
			// Also reached when the file does not exist, since FileNotFoundException is an
			// IOException.
			System.out.println("Fehler beim Lesen von " + folder + "!");
			e.printStackTrace(System.out);
			return null;
		}
	}
	
	/**
	 * Gibt den Fehlertext in der Konsole aus.
	 * 
	 * @param text der Fehlertext
	 */
	private void printError(String text) {
		// Reports the file and line currently being parsed, followed by the offending line.
		System.out.println("FEHLER (" + this.filename + " Zeile " + this.linenum + "): " + text);
		System.out.println(">>" + this.line);
	}
	
	/**
	 * Gibt den Warnungstext in der Konsole aus.
	 * 
	 * @param text der Warnungstext
	 */
	private void printWarning(String text) {
		System.out.println("WARNUNG (" + this.filename + " Zeile " + this.linenum + "): " + text);
		System.out.println(">>" + this.line);
	}
	
	/**
	 * Schliesst den Dialog (d auf null setzen).
	 */
	private void closeDialog() {
		if (d != null) {
			// Dialogs named "exit" or starting with "pickpocket" (ignoring case) may legitimately
			// have no actions.
			if (d.actions.size() == 0 && (d.name == null || (!d.name.equalsIgnoreCase("exit") && !d.name.toLowerCase().startsWith("pickpocket"))))
				printWarning("Dialog endet, ohne dass Aktionen definiert wurden");
			d = null;
		}
	}
	
	/**
	 * Schliesst die Dialogoption (dopt auf null setzen).
	 */
	private void closeDialogOption() {
		if (dopt != null) {
			// An option named "back" (ignoring case) may legitimately have no actions.
			if (dopt.actions.size() == 0 && (dopt.name == null || !dopt.name.equalsIgnoreCase("back")))
				printWarning("Dialogoption endet, ohne dass Aktionen definiert wurden");
			dopt = null;
		}
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File dir, String name) {
		// Unlike DiaFileFilter, names starting with "~" are skipped and directories are not
		// accepted.
		return name.toUpperCase().endsWith(".DIA") && !name.startsWith("~");
	}
}
