/*
 * Keeps a Swing program to one running copy per port on the local machine. test() tries to bind a
 * loopback ServerSocket; if that works it starts a daemon SyleRexThread that answers later copies
 * and can restore the frame. If binding throws, the port is taken to be held by another copy. This
 * copy then connects as a client, reads one SyleRexID, shows its dialog or lock message, sends the
 * restore string if the ID arrived, and exits with status 1. The setters only affect test() when
 * called before it.
 */
package org.SyleRex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SyleRex {

	private JFrame frame;
	private JDialog dialog;
	/**
	 * Server and client sides of test() both use this port, so every copy must agree on it.
	 */
	private int port = 5625;
	private SyleRexMessage lockMessage;
	private SyleRexID id = new SyleRexID();
	private SyleRexMessage errorMsg;

	public SyleRex(JFrame frame) {
		this.frame = frame;
	}

	public SyleRex(SyleRexMessage lockMsg) {
		this.lockMessage = lockMsg;
	}

	public SyleRex(JFrame frame, SyleRexMessage lockMsg) {
		this.frame = frame;
		this.lockMessage = lockMsg;
	}

	public SyleRex(JDialog dialog){
		this.dialog = dialog;
	}

	public SyleRex(JFrame frame, JDialog dialog){
		this.frame = frame;
		this.dialog = dialog;
	}

	public SyleRex(int port) {
		this.port = port;
	}

	public SyleRex(JFrame frame, SyleRexMessage lockMsg, int port) {
		this.frame = frame;
		this.lockMessage = lockMsg;
		this.port = port;
	}
	
	public SyleRex(JFrame frame, JDialog dialog, int port){
		this.frame = frame;
		this.dialog = dialog;
		this.port = port;
	}

	public void test() {
		try {
			// A backlog of 50, bound to localhost, so only processes on this machine can connect.
			ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
			SyleRexThread syleRexThread = new SyleRexThread(server, frame, id);
			// Daemon, so the listener does not keep the JVM alive after the program's other
			// threads end.
			syleRexThread.setDaemon(true);
			syleRexThread.start();
		} catch (IOException e) {

			// Port already taken: another instance is running, so contact it
			try {
				Socket socket = new Socket("localhost", port);
				boolean letReciveId = reciveID(socket);
				if(lockMessage != null || dialog != null){
					showMessage();
				}
				// Restore is sent only when the object read was a SyleRexID, on the same socket
				// the ID came through.
				if (letReciveId)
					sendRestore(socket);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch(EOFException e2){
				getErrorMsg().print();
			} catch(SocketException e3){
				getErrorMsg().print();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}

			// Every path into this catch ends the process, whether or not the other copy answered.
			System.exit(1);

		}
	}

	public void sendRestore(Socket socket) throws IOException{
		ObjectOutputStream outStream = new ObjectOutputStream(socket.getOutputStream());
		outStream.writeObject(SyleRexThread.RESTORE);
	}

	/**
	 * resolveClass rejects any class descriptor whose name is not SyleRexID's, so an unexpected
	 * type fails with InvalidClassException instead of being loaded.
	 */
	private boolean reciveID(Socket socket) throws IOException, ClassNotFoundException, EOFException, SocketException {
		ObjectInputStream is = new ObjectInputStream(socket.getInputStream()) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!desc.getName().equals(SyleRexID.class.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected type in ID stream");
				return super.resolveClass(desc);
			}
		};
		Object o = is.readObject();
		if (o.getClass() == SyleRexID.class)
			return true;
		return false;
	}

	/**
	 * The dialog is shown in preference to the lock message when both are set.
	 */
	public void showMessage() {
		if(dialog != null){
			dialog.setVisible(true);
		} else if (lockMessage != null) {
			lockMessage.print();
		}
	}

	public JDialog getDialog() {
		return dialog;
	}

	public void setDialog(JDialog dialog) {
		this.dialog = dialog;
	}

	public JFrame getFrame() {
		return frame;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	public SyleRexMessage getLockMessage() {
		return lockMessage;
	}

	public void setLockMessage(SyleRexMessage lockMsg) {
		this.lockMessage = lockMsg;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setId(SyleRexID id){
		this.id = id;
	}

	/**
	 * Without a stored message, each call builds a new one naming the current port, e.g. "leave
	 * the port 5625 open." with the default.
	 */
	public SyleRexMessage getErrorMsg() {
		if (errorMsg == null)
			return new SyleRexMessage(frame, "Error, the port of program is in use,\n"
					+ "leave the port " + port + " open.", "Error message", JOptionPane.ERROR_MESSAGE);
		return errorMsg;
	}

	public void setErrorMsg(SyleRexMessage errorMsg) {
		this.errorMsg = errorMsg;
	}

}
