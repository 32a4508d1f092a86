package com.brivelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test helper for both parts' tests: writes and reads files, finds a window's parts and answers
 * the file chooser a picker opens.
 */
public class Gui {

	public static File write(File file, String... lines) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	public static JButton button(Container container, String text) {
		for (JButton b : all(container, JButton.class)) {
			if (b.getText().startsWith(text)) return b;
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Presses the picker's "Select File" button, chooses the file in the dialog that opens and
	 * returns the folder the dialog opened in.
	 */
	public static File choose(Container picker, File file) throws Exception {
		SwingUtilities.invokeLater(() -> button(picker, "Select File").doClick());
		JFileChooser chooser = null;
		for (int i = 0; chooser == null && i < 200; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				List<JFileChooser> found = all(w, JFileChooser.class);
				if (w instanceof JDialog && w.isShowing() && !found.isEmpty()) chooser = found.get(0);
			}
		}
		File opened = chooser.getCurrentDirectory();
		JFileChooser open = chooser;
		SwingUtilities.invokeAndWait(() -> {
			open.setSelectedFile(file);
			open.approveSelection();
		});
		for (int i = 0; open.isShowing() && i < 200; i++) Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { });
		return opened;
	}

	/** An action that may throw, as the dictionary loads do. */
	public interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what it printed to stdout. */
	public static String stdout(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** Writes a notation, a velocity and an algorithm file, each holding lines out of form or range. */
	public static File[] badDictionaries(File dir) throws IOException {
		return new File[] {
			write(new File(dir, "n.txt"), "Notation=KeyNumber", "C4=60", "e4=200", "g4", "a4=1=2", "b4=x", "c4=61"),
			write(new File(dir, "v.txt"), "Label:VelocityOrder", "p:0", "f:300", "mf=1"),
			write(new File(dir, "a.txt"), "Index=MaxVelocity", "0=9", "<algorithm>", "0=500", "500=40", "0=40", "1=127")};
	}

	/** Checks that loading the badDictionaries files reported each bad line, with no stack trace. */
	public static void assertRejected(String out) {
		for (String line : new String[] {"e4=200", "g4", "a4=1=2", "b4=x", "c4=61"}) {
			assertTrue(line, out.contains("Invalid dictionary setting for line: " + line));
		}
		assertTrue(out.contains("Invalid velocity dictionary setting for line: f:300"));
		assertTrue(out.contains("Invalid velocity algorithm setting for line: 0=500"));
		assertTrue(out.contains("Invalid velocity algorithm setting for line: 500=40"));
		assertFalse(out.contains("java.lang.Exception"));
	}

	/** True when a log file in ./logs holds the text. */
	public static boolean logged(String text) throws IOException {
		for (File log : new File("logs").listFiles()) {
			if (read(log).contains(text)) return true;
		}
		return false;
	}

	public static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
