/*
 * Tests feed .dia files written into a JUnit temp folder to dialogcreator.create and check
 * fragments of the scripts it writes into the out folder, plus the console text it prints. The
 * helper write sets up input files, create runs one generation, and export wraps a dialog body
 * under a fixed PERSON line and returns the script for Bauer. During each call, System.out is
 * redirected through TextAreaOutputStream into a JTextArea, as in the window. The field printed is
 * replaced by every create call, so each assertion on it has to follow the call it concerns.
 */
package com.briberia.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests fuer den Dialog Creator: Dialogdateien einlesen und Skripte erzeugen,
 * wie dialogcreator.create es tut; Ausgaben landen wie im Fenster in einer JTextArea.
 */
public class DialogCreatorTest {
	/**
	 * JUnit injects a new folder for each test, but files stay between calls within one test, so
	 * out and earlier inputs such as bad.dia are reused and overwritten.
	 */
	@TempDir
	Path tmp;

	/** Was waehrend des letzten Aufrufs ausgegeben wurde. */
	private String printed;

	/**
	 * Names may contain subfolders, such as dia/a.dia, so the parent folder is created first; an
	 * existing file is replaced.
	 */
	private File write(String name, String text) throws Exception {
		Path f = tmp.resolve(name);
		Files.createDirectories(f.getParent());
		Files.writeString(f, text);
		return f.toFile();
	}

	private String read(String name) throws Exception {
		return Files.readString(tmp.resolve(name));
	}

	/** Ruft dialogcreator.create auf, mit System.out in einer JTextArea wie in main. */
	private void create(String src, boolean combine, boolean dump) throws Exception {
		// The out folder must exist before generation; createDirectories does nothing if it is
		// already there, so repeated calls share one folder.
		Files.createDirectories(tmp.resolve("out"));
		JTextArea area = new JTextArea();
		// The previous stream is kept so that the finally block restores it, even if create
		// throws.
		PrintStream old = System.out;
		System.setOut(new PrintStream(new TextAreaOutputStream(area)));
		try {
			new dialogcreator().create(tmp.resolve(src).toString(), tmp.resolve("out").toString(), combine, dump);
		} finally {
			// Flushing before the stream is swapped back makes sure pending bytes reach the area
			// before getText reads it.
			System.out.flush();
			System.setOut(old);
		}
		printed = area.getText();
	}

	/** Exportiert eine Dialogdatei und gibt das Skript der Person Bauer zurueck. */
	private String export(String dia) throws Exception {
		// The prepended line makes Bauer the current person with voice 5, so test bodies start
		// with INFO or with a further PERSON line.
		write("bauer.dia", "PERSON: Bauer, 5\n" + dia);
		create("bauer.dia", false, false);
		return read("out/DIA_Bauer.D");
	}

	@Test
	public void oneFileGivesScriptPerPersonWithDialogs() throws Exception {
		// PC_HERO sets the hero voice, so > lines get 12 and < lines get Bauer's 5, padded to 05.
		// The counters 01, 02 run through the lines of one info. Leer has no dialog, and only
		// DIA_Bauer.D is expected.
		write("a.dia", "PERSON: PC_HERO, 12\nPERSON: Leer, 3\nPERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\n<Was willst du?\n");
		create("a.dia", false, false);
		String s = read("out/DIA_Bauer.D");
		assertTrue(s.contains("instance Bauer_Hallo (C_INFO)"));
		assertTrue(s.contains("condition		= Bauer_Hallo_Condition;"));
		assertTrue(s.contains("func int Bauer_Hallo_Condition()"));
		assertTrue(s.contains("func void Bauer_Hallo_Info()"));
		assertTrue(s.contains("description		= \"Hallo.\";"));
		assertTrue(s.contains("AI_Output(other, self, \"Bauer_Hallo_Info_12_01\"); // Hallo."));
		assertTrue(s.contains("AI_Output(self, other, \"Bauer_Hallo_Info_05_02\"); // Was willst du?"));
		assertArrayEquals(new String[] { "DIA_Bauer.D" }, tmp.resolve("out").toFile().list());
		assertTrue(printed.contains("3 Personen, 1 Dialoge und 0 Dialogoptionen gefunden."));
		assertTrue(printed.contains("Fertig. 2 Dialogzeilen erstellt."));

		// ohne PC_HERO spricht der Held mit Stimme 15
		assertTrue(export("INFO: Hallo\n>Hallo.\n").contains("\"Bauer_Hallo_Info_15_01\""));
	}

