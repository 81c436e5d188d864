/*
 * Parses a dialog file or directory and exports script files from it in a small Swing window that
 * shows all console output. main reads option flags, then takes the source and destination paths
 * from the remaining arguments or from two file choosers. create parses the source, prints counts,
 * runs ScriptExporter and can write a list of all lines.
 */
package com.briberia.dialog;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class dialogcreator {
	public static void main(String[] args) {
		String 		diaPath 		= null;
		String 		dstPath 		= null;
		
		// UI aufbauen
		final JFrame frm = new JFrame("Miranda Dialog Creator");
		frm.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		final JTextArea outArea = new JTextArea(20, 70);
		outArea.setEditable(false);
		outArea.setLineWrap(true);
		frm.getContentPane().add(outArea);
		frm.pack();
		frm.show();
		// Both System.out and System.err are replaced with streams built on outArea, so every
		// later println and printStackTrace, including those in create, writes through them.
		System.setOut(new PrintStream(new TextAreaOutputStream(outArea)));
		System.setErr(new PrintStream(new TextAreaOutputStream(outArea)));
		   
		// Argumente zuweisen
		int paramIndex = 0;
		boolean combineDuplicates = false;
		boolean dumpLines = false;
		// Leading arguments starting with "/" or "-" are options. Only -c and -x
		// (case-insensitive) set a flag; other options are skipped. The first other argument ends
		// the loop and paramIndex marks it. For example, "-c in.dia out" gives combineDuplicates
		// true and paramIndex 1.
		while (paramIndex < args.length) {
			if (args[paramIndex].startsWith("/") || args[paramIndex].startsWith("-")) {
				if (args[paramIndex].equalsIgnoreCase("-c"))
					combineDuplicates = true;
				if (args[paramIndex].equalsIgnoreCase("-x"))
					dumpLines = true;
			} else
				break;
			paramIndex++;
		}
	    
		// Parameter konnten nicht ausgelesen werden, frage User
		if (args.length - paramIndex < 2) {
			// Wähle aus, welche Quelldatei verwenden
			JFileChooser jfcSrc = new JFileChooser();
			// Reached when fewer than two arguments follow the options. For "-x in.dia", one
			// remains, so the choosers open and "in.dia" is ignored.
			jfcSrc.setFileFilter(new DiaFileFilter());
			jfcSrc.setDialogTitle("Eingabedatei oder -verzeichnis wählen");
			jfcSrc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			if (jfcSrc.showOpenDialog(frm) == JFileChooser.APPROVE_OPTION) {
				// Datei oder Ordner mit den Dialogdateien
				diaPath = jfcSrc.getSelectedFile().getAbsolutePath();
				File srcFile = jfcSrc.getSelectedFile();
				
		        // Wähle Zielverzeichnis
		        JFileChooser jfcDst = new JFileChooser();
		        jfcDst.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		        jfcDst.setDialogTitle("Zielverzeichnis für Skriptdateien wählen");
		        // The destination chooser opens at the chosen source.
		        jfcDst.setSelectedFile(srcFile);
		        // Cancelling either chooser leaves a path null, so main exits without exporting.
		        if (jfcDst.showOpenDialog(frm) == JFileChooser.APPROVE_OPTION)
		        	// Verzeichnis, in das exportiert wird
		        	dstPath = jfcDst.getSelectedFile().getAbsolutePath();
			}
		} else {
			// Zwei weitere Parameter verwenden
			diaPath = args[paramIndex];
			// Any arguments after these two are ignored.
			dstPath = args[paramIndex + 1];
		}
	    
		// Start export
		if (diaPath != null && dstPath != null)
			new dialogcreator().create(diaPath, dstPath, combineDuplicates, dumpLines);
		else
			// Exit wg. user cancel
			System.exit(0);
	}
	
	void create(String diaPath, String dstPath, boolean combineDuplicates, boolean dumpLines) {
		System.out.println("Parse " + diaPath);
		PersonList personList = new DialogParser().parse(diaPath);
		if (personList != null) {
			int countDialogs = 0;
			int countOptions = 0;
			// Totals dialogs and options over all persons for the summary line.
			for (int i = 0; i < personList.countPersons(); i++) {
				countDialogs += personList.get(i).countDialogs();
				countOptions += personList.get(i).countOptions();
			}
			System.out.println(personList.countPersons() + " Personen, " + countDialogs + " Dialoge und " + 
					countOptions + " Dialogoptionen gefunden.");
			System.out.println("Erstelle Skripte in " + dstPath);
			ScriptExporter scriptExporter = new ScriptExporter(personList, combineDuplicates);
			scriptExporter.export(dstPath);
			if (dumpLines) {
				try {
					// The line list is written to alllines.txt in the destination directory, after
					// the export has already run. A failure here only prints its stack trace.
					PrintWriter writer = new PrintWriter(dstPath + "/alllines.txt");
					scriptExporter.dumpLines(writer);
					writer.close();
					System.out.println("Erstelle Liste mit allen Zeilen (" + dstPath + "/alllines.txt)");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The combined line count is printed only when -c was given.
			if (combineDuplicates)
				System.out.println("Fertig. " + scriptExporter.getNumberLines() + " (zusammengefasst " + scriptExporter.getNumberLinesComp() + ") Dialogzeilen erstellt.");
			else
				System.out.println("Fertig. " + scriptExporter.getNumberLines() + " Dialogzeilen erstellt.");
		} else {
			System.out.println("Aufgrund Fehler in Dialogdatei werden keine Skripte erzeugt");
		}
	}
}
