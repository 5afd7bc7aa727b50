/*
 * Tests the single-instance lock in this JVM and in child JVMs that run main on a free port,
 * checking their exit codes and output. command feeds one object to the listener's reciveCommand
 * over a local socket pair, and shownMessage catches message dialogs opened on another thread.
 */
package org.SyleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

public class SyleRexTest {

	// A program that locks the given port, started in a child JVM
	public static void main(String[] args) {
		// args[0] must be the port passed by child.
		new SyleRex(Integer.parseInt(args[0])).test();
	}

	@Test
	public void secondInstanceRestoresTheFirstAndExits() throws Exception {
		int port = freePort();
		Process alone = child(port).inheritIO().start();
		// The timed wait is false if the child still runs after 10 seconds; destroy ends it either
		// way.
		boolean ended = alone.waitFor(10, TimeUnit.SECONDS);
		alone.destroy();
		assertTrue("the lock kept the program running after its main ended", ended);

		JFrame frame = new JFrame();
		frame.setExtendedState(JFrame.ICONIFIED);
		SyleRex lock = new SyleRex(frame);
		lock.setPort(port);
		lock.test();

		Process second = child(port).inheritIO().start();
		assertEquals(1, second.waitFor());
		// Restoring happens asynchronously, so poll up to 50 times 100 ms, about 5 seconds, for
		// the frame to leave ICONIFIED.
		for (int i = 0; i < 50 && frame.getExtendedState() != JFrame.NORMAL; i++)
			Thread.sleep(100);
		assertEquals(JFrame.NORMAL, frame.getExtendedState());
	}

	@Test
	public void secondInstanceRefusesAnotherObjectUnread() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
			// Error output is merged into standard output so the scanner below can find the
			// exception name.
			Process second = child(server.getLocalPort()).redirectErrorStream(true).start();
			try (Socket socket = server.accept()) {
				// A Date instead of the restore key must make the child exit with 1.
				new ObjectOutputStream(socket.getOutputStream()).writeObject(new Date());
				assertEquals(1, second.waitFor());
			}
			// A horizon of 0 lets the search read to the end of the output.
			assertNotNull(new Scanner(second.getInputStream()).findWithinHorizon("InvalidClassException", 0));
		}
	}

	@Test
	public void listenerTakesOnlyTheRestoreKey() throws Exception {
		assertTrue(command(SyleRexThread.RESTORE));
		assertFalse(command("another command"));
		try {
			command(new SyleRexID());
			fail("another object was read");
		} catch (InvalidClassException e) {
		}
	}

	@Test
	public void showMessageShowsTheLockMessageOrTheDialog() throws Exception {
		SyleRex lock = new SyleRex(new SyleRexMessage());
		assertEquals("The program is already running.", shownMessage(lock::showMessage));

		JDialog dialog = new JDialog();
		lock.setDialog(dialog);
		// With a dialog set, no message pane opens, so shownMessage gives null after its 3
		// seconds.
		assertNull(shownMessage(lock::showMessage));
		assertTrue(dialog.isVisible());
		dialog.dispose();
	}

	@Test
	public void errorMessageNamesThePortInUse() throws Exception {
		SyleRex lock = new SyleRex(7000);
		assertEquals("Error, the port of program is in use,\nleave the port 7000 open.", shownMessage(lock.getErrorMsg()::print));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static ProcessBuilder child(int port) {
		// Uses the running JVM's own java binary and class path, so main starts with the same
		// classes.
		return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), SyleRexTest.class.getName(), String.valueOf(port));
	}

	private static boolean command(Object o) throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort());
				Socket socket = server.accept()) {
			new ObjectOutputStream(client.getOutputStream()).writeObject(o);
			// The object is written by client and read from the accepted end; the listener gets
			// the server and two nulls.
			return new SyleRexThread(server, null, null).reciveCommand(socket);
		}
	}

	// Runs show on another thread and returns the text of the message dialog it opens, then closes it
	private static Object shownMessage(Runnable show) throws Exception {
		// Polls 30 times every 100 ms, so about 3 seconds; disposing the dialog lets show return.
		new Thread(show).start();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0) {
					w.dispose();
					return ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
				}
		}
		return null;
	}
}
