/*
 * Server side of the single-copy check. A loop accepts local connections one at a time, writes the
 * stored SyleRexID, reads one command, and closes the socket. On the restore string it brings the
 * frame back on the Swing event thread. Writing the ID before reading matches the client in
 * SyleRex, which reads the ID first and then writes its command.
 */
package org.SyleRex;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SyleRexThread extends Thread {

	private ServerSocket server;
	private JFrame frame;
	private SyleRexID id;
	/**
	 * Compared with equals on the server, so both sides must use this constant.
	 */
	public static final String RESTORE = "restore key";

	public SyleRexThread(ServerSocket server, JFrame frame, SyleRexID id) {
		this.server = server;
		this.frame = frame;
		this.id = id;
	}

	public void run() {
		// An error on one connection is printed and the loop goes on to accept the next.
		while (true)
			try {
				execute(server.accept());
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void execute(Socket socket) throws IOException {
		sendID(socket);
		// Order matters: the client blocks reading the ID before it writes the command.
		reciveRestore(socket);
		socket.close();
	}

	public void reciveRestore(Socket socket) {
		boolean enter = false;
		try {
			enter = reciveCommand(socket);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (frame != null && enter) {
			// invokeLater moves the frame changes from the listener thread onto the event dispatch
			// thread.
			SwingUtilities.invokeLater(this::restoreFrame);
		}
	}

	public void restoreFrame() {
		int mode = frame.getExtendedState();
		boolean alwaysOnTop = frame.isAlwaysOnTop();
		// The flag is flipped here and set back at the end, so the frame's own always-on-top
		// setting is unchanged afterward.
		frame.setAlwaysOnTop(!alwaysOnTop);
		switch (mode) {
		case JFrame.NORMAL:
			frame.setExtendedState(JFrame.NORMAL);
			break;
		// Iconified states go back to their unminimized form: ICONIFIED becomes NORMAL,
		// MAXIMIZED_BOTH|ICONIFIED becomes MAXIMIZED_BOTH; other combinations fall to default
		// untouched.
		case JFrame.ICONIFIED:
			frame.setExtendedState(JFrame.NORMAL);
			break;
		case JFrame.MAXIMIZED_BOTH:
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			break;
		case JFrame.MAXIMIZED_BOTH | JFrame.ICONIFIED:
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			break;
		default:
			break;
		}
		frame.setAlwaysOnTop(alwaysOnTop);
	}

	public boolean reciveCommand(Socket socket) throws IOException, ClassNotFoundException {

		// Every class and proxy descriptor is rejected, so only objects that need no class
		// resolution, such as a String, can be read.
		ObjectInputStream is = new ObjectInputStream(socket.getInputStream()) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				throw new InvalidClassException(desc.getName(), "unexpected type in command stream");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected type in command stream");
			}
		};
		Object o = is.readObject();
		if (o != null && o.getClass() == String.class) {
			String command = (String) o;
			if (command.equals(RESTORE))
				return true;
		}
		return false;

	}

	private void sendID(Socket socket) {
		try {
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			os.writeObject(id);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
