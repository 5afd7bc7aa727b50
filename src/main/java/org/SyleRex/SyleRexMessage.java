/*
 * Keeps the owner frame, text, title and type of one JOptionPane message, which print shows as a
 * modal dialog.
 */
package org.SyleRex;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SyleRexMessage {

	private JFrame frame;
	private String message;
	private String title;
	private int type;

	public SyleRexMessage() {
		// Defaults to an information notice with no owner frame.
		this(null, "The program is already running.", "Program running", JOptionPane.INFORMATION_MESSAGE);
	}

	public SyleRexMessage(JFrame frame, String message, String title, int type) {
		this.frame = frame;
		this.message = message;
		this.title = title;
		this.type = type;
	}

	public void print() {
		JOptionPane.showMessageDialog(frame, message, title, type);
	}

}