	@Test
	public void folderReadsAllDiaFilesAndMergesPersons() throws Exception {
		// B.DIA is expected to be read, and the two files containing kaputt must be skipped,
		// otherwise their content would block the scripts.
		write("dia/a.dia", "PERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\n");
		write("dia/B.DIA", "PERSON: Bauer, 5\nINFO: Weiter\n>Weiter.\n");
		write("dia/~c.dia", "kaputt\n");
		write("dia/d.txt", "kaputt\n");
		create("dia", false, false);
		String s = read("out/DIA_Bauer.D");
		assertTrue(s.contains("instance Bauer_Hallo (C_INFO)"));
		assertTrue(s.contains("instance Bauer_Weiter (C_INFO)"));
		assertTrue(printed.contains("1 Personen, 2 Dialoge und 0 Dialogoptionen gefunden."));

		DiaFileFilter filter = new DiaFileFilter();
		assertTrue(filter.accept(tmp.resolve("dia/a.dia").toFile()));
		// The filter is expected to accept the folder itself as well as .dia files.
		assertTrue(filter.accept(tmp.resolve("dia").toFile()));
		assertFalse(filter.accept(tmp.resolve("dia/d.txt").toFile()));
	}

	@Test
	public void combineJoinsConsecutiveLinesOfOneSpeaker() throws Exception {
		// With combine on, the two < lines become a single output 02 joined by a space, and Gut.
		// moves to 03, giving 4 lines counted and 3 after combining.
		write("a.dia", "PERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\n<Was?\n<Geh weg.\n>Gut.\n");
		create("a.dia", true, false);
		String s = read("out/DIA_Bauer.D");
		assertTrue(s.contains("\"Bauer_Hallo_Info_05_02\"); // Was? Geh weg."));
		assertTrue(s.contains("\"Bauer_Hallo_Info_15_03\"); // Gut."));
		assertTrue(printed.contains("Fertig. 4 (zusammengefasst 3) Dialogzeilen erstellt."));
	}

	@Test
	public void dumpLinesListsAllLinesInTargetFolder() throws Exception {
		write("a.dia", "PERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\n<Was?\n");
		create("a.dia", false, true);
		// Carriage returns are stripped so the comparison holds whichever line separator the dump
		// uses; hero lines carry the (Held) mark.
		assertEquals("Bauer_Hallo_Info_15_01(Held):  Hallo.\nBauer_Hallo_Info_05_02:  Was?\n",
				read("out/alllines.txt").replace("\r", ""));
		assertTrue(printed.contains("(" + tmp.resolve("out") + "/alllines.txt)"));
		// Only a.dia and out may exist, so the dump must not be written beside the source.
		String[] beside = tmp.toFile().list();
		Arrays.sort(beside);
		assertArrayEquals(new String[] { "a.dia", "out" }, beside);
	}

	@Test
	public void faultyFileGivesNoScripts() throws Exception {
		// Each faulty input pairs with the message part at the same index; the line numbers count
		// from 1 within the file.
		String[] faulty = { "PERSON: Bauer\n", "PERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\nUNSINN\n", "PERSON: Bauer, 5\nOPT: Ja\n" };
		String[] lines = { "Zeile 1): Keine Stimme f\u00fcr die Person angeben", "Zeile 4): Unbekannter Befehl", "Zeile 2): Beginn einer Dialogoption" };
		for (int i = 0; i < faulty.length; i++) {
			write("bad.dia", faulty[i]);
			create("bad.dia", false, false);
			assertTrue(printed.contains("FEHLER (bad.dia " + lines[i]), printed);
			assertTrue(printed.contains("Aufgrund Fehler in Dialogdatei werden keine Skripte erzeugt"));
		}
		// ein Fehler in einer Datei des Ordners verhindert alle Skripte, gleich in welcher Reihenfolge
		for (int i = 0; i < 2; i++) {
			write("dia/a.dia", i == 0 ? faulty[0] : "PERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\n");
			write("dia/b.dia", i == 1 ? faulty[0] : "PERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\n");
			create("dia", false, false);
			assertTrue(printed.contains("Aufgrund Fehler in Dialogdatei werden keine Skripte erzeugt"));
			assertEquals(0, tmp.resolve("out").toFile().list().length);
		}
	}

