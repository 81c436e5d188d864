package com.briberia.dialog;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Ein FileFilter, um nur Dialogdateien anzuzeigen.
 */
class DiaFileFilter extends FileFilter {
	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File f) {
		// Directories are accepted so the chooser can still browse into them, and the extension
		// check ignores case.
		return f != null && (f.getName() != null && f.getName().toUpperCase().endsWith(".DIA") || f.isDirectory());
	}

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Dialogdateien";
	}

}
