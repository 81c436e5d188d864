package com.briberia.dialog;

import java.io.OutputStream;

import javax.swing.JTextArea;

/**
 * Ein OutputStream, der alles, was geschrieben wird, an eine JTextArea anhaengt.
 * Damit erscheinen System.out und System.err im Fenster.
 */
public class TextAreaOutputStream extends OutputStream {
	/**
	 * Die TextArea, in die geschrieben wird.
	 */
	private JTextArea textArea;

	/**
	 * Erzeugt einen neuen Stream auf die angegebene TextArea.
	 * 
	 * @param textArea die TextArea, an die angehaengt wird
	 */
	public TextAreaOutputStream(JTextArea textArea) {
		this.textArea = textArea;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) {
		// Single bytes take the array overload, so every write appends through the same decoding
		// path.
		write(new byte[] { (byte)b }, 0, 1);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		// PrintStream uebergibt immer ganze Zeichen, daher mit dem Standardzeichensatz dekodieren
		this.textArea.append(new String(b, off, len));
	}
}
