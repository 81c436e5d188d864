/*
 * Turns an in-memory list of persons and their dialogs into script source, writing one file per
 * person that has dialogs. export drives it: exportPerson copies the person's code lines, then
 * exportDialog writes each dialog's C_INFO instance, an optional condition function and an info
 * function per dialog and per dialog option. createInfoFunc turns each action string into script
 * calls, using createAIOutput for spoken lines. Spoken lines are also collected in allLines and
 * counted in two counters, so getNumberLines, getNumberLinesComp and dumpLines are only meaningful
 * after export has run.
 */
package com.briberia.dialog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class ScriptExporter {
	/**
	 * Used in the voice id of every line spoken by the hero (actions starting with '>'); replaced
	 * in the constructor by PC_HERO's voice when that person exists.
	 */
	private String heroVoice = "15"; // Default-Stimme für den Helden (falls kein PC_HERO definiert ist)
	/**
	 * Shared person list, used both as the source of the export and to resolve persons named in
	 * conddia references.
	 */
	private PersonList pl;
	private int dialoglines = 0; // Anzahl der erzeugten Dialogzeilen
	private int dialoglinescomp = 0; // Anzahl der erzeugten Dialogzeilen im komprimierten Modus
	private static int MAX_SUBTITLE_LEN = 150; // Zeichen pro Untertitel

	/**
	 * Grows across all persons and dialogs of one exporter, one entry per emitted AI_Output, and
	 * is only read by dumpLines.
	 */
	private Vector allLines; // alle Dialogzeilen

	private boolean compress; // Mehrere Zeilen direkt hintereinander in einem AIOutput

	/**
	 * Resolves the hero voice once up front, so every later voice id uses the same value.
	 */
	public ScriptExporter(PersonList pl, boolean compress) {
		Person hero = pl.findByName("PC_HERO");
		if (hero != null) {
			heroVoice = hero.getVoice();
		}

		this.pl = pl;
		this.compress = compress;
		allLines = new Vector();
	}

	/**
	 * Persons without dialogs get no file; a failure to open one person's file is reported and the
	 * loop carries on with the next person.
	 */
	public void export(String dirName) {
		for (int i = 0; i < pl.countPersons(); i++) {
			Person p = pl.get(i);

			if (p.countDialogs() != 0) {
				try {
					// For a person named X the file is dirName/DIA_X.D; PrintWriter itself does
					// not throw IOException, so the catch below only handles a failure to open the
					// file.
					PrintWriter out = new PrintWriter(new FileWriter(dirName + "/DIA_" + p.getName() + ".D"));

					out.println("// Diese Datei wurde automatisch durch den Miranda Dialog Creator erstellt!");
					out.println("// Sie sollte nicht manuell editiert werden, da Änderungen beim erneuten Aufruf");
					out.println("// des Creators überschrieben werden!");
					out.println();

					exportPerson(p, out);

					out.close();
				} catch (IOException e) {
					System.out.println("Fehler beim Erstellen der Skripte für Person " + p.getName());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The person's code lines come first so that they precede all generated instances in the file.
	 */
	private void exportPerson(Person p, PrintWriter out) {
		String[] codelines = p.getCodelines();
		for (int i = 0; i < codelines.length; i++) {
			out.println(codelines[i]);
		}

		for (int i = 0; i < p.countDialogs(); i++) {
			exportDialog(p, p.get(i), out);
		}
	}

	/**
	 * Changes d.desc in place, so the chosen text stays on the object; for actions [">Who are
	 * you?", "<Me."] with no desc, desc becomes "Who are you?". If no action starts with '>', desc
	 * stays empty.
	 */
	private void createDesc(DialogOption d) {
		// Ohne Beschreibung wird die erste mit > beginnende Zeile
		// (Dialogzeile des Spielers) als Beschreibung benutzt
		if (d.desc == null || d.desc.length() == 0) {
			for (int i = 0; i < d.actions.size(); i++) {
				String action = (String) d.actions.get(i);
				if (action.startsWith(">")) {
					d.desc = action.substring(1);
					break;
				}
			}
		}
	}

	/**
	 * Replaces a "Pickpocket ..." dialog with a generated dialog that has a BACK and a DoIt
	 * option; returns null, after printing an error, when the parameters are missing, not numeric
	 * or out of range.
	 */
	private Dialog createPickpocket(Dialog d) {
		Dialog ret = new Dialog();
		ret.permanent = true;
		ret.number = 900; // Default für Pickpocket
		ret.name = "PICKPOCKET";

		// Dateinamen und Zeilennummer einstellen
		ret.line = d.line;
		ret.filename = d.filename;

		// Format des Dialogs: Pickpocket [m/w] <MinDex> <Gold>
		String[] tokens = d.name.split(" ");
		// Without a gender token at least name, MinDex and Gold are needed, e.g. "Pickpocket 40
		// 100".
		if (tokens.length < 3) {
			printError("Zuwenig Parameter bei PICKPOCKET! Dialog wird übersprungen.", d);
			return null;
		}

		boolean female = false;
		int mindex, gold;

		// With a gender token, e.g. "Pickpocket w 40 100", four tokens are needed and the numbers
		// are shifted down to indices 1 and 2, so the parsing below is the same for both forms.
		if (tokens[1].toLowerCase().equals("m") || tokens[1].toLowerCase().equals("w")) {
			if (tokens.length < 4) {
				printError("Zuwenig Parameter bei PICKPOCKET! Dialog wird übersprungen.", d);
				return null;
			}

			female = tokens[1].toLowerCase().equals("w");

			tokens[1] = tokens[2];
			tokens[2] = tokens[3];
		}

		// Extra tokens after the gold value are ignored.
		try {
			mindex = Integer.parseInt(tokens[1]);
			gold = Integer.parseInt(tokens[2]);
		} catch (NumberFormatException e) {
			printError("Ungültiger Parameter bei PICKPOCKET! Dialog wird übersprungen.", d);
			return null;
		}

		if (mindex < 10 || mindex > 120) {
			printError("MinDex muss bei PICKPOCKET zwischen 10 und 120 liegen! Dialog wird übersprungen.", d);
			return null;
		}

		if (gold < 1) {
			printError("Gold muss bei PICKPOCKET mindestens 1 sein! Dialog wird übersprungen.", d);
			return null;
		}

		// MinDex für die Beschreibung auf das nächste Vielfache von 20 aufrunden
		int mindex_simplified = (((mindex - 1) / 20) + 1) * 20;

		// MinDex is rounded up to a multiple of 20 before this: 35 gives ((34/20)+1)*20 = 40, 40
		// stays 40, and 10 gives 20. The leading '!' makes exportDialog write the text as a bare
		// identifier instead of a quoted string.
		ret.desc = "!Pickpocket_" + mindex_simplified + (female ? "_Female" : "");
		ret.condcodes.add("C_Beklauen(" + mindex + ", " + gold + ")");
		// "%" lists this dialog's options (BACK and DoIt) when its info function runs.
		ret.actions.add("%");

		// BACK gets DIALOG_BACK as its label in createAddChoice, and its info function clears the
		// father's choices.
		DialogOption back = new DialogOption();
		back.name = "BACK";
		back.father = ret;
		ret.dialogOptions.add(back);

		// "%%" inside an option clears the father's choice list after the pickpocket code has run.
		DialogOption doit = new DialogOption();
		doit.name = "DoIt";
		doit.desc = "!DIALOG_PICKPOCKET";
		doit.father = ret;
		doit.actions.add("!B_Beklauen();");
		doit.actions.add("%%");
		ret.dialogOptions.add(doit);

		return ret;
	}

	/**
	 * Dialogs that are skipped, either with a bad pickpocket line or with no description, write
	 * nothing at all to the file.
	 */
	private void exportDialog(Person p, Dialog d, PrintWriter out) {
		// Sonderbehandlung für Pickpocket
		if (d.name.toLowerCase().startsWith("pickpocket")) {
			d = createPickpocket(d);
			if (d == null)
				return;
		}

		// Ohne Beschreibung wird die erste Dialogzeile des Spielers als Beschreibung benutzt
		createDesc(d);

		// Important dialogs and exit dialogs are allowed without a description, because neither of
		// them writes a description line.
		if ((d.desc == null || d.desc.length() == 0) && !d.important && !d.name.equalsIgnoreCase("exit")) {
			printError("Dialog hat weder Beschreibung noch Textzeilen des Spielers. Bitte Beschreibung angeben! Dialog wird übersprungen.", d);
			return;
		}

		// The instance name is the person name plus the dialog name, e.g. "Bob_Hello"; the
		// condition, info and option functions all derive their names from it.
		String curDia = p.getName() + "_" + d.name;

		out.println("");
		out.println("// **************************************************");
		out.println("");

		out.println("instance " + curDia + " (C_INFO)");
		out.println("{");
		out.println("	npc			= " + p.getName() + ";");
		if (d.condfunc != null && d.condfunc.length() > 0) {
			out.println("	condition		= " + d.condfunc + ";");
		} else {
			out.println("	condition		= " + curDia + "_Condition;");
		}

		out.println("	information		= " + curDia + "_Info;");
		out.println("	important		= " + (d.important ? "TRUE" : "FALSE") + ";");

		// Exit dialogs always get permanent TRUE and nr 999, whatever their own fields hold.
		if (!d.name.equalsIgnoreCase("exit")) {
			out.println("	permanent		= " + (d.permanent ? "TRUE" : "FALSE") + ";");
			// A negative number writes no nr line at all; -2 additionally turns the condition
			// function into one that always returns FALSE.
			if (d.number >= 0) {
				out.println("	nr			= " + d.number + ";");
			}
		} else {
			out.println("	permanent		= TRUE;");
			out.println("	nr			= 999;");
		}

		// The description is read only here, which is why the earlier check can let important
		// dialogs through with an empty desc.
		if (!d.important) {
			if (!d.name.equalsIgnoreCase("exit")) {
				// A desc starting with '!' names a script constant, for example
				// "!DIALOG_PICKPOCKET" is written as DIALOG_PICKPOCKET without quotes.
				if (d.desc.startsWith("!")) {
					out.println("	description		= " + d.desc.substring(1) + ";");
				} else {
					out.println("	description		= \"" + d.desc + "\";");
				}
			} else {
				out.println("	description		= DIALOG_ENDE;");
			}
		}

		if (d.trade) {
			out.println("	trade		= TRUE;");
		}

		out.println("};");
		out.println();

		// Konditionsroutine
		if (d.condfunc == null || d.condfunc.length() == 0) {
			// When a custom condition function is given, the instance refers to it and no
			// condition function is generated.
			createCondFunc(curDia + "_Condition", p, d, out);
		}

		// Infofunktion, in der eigl. alles passiert
		createInfoFunc(curDia + "_Info", p, d, out);

		// Infofunktionen für Dialogoptionen
		for (int i = 0; i < d.dialogOptions.size(); i++) {
			// Each option gets its own info function named instance_option, matching the function
			// that createAddChoice names as the choice action.
			DialogOption dopt = (DialogOption) d.dialogOptions.get(i);

			out.println();
			createInfoFunc(curDia + "_" + dopt.name, p, dopt, out);
		}
	}

	/**
	 * Joins three groups of conditions with &&: known dialogs, items owned by the player and raw
	 * code. Example: conddias ["Greet;Other, Talk"] and conditems ["!Coin, 5"] give
	 * (Npc_KnowsInfo(hero, P_Greet) || Npc_KnowsInfo(hero, Other_Talk)) && (Npc_HasItems(other,
	 * Coin) < 5).
	 */
	private void createCondFunc(String name, Person p, Dialog d, PrintWriter out) {
		String expr = "";

		// Conddia an Funktion freigeben
		for (int i = 0; i < d.conddias.size(); i++) {
			if (expr.length() != 0)
				expr += " && ";

			expr += "(";
			String conddia = (String) d.conddias.get(i);

			// Conddia mit ; trennen! Die Teile werden logisch Oder-verknüpft
			if (conddia.indexOf(";") != -1) {
				// Each ';'-separated alternative is handled by createCondDia, so every part may
				// carry its own '!' and person prefix.
				String[] tokens = conddia.split(";");
				for (int j = 0; j < tokens.length; j++) {
					if (j != 0)
						expr += " || ";
					expr += createCondDia(p, tokens[j], d);
				}
			} else {
				expr += createCondDia(p, conddia, d);
			}
			expr += ")";
		}

		// Items an Funktion freigeben
		for (int i = 0; i < d.conditems.size(); i++) {
			if (expr.length() != 0)
				expr += " && ";

			expr += "(";
			String conditem = (String) d.conditems.get(i);

			// A leading '!' turns the item test into "has fewer than amount" instead of "has at
			// least amount".
			boolean inverse = conditem.startsWith("!");
			if (inverse)
				conditem = conditem.substring(1);

			String amount = "1";

			// Only the first two comma-separated parts are used; without a comma the amount is 1.
			if (conditem.indexOf(",") != -1) {
				String[] tokens = conditem.split(",");
				conditem = tokens[0].trim();
				amount = tokens[1].trim();
			}

			// The test is made on other, the player side of the dialog.
			expr += "Npc_HasItems(other, " + conditem + ")";

			if (inverse) {
				expr += " < ";
			} else {
				expr += " >= ";
			}

			expr += amount + ")";
		}

		// Bedingungen an Funktion freigeben
		for (int i = 0; i < d.condcodes.size(); i++) {
			if (expr.length() != 0)
				expr += " && ";

			expr += "(" + d.condcodes.get(i) + ")";
		}

		out.println("func int " + name + "()");
		out.println("{");

		// -2 marks a dialog that is never offered: its condition function returns FALSE whatever
		// conditions are defined.
		if (d.number != -2) {
			if (expr.length() > 0) {
				// A single term such as (X) already has its own parentheses, so only compound
				// expressions get an extra pair for the if.
				if (expr.indexOf("&&") != -1 || expr.indexOf("||") != -1) // Nur bei komplizierten Ausdrücken Klammern setzen
					expr = "(" + expr + ")";

				out.println("	if " + expr);
				out.println("	{");
				out.print("	");
			}

			out.println("	return TRUE;");

			if (expr.length() > 0) {
				out.println("	};");
			}
		} else {
			// PermaStop-Dialog!
			out.println("	return FALSE;");
		}

		out.println("};");
		out.println();
	}

	// Fehlerausgabe
	private void printError(String message, DialogOption d) {
		System.out.println("FEHLER (" + d.filename + " Zeile " + d.line + "): " + message);
	}

	private void printWarning(String message, DialogOption d) {
		System.out.println("WARNUNG (" + d.filename + " Zeile " + d.line + "): " + message);
	}

	/**
	 * Builds one Npc_KnowsInfo term. "Greet" refers to the current person's dialog, "Other, Greet"
	 * to another person's; "!Greet" gives the negated term. Unknown persons or dialogs only
	 * produce a warning and the term is still written.
	 */
	private String createCondDia(Person p, String conddia, DialogOption dopt) {
		conddia = conddia.trim();
		boolean inverse = conddia.startsWith("!");
		if (inverse)
			conddia = conddia.substring(1);
		String person, dia;

		// Without a comma the dialog is looked up under the current person.
		if (conddia.indexOf(",") == -1) {
			person = p.getName();
			dia = conddia.trim();
		} else {
			String[] tokens = conddia.split(",");
			person = tokens[0].trim();
			dia = tokens[1].trim();
		}

		Person p2 = pl.findByName(person);
		if (p2 == null) {
			printWarning("(conddia) Die Person " + person + " ist mir unbekannt", dopt);
		} else if (!p2.containsDialog(dia)) {
			printWarning("(conddia) Der Dialog " + dia + " der Person " + person + " ist mir unbekannt", dopt);
		}

		// The info instance name is person plus dialog, the same scheme exportDialog uses.
		return (inverse ? "!" : "") + "Npc_KnowsInfo(hero, " + person + "_" + dia + ")";
	}

	// Position des Endes des ersten Satzes
	private int endOfFirstSen(String s) {
		// The last character is never tested, so a string with no inner sentence end returns its
		// last index, and so does the empty string case of a single character.
		for (int i = 0; i < s.length() - 1; i++) {
			if ((s.charAt(i) == '.' || s.charAt(i) == '!' || s.charAt(i) == '?')) {
				// Bei aufeinanderfolgenden Satzzeichen nicht nach dem ersten Zeichen
				// abschneiden!
				if (s.charAt(i + 1) != '.' && s.charAt(i + 1) != '!' && s.charAt(i + 1) != '?') {
					// In "Hi!! Yes." the '!' at index 2 is followed by '!', so index 3 is returned
					// and "Hi!!" stays together.
					return i;
				}
			}
		}
		// The whole string is then treated as one sentence.
		return s.length() - 1;
	}

	/**
	 * Splits text into subtitles of whole sentences, writes one AI_Output per subtitle and returns
	 * the next free line index, so consecutive calls keep numbering the lines of one function.
	 */
	private int createAIOutput(String s, Person p, int dIdx, boolean fromHero, String curDia, String ind, PrintWriter out) {
		String printed = "";

		// String trimmen
		String rest = s.trim();

		// The outer loop emits one AI_Output per iteration; the inner loop fills it with
		// sentences.
		while (rest.length() > 0) {
			String sub = "";
			// A sentence is only held back when the subtitle already has at least 10 characters,
			// so a first sentence longer than MAX_SUBTITLE_LEN still goes out whole.
			while (rest.length() > 0) {
				int endofsen = endOfFirstSen(rest);
				String sen = rest.substring(0, endofsen + 1);

				// Wenn Untertitel bis hierher >= MAX_SUBTITLE_LEN sind ist mit
				// diesem Satz genug.
				// Ansonsten alles in einem Untertitel zusammenfassen
				if (sen.length() + sub.length() >= MAX_SUBTITLE_LEN && sub.length() >= 10)
					break;

				// The sentence reached the end of the text, so the outer loop ends after this
				// subtitle.
				if (endofsen == rest.length() - 1) {
					rest = "";
				} else {
					rest = rest.substring(endofsen + 1).trim();
				}

				// Each sentence is prefixed with a space, so sub always starts with a blank; it
				// only appears after the // in the script and in allLines.
				sub += " " + sen;
			}

			// Eigentliche AI_Output-Anweisung
			out.print(ind + "AI_Output(");
			if (fromHero) {
				out.print("other, self, ");
			} else {
				out.print("self, other, ");
			}

			// Voice id is function name, voice and a two-digit index, e.g. "Bob_Hello_Info_15_01"
			// for the first hero line; indices from 100 on get three digits.
			String voice = curDia + "_";
			if (fromHero) {
				voice += heroVoice;
			} else {
				voice += p.getVoice();
			}
			voice += "_";
			// Index 9 becomes "09" and 10 stays "10".
			if (dIdx < 10) {
				voice += "0";
			}
			voice += dIdx;

			out.println("\"" + voice + "\"); //" + sub);

			// The hero marker is appended to the id only in this list, not in the script.
			allLines.add(voice + (fromHero ? "(Held)" : "") + ": " + sub);

			dIdx++;

			dialoglinescomp++; // Anzahl der erzeugten Dialogzeilen im komprimierten Modus
		}

		return dIdx;
	}

	/**
	 * Translates d.actions in order into the body of one function. curline holds the indentation
	 * and grows by one tab per open $IF; clearedChoices makes sure old choices are cleared once
	 * before the first option list; firedLog switches log calls after the first entry.
	 */
	private void createInfoFunc(String name, Person p, DialogOption d, PrintWriter out) {
		out.println("func void " + name + "()");
		out.println("{");

		// Starts at 1 for every function, so voice ids restart with each info function.
		int curDialogIdx = 1; // Für AI_Output und Subitle
		// One tab is the base level; a longer string means a $IF is still open, which the $ELSE,
		// $ENDIF and end checks rely on.
		String curline = "	";
		boolean clearedChoices = false;
		boolean firedLog = false;

		// While collecting, text from consecutive lines of the same speaker waits in
		// compressedText.
		int compressedMode = 0; // 1... Held, 2... NPC
		String compressedText = "";

		for (int idx = 0; idx < d.actions.size(); idx++) {
			String action = (String) d.actions.get(idx);

			// AI_Output
			if (compressedMode > 0) {
				// Any action other than a plain spoken line (animations and items included) first
				// flushes pending text, so the script keeps the order of the actions.
				if (!action.startsWith(">") && !action.startsWith("<")
						|| action.startsWith(">!")
						|| action.startsWith("<!")
						|| action.startsWith(">>")
						|| action.startsWith("<<")) {
					curDialogIdx = createAIOutput(compressedText, p, curDialogIdx, compressedMode == 1, name, curline, out);
					compressedMode = 0;
					compressedText = "";
				}
			}

			// These must be tested before the plain '>' and '<' case, since ">!" and ">>" also
			// start with '>'.
			if (action.startsWith(">!") || action.startsWith("<!")) {
				// Animation
				out.print(curline + "AI_PlayAni(");

				if (action.startsWith(">")) {
					out.print("other");
				} else {
					out.print("self");
				}

				out.println(", \"" + action.substring(2).trim().toUpperCase() + "\");");
			} else if (action.startsWith(">>") || action.startsWith("<<")) {
				// Item geben
				String item = action.substring(2).trim();
				// "<<Item, 3" has the NPC create and hand over three items; without a comma one
				// item is moved.
				String amount = "1";
				if (item.indexOf(',') != -1) {
					String[] tokens = item.split(",");
					item = tokens[0];
					amount = tokens[1];
				}

				if (action.startsWith(">")) {
					// Spieler gibt dem NSC das Item
					out.println(curline + "B_GiveInvItems(other, self, " + item + ", " + amount + ");");
				} else {
					// Item erstellen
					out.println(curline + "CreateInvItems(self, " + item + ", " + amount + ");");
					out.println(curline + "B_GiveInvItems(self, other, " + item + ", " + amount + ");");
				}
			} else if (action.startsWith(">") || action.startsWith("<")) {
				// Counts every spoken action once, whether or not it is later merged with others.
				dialoglines++;

				// Im komprimierten Modus Zeilen sammeln und erst beim Rollenwechsel ausgeben
				boolean fromHero = action.startsWith(">");
				// In compressed mode ">A", ">B", "<C" become two AI_Output calls, one for A and B
				// and one for C, when the text fits one subtitle.
				if (compress) {
					// A change of speaker flushes the text collected for the previous speaker.
					if (compressedMode == 1 && !fromHero || compressedMode == 2 && fromHero) {
						curDialogIdx = createAIOutput(compressedText, p, curDialogIdx, compressedMode == 1, name, curline, out);
						compressedMode = 0;
						compressedText = "";
					}
					// The trailing space separates the merged lines; createAIOutput trims the
					// whole text.
					compressedText += action.substring(1) + " ";
					compressedMode = fromHero ? 1 : 2;
				} else {
					curDialogIdx = createAIOutput(action.substring(1), p, curDialogIdx, fromHero, name, curline, out);
				}
			} else if (action.startsWith("!")) {
				// Direkter Sourcecode
				out.println(curline + action.substring(1));
			} else if (action.startsWith("%%")) {
				// Dialogoptionen entfernen
				if (d.father != null) { // Wir sind in einer Dialogoption
					// "%%" must be checked before the single '%' case, which also matches it; in
					// an option the father's choice list is cleared.
					clearedChoices = true;
					out.println(curline + "Info_ClearChoices(" + p.getName() + "_" + d.father.name + ");");
				} else if (d instanceof Dialog) { // Ansonsten in einem Dialog
					if (((Dialog) d).dialogOptions.size() == 0) {
						printWarning("%%, aber keine Dialogoptionen definiert", d);
					} else {
						clearedChoices = true;
						out.println(curline + "Info_ClearChoices(" + p.getName() + "_" + d.name + ");");
					}
				} else {
					printError("%% ohne Dialog", d);
				}
			} else if (action.startsWith("%")) {
				// Dialogoptionen anzeigen
				// Dialogoptionen sind immer die Dialogoptionen ihres Vaters)
				// jedoch können mit folgendem Syntax einzelne Dialogoptionen aus anderen Dialogen ausgewählt werden:
				// %Dialog, Dialogoption (Wilds_585_Siri, Bratspieß wo gabelt ihr die)

				// Entweder %Dialogoption oder %Dialog, Dialogoption
				Dialog fromDia;
				// In an option the options shown are those of its father dialog.
				if (d instanceof Dialog) {
					fromDia = (Dialog) d;
				} else {
					if (d.father == null) {
						printError("% ohne Dialog", d);
						continue;
					} else {
						fromDia = d.father;
					}
				}

				// dCur keeps the current dialog even when fromDia is replaced below, so a choice
				// taken from another dialog is still added to this one.
				Dialog dCur = fromDia;

				// Alte Dialogoptionen löschen, wenn % das erste Mal durchlaufen wird
				if (!clearedChoices && d instanceof Dialog) { // Hier darf nur Dialog sein, nicht Dialogoption!
					// Options never write this clearing line themselves, so nothing is cleared
					// there before their choices are added.
					out.println(curline + "Info_ClearChoices(" + p.getName() + "_" + fromDia.name + ");");
				}

				clearedChoices = true;

				// A bare "%" adds every option of fromDia, each under its own father.
				if (action.trim().length() == 1) { // nur % allein
					// Wenn keine Dialogoptionen ist das ein Fehler
					if (fromDia.dialogOptions.size() == 0) {
						printError("%, aber keine Dialogoptionen definiert", d);
					} else {
						for (int i = 0; i < fromDia.dialogOptions.size(); i++) {
							DialogOption dopt = (DialogOption) fromDia.dialogOptions.get(i);

							out.print(curline);
							createAddChoice(dopt, p, out);
						}
					}
				} else {
					// Entweder %Dialogoption oder %Dialog, Dialogoption
					if (action.indexOf(',') != -1) {
						// Aus anderem Dialog auswählen: %Dialog, Dialogoption
						String diasel = action.substring(1, action.indexOf(',')).trim();

						// Only dialogs of the same person can be selected.
						fromDia = p.getDialogByName(diasel);

						if (fromDia == null) {
							printError("Unbekannter Dialog bei DialogOption: " + diasel, d);
						} else {
							// %Dialogoption so umschreiben, dass weiter
							// die normale Sourcecode-Generierung funktioniert
							action = "%" + action.substring(action.indexOf(',') + 1);
						}
					}

					// After the rewrite, "%Other, Opt" is looked up like "%Opt" but in the other
					// dialog.
					if (fromDia != null) {
						DialogOption dopt = fromDia.findDialogOptionByName(action.substring(1).trim());

						if (dopt == null) {
							printError("Unbekannte DialogOption: " + action.substring(1).trim(), d);
						} else {
							// The choice is offered in dCur but calls the function of the option's
							// own father, so it runs the other dialog's option code.
							out.print(curline);
							createAddChoice(dopt, p, out, dCur);
						}
					}
				}
			} else if (action.startsWith("$IF")) {
				// $IF <Code> - Führt den folgenden Code nur aus, wenn die Bedingung <Code> erfüllt ist
				out.println(curline + "if (" + action.substring("$IF".length()).trim() + ")");
				// Each $IF opens a block and adds one tab of indentation to every following line.
				out.println(curline + "{");
				curline += "	";
			} else if (action.startsWith("$ELSEIF")) {
				// $ELSEIF <Code> - Alternative Bedingung zum vorherigen $IF
				if (curline.length() <= 1) {
					printError("$ELSEIF ohne vorheriges $IF", d);
				} else {
					// $ELSEIF is tested before $ELSE because "$ELSEIF" also starts with "$ELSE";
					// the current block is closed one level out and a new one opened.
					curline = curline.substring(1);
					out.println(curline + "}");
					out.println(curline + "else if (" + action.substring("$ELSEIF".length()).trim() + ")");
					out.println(curline + "{");
					curline += "	";
				}
			} else if (action.startsWith("$ELSE")) {
				if (curline.length() <= 1) {
					printError("$ELSE ohne vorheriges $IF", d);
				} else {
					curline = curline.substring(1);
					out.println(curline + "}");
					out.println(curline + "else");
					out.println(curline + "{");
					curline += "	";
				}
			} else if (action.startsWith("$ENDIF")) {
				// $ENDIF

				if (curline.length() <= 1) {
					printError("$ENDIF ohne vorheriges $IF", d);
				} else {
					// $ENDIF must be tested before $END, which it also matches; this closes one
					// level of nesting.
					curline = curline.substring(1);
					out.println(curline + "};");
				}
			} else if (action.startsWith("$END")) {
				///////////////////////////////////
				// Klassische Miranda-Tags
				///////////////////////////////////
				out.println(curline + "AI_StopProcessInfos(self);");
			} else if (action.startsWith("$EXP")) {
				// XP geben
				if (action.length() == "$EXP".length() || action.substring("$EXP".length()).trim().length() == 0) {
					printError("$EXP ohne Angabe der Erfahrungspunkte", d);
				}
				// Everything after "$EXP" is passed on as the points expression.
				out.println(curline + "B_GivePlayerXP(" + action.substring("$EXP".length()).trim() + ");");
			} else if (action.startsWith("$STARTMIS")) {
				// Mission starten
				if (action.length() == "$STARTMIS".length() || action.substring("$STARTMIS".length()).trim().length() == 0) {
					printError("$STARTMIS ohne Angabe des Missionsnamen", d);
				} else {
					// "$STARTMIS Name" starts mission Name by setting MIS_Name and creating and
					// opening TOPIC_Name.
					String miss = action.substring("$STARTMIS".length()).trim();
					if (miss.startsWith("LOG_") || miss.startsWith("MIS_"))
						printWarning("$STARTMIS: Missionsname beginnt mit LOG_ oder MIS_", d);

					// The MIS_ and TOPIC_ prefixes are added here, which is why a name that
					// already carries them is warned about.
					out.println(curline + "MIS_" + miss + " = LOG_RUNNING;");
					out.println(curline + "Log_CreateTopic(TOPIC_" + miss + ", LOG_MISSION);");
					out.println(curline + "Log_SetTopicStatus(TOPIC_" + miss + ", LOG_RUNNING);");
				}
			} else if (action.startsWith("$LOGMISS") || action.startsWith("$LOGNOTE")) {
				// Logeintrag
				if (action.length() == "$LOGMISS".length() || action.substring("$LOGMISS".length()).trim().length() == 0 || action.indexOf(',') < 0) {
					printError("$LOG* ohne Angabe von Missionsnamen und/oder Logeintrag", d);
				} else {
					// "$LOGMISS" and "$LOGNOTE" have the same length, so this one offset works for
					// both; "$LOGNOTE Name, text" gives mission Name and log text "text".
					String miss = action.substring("$LOGMISS".length(), action.indexOf(',')).trim();
					if (miss.startsWith("LOG_") || miss.startsWith("MIS_"))
						printWarning("$LOG*: Missionsname beginnt mit LOG_ oder MIS_", d);

					// Log-String
					String logstr = action.substring(action.indexOf(',') + 1).trim();

					// Wenn LOGNOTE muss das Topic vorher deklariert werden
					if (action.startsWith("$LOGNOTE")) {
						// A note topic is created at each $LOGNOTE, directly before its entry.
						out.println(curline + "Log_CreateTopic(TOPIC_" + miss + ", LOG_NOTE);");
					}

					// B_LogEntry oder Log_AddEntry?
					if (!firedLog) {
						// Only the first log action of this function uses B_LogEntry; later ones
						// in the same function use Log_AddEntry.
						out.println(curline + "B_LogEntry(TOPIC_" + miss + ", \"" + logstr + "\");");
						firedLog = true;
					} else {
						out.println(curline + "Log_AddEntry(TOPIC_" + miss + ", \"" + logstr + "\");");
					}
				}
			} else if (action.startsWith("$MISSUCC") || action.startsWith("$MISFAIL") || action.startsWith("$MISOBSO")) {
				// Mission zu Ende
				if (action.length() == "$MISSUCC".length() || action.substring("$MISSUCC".length()).trim().length() == 0) {
					printError(action.substring(0, "$MISSUCC".length()) + " ohne Angabe des Missionsnamen", d);
				} else {
					// All three tags are eight characters long, so the same offset yields the
					// mission name for each.
					String miss = action.substring("$MISSUCC".length()).trim();
					if (miss.startsWith("LOG_") || miss.startsWith("MIS_"))
						printWarning(action.substring(0, "$MISSUCC".length()) + ": Missionsname beginnt mit LOG_ oder MIS_", d);

					// $MISOBSO falls through to the default value.
					String status = "LOG_OBSOLETE";
					if (action.startsWith("$MISSUCC")) {
						status = "LOG_SUCCESS";
					} else if (action.startsWith("$MISFAIL")) {
						status = "LOG_FAILED";
					}

					// The MIS_ variable and the topic status get the same value.
					out.println(curline + "MIS_" + miss + " = " + status + ";");
					out.println(curline + "Log_SetTopicStatus(TOPIC_" + miss + ", " + status + ");");
				}
			} else {
				printError("Unbekannte Aktion " + action, d);
			}
		}

		// Noch ein paar Zeilen ausgeben
		if (compressedMode > 0 && compressedText.length() > 0) {
			// Text from a final run of spoken lines would otherwise be lost, since a flush only
			// happens when the next action arrives.
			curDialogIdx = createAIOutput(compressedText, p, curDialogIdx, compressedMode == 1, name, curline, out);
		}

		// Written after all actions, so the exit dialog ends the conversation after anything it
		// says.
		if (d.name.equalsIgnoreCase("exit")) {
			out.println(curline + "AI_StopProcessInfos(self);");
		}

		// A BACK option returns to the state before the father's choices by clearing them.
		if (d.name.equalsIgnoreCase("back") && d.father != null) {
			out.println(curline + "Info_ClearChoices(" + p.getName() + "_" + d.father.name + ");");
		}

		// Reported only; the function is still closed and the open blocks stay unbalanced.
		if (curline.length() > 1) {
			printError("Ende des Aktionsbereich mit offenen $IFs", d);
		}

		out.println("};");
	}

	/**
	 * Offers the option in its own father dialog.
	 */
	private void createAddChoice(DialogOption opt, Person p, PrintWriter out) {
		createAddChoice(opt, p, out, null);
	}

	/**
	 * Writes one Info_AddChoice line; on a missing description only an error and an empty line are
	 * written, so the choice is left out.
	 */
	private void createAddChoice(DialogOption opt, Person p, PrintWriter out, Dialog dialog) {
		// Dialog, in dem die Auswahl angeboten wird (kann ein anderer als
		// der Vater der Dialogoption sein)
		if (dialog == null)
			dialog = opt.father;

		// The dialog named here is where the choice appears, which may differ from the dialog
		// whose function it runs.
		out.print("Info_AddChoice(" + p.getName() + "_" + dialog.name + ", ");

		// Beschreibung
		if (opt.name.equalsIgnoreCase("back")) {
			out.print("DIALOG_BACK");
		} else {
			createDesc(opt);

			// createDesc may have filled desc from the option's first hero line.
			if (opt.desc == null || opt.desc.length() == 0) {
				printError("Dialogoption hat weder Beschreibung noch Textzeilen des Spielers. Bitte Beschreibung angeben! Dialog wird übersprungen.", opt);
				out.println();
				return;
			}

			// Quoted text is shown literally; a '!' prefix names a script constant instead.
			if (!opt.desc.startsWith("!")) {
				out.print("\"" + opt.desc + "\"");
			} else {
				out.print(opt.desc.substring(1));
			}
		}

		// Aktion
		out.println(", " + p.getName() + "_" + opt.father.name + "_" + opt.name + ");");
	}

	/**
	 * Counts every spoken action, merged or not.
	 */
	public int getNumberLines() {
		return dialoglines;
	}

	/**
	 * Counts AI_Output calls actually written; in compressed mode this can be lower than
	 * getNumberLines, and it can also be higher when long text is split into several subtitles.
	 */
	public int getNumberLinesComp() {
		return dialoglinescomp;
	}

	/**
	 * Writes one line per AI_Output in the order they were produced, as voice id, optional hero
	 * marker and subtitle text.
	 */
	public void dumpLines(PrintWriter out) {
		String[] lines = (String[]) allLines.toArray(new String[allLines.size()]);
		for (int i = 0; i < lines.length; i++) {
			out.println(lines[i]);
		}
	}
}