	@Test
	public void conditions() throws Exception {
		// Alternatives inside one CONDDIA line are ORed; separate lines are ANDed. Diego, Gruss
		// refers to another person's info. CONDITEM with ! and 5 becomes < 5, and without a count
		// it becomes >= 1. CONDCODE is inserted verbatim.
		String s = export("PERSON: Diego, 11\nINFO: Gruss\n>Hi.\nPERSON: Bauer, 5\nINFO: Hallo\n>Hallo.\nINFO: Weg\n>Weg.\n"
				+ "INFO: Weiter\nCONDDIA: Hallo; !Weg\nCONDDIA: Diego, Gruss\nCONDITEM: !ItMi_Gold, 5\nCONDITEM: ItFo_Apple\nCONDCODE: Wld_IsTime(8,0,9,0)\n>Weiter.\n"
				+ "INFO: Eigen\nCONDFUNC: Bauer_Eigen_Cond\n>Eigen.\n"
				+ "INFO: Nie\nNUM: -2\n>Nie.\n");
		assertTrue(s.contains("if ((Npc_KnowsInfo(hero, Bauer_Hallo) || !Npc_KnowsInfo(hero, Bauer_Weg)) && (Npc_KnowsInfo(hero, Diego_Gruss))"
				+ " && (Npc_HasItems(other, ItMi_Gold) < 5) && (Npc_HasItems(other, ItFo_Apple) >= 1) && (Wld_IsTime(8,0,9,0)))"), s);
		assertTrue(s.contains("condition		= Bauer_Eigen_Cond;"));
		// CONDFUNC names the condition function directly, so none is generated.
		assertFalse(s.contains("func int Bauer_Eigen_Condition()"));
		assertTrue(s.contains("func int Bauer_Nie_Condition()\n{\n	return FALSE;\n};"));
	}

	@Test
	public void choices() throws Exception {
		// The Ja option takes its text from its first hero line, BACK maps to DIALOG_BACK, %Hallo,
		// Ja reuses the Ja option of Hallo, and DESC sets the text of Nein.
		String s = export("INFO: Hallo\n>Hallo.\n%\nOPT: Ja\n>Ja.\n%%\nOPT: BACK\n"
				+ "INFO: Mehr\n>Mehr.\n%Hallo, Ja\nOPT: Nein\nDESC: Nein danke\n%\n");
		assertTrue(s.contains("func void Bauer_Hallo_Info()\n{\n	AI_Output(other, self, \"Bauer_Hallo_Info_15_01\"); // Hallo.\n"
				+ "	Info_ClearChoices(Bauer_Hallo);\n	Info_AddChoice(Bauer_Hallo, \"Ja.\", Bauer_Hallo_Ja);\n"
				+ "	Info_AddChoice(Bauer_Hallo, DIALOG_BACK, Bauer_Hallo_BACK);\n};"), s);
		assertTrue(s.contains("func void Bauer_Hallo_Ja()\n{\n	AI_Output(other, self, \"Bauer_Hallo_Ja_15_01\"); // Ja.\n	Info_ClearChoices(Bauer_Hallo);\n};"));
		assertTrue(s.contains("func void Bauer_Hallo_BACK()\n{\n	Info_ClearChoices(Bauer_Hallo);\n};"));
		assertTrue(s.contains("	Info_ClearChoices(Bauer_Mehr);\n	Info_AddChoice(Bauer_Mehr, \"Ja.\", Bauer_Hallo_Ja);\n};"), s);
		assertTrue(s.contains("func void Bauer_Mehr_Nein()\n{\n	Info_AddChoice(Bauer_Mehr, \"Nein danke\", Bauer_Mehr_Nein);\n};"), s);
	}

