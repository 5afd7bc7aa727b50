/*
 * Demo that runs the single-copy check with a default lock message before showing the frame, so a
 * second launch exits.
 */
package org.SyleRex;

import javax.swing.JFrame;

public class Test {

	public static void main(String[] args){
		
		SyleRexMessage msg = new SyleRexMessage();
		JFrame f = new JFrame();
		f.setSize(100, 200);
		f.setTitle("oi");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		SyleRex lock = new SyleRex(f, msg);
		lock.test();
		f.setVisible(true);
		
	}
	
}