	@Test
	public void exitAndPickpocket() throws Exception {
		// Only the first PICKPOCKET is expected to produce an instance; the second has MinDex 5,
		// outside 10 to 120, and yields the printed warning. The w turns the description into the
		// female variant.
		String s = export("INFO: EXIT\nINFO: PICKPOCKET w 45 30\nINFO: Pickpocket 5 30\n");
		assertTrue(s.contains("	permanent		= TRUE;\n	nr			= 999;\n	description		= DIALOG_ENDE;"));
		assertTrue(s.contains("func void Bauer_EXIT_Info()\n{\n	AI_StopProcessInfos(self);\n};"));
		assertTrue(s.contains("	nr			= 900;\n	description		= Pickpocket_60_Female;"));
		assertTrue(s.contains("if (C_Beklauen(45, 30))"));
		assertTrue(s.contains("Info_AddChoice(Bauer_PICKPOCKET, DIALOG_PICKPOCKET, Bauer_PICKPOCKET_DoIt);"));
		assertTrue(s.contains("func void Bauer_PICKPOCKET_DoIt()\n{\n	B_Beklauen();\n	Info_ClearChoices(Bauer_PICKPOCKET);\n};"));
		assertEquals(1, s.split("instance Bauer_PICKPOCKET").length - 1);
		assertTrue(printed.contains("MinDex muss bei PICKPOCKET zwischen 10 und 120 liegen!"));
	}

	@Test
	public void ifBlocksAndMissionTags() throws Exception {
		// $IF, $ELSEIF and $ELSE become nested blocks, and only the final one is closed with a
		// semicolon. In one branch the first $LOGMISS uses B_LogEntry and the next uses
		// Log_AddEntry. $END becomes AI_StopProcessInfos.
		String s = export("INFO: Hallo\n>Hallo.\n$IF a == 1\n$STARTMIS Feld\n$ELSEIF a == 2\n$LOGMISS Feld, Erster.\n$LOGMISS Feld, Zweiter.\n"
				+ "$ELSE\n$LOGNOTE Notiz, Merken.\n$ENDIF\n$MISSUCC Feld\n$MISFAIL Feld\n$MISOBSO Feld\n$EXP 50\n$END\n");
		assertTrue(s.contains("	if (a == 1)\n	{\n		MIS_Feld = LOG_RUNNING;\n		Log_CreateTopic(TOPIC_Feld, LOG_MISSION);\n"
				+ "		Log_SetTopicStatus(TOPIC_Feld, LOG_RUNNING);\n	}\n	else if (a == 2)\n	{\n"
				+ "		B_LogEntry(TOPIC_Feld, \"Erster.\");\n		Log_AddEntry(TOPIC_Feld, \"Zweiter.\");\n	}\n	else\n	{\n"
				+ "		Log_CreateTopic(TOPIC_Notiz, LOG_NOTE);\n		Log_AddEntry(TOPIC_Notiz, \"Merken.\");\n	};\n"
				+ "	MIS_Feld = LOG_SUCCESS;\n	Log_SetTopicStatus(TOPIC_Feld, LOG_SUCCESS);\n"
				+ "	MIS_Feld = LOG_FAILED;\n	Log_SetTopicStatus(TOPIC_Feld, LOG_FAILED);\n"
				+ "	MIS_Feld = LOG_OBSOLETE;\n	Log_SetTopicStatus(TOPIC_Feld, LOG_OBSOLETE);\n"
				+ "	B_GivePlayerXP(50);\n	AI_StopProcessInfos(self);\n};"), s);
	}

	@Test
	public void longLineIsSplitIntoSubtitles() throws Exception {
		String sen = "Dies ist ein recht langer Satz mit genau sechzig Zeichen.";
		// The line holds three copies of sen plus Ende. Two copies joined by a space (2 * 57 + 1 =
		// 115 characters) are expected in subtitle 02, and the rest in 03.
		String s = export("INFO: Hallo\n>Hallo.\n<" + sen + " " + sen + " " + sen + " Ende.\n");
		assertTrue(s.contains("\"Bauer_Hallo_Info_05_02\"); // " + sen + " " + sen + "\n"), s);
		assertTrue(s.contains("\"Bauer_Hallo_Info_05_03\"); // " + sen + " Ende.\n"), s);
	}
}
