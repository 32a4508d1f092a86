/*
 * A Swing panel pairs a read-only text field with a button, and one of the FileMode constants sets
 * whether it picks a notation dictionary, a velocity dictionary, a velocity algorithm file, an
 * input folder or an SFZ output file. init must run after construction: it builds the field and
 * the button, and through modeText it sets the folder a new chooser starts in. Each pick goes
 * through select, whether it comes from the dialog opened by actionPerformed or from a default
 * path; select checks the file, shows its path and hands it to the ConverterControl setter for the
 * mode.
 */
package com.brivelin;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ChooseFile extends JPanel implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	JButton go;
	/**
	 * Holds a FileMode constant and stays -1 until the constructor sets it; with any other value
	 * the field reads "Choose File" and select forwards nothing.
	 */
	int mode = -1;
	/**
	 * The chooser is kept between clicks only when ConverterControl.stickyfilepick is true, so a
	 * kept dialog is not rebuilt from defaultchoosefolder.
	 */
	JFileChooser chooser;
	String choosertitle;
	boolean folderbased;
	ConverterControl control;
	JTextField field1;
	
	/**
	 * These are the default paths tried by setDefaults; an empty string skips that default.
	 */
	String defaultdictionary = "";
	String defaultvelocitydictionary = "";
	String defaultvelocityalgorithmdictionary = "";
	String defaultoutput = "";
	/**
	 * This is the start folder for a new chooser. modeText overwrites it in the three dictionary
	 * modes, so for those modes setChooseFolder only holds if it is called after init.
	 */
	String defaultchoosefolder = ".";
	
	public class FileMode {
		public static final int Dictionary = 0;
		public static final int Input = 1;
		public static final int Output = 2;
		public static final int VelocityDictionary = 3;
		public static final int VelocityAlgorithmDictionary = 4;
	}
	
	public ChooseFile(int m, ConverterControl cc) {
		super();
		
		control = cc;
		mode = m;
		// Only the input mode picks folders; every other mode picks single files.
		if(m == FileMode.Input) {
			folderbased = true;
		}
		else folderbased = false;
	}
	
	public void setChooseFolder(String fold) {
		defaultchoosefolder = fold;
	}
	
	public void init() {
		int fieldcolumns = 24;
		field1 = new JTextField(fieldcolumns);
		field1.setLocation(this.getX(),this.getY());
		field1.setSize(200,25);
		field1.setEditable(false); 
		field1.setText(modeText());
		this.add(field1);
		
		go = new JButton("Select File");
		go.addActionListener(this);
		this.add(go);
		
		// This must run after field1 exists, because select writes the chosen path into it.
		setDefaults();
	}
	
	/**
	 * Returns the placeholder text. As a side effect, in the three dictionary modes it points the
	 * chooser's start folder at the matching subfolder of the working directory.
	 */
	public String modeText() {
		if (mode == FileMode.Dictionary) {
			defaultchoosefolder = "./NotationDictionaries";
			return "Choose Notation Dictionary File...";
		}
		else if (mode == FileMode.VelocityDictionary) {
			defaultchoosefolder = "./VelocityDictionaries";
			return "Choose Velocity Dictionary File...";
		}
		else if (mode == FileMode.VelocityAlgorithmDictionary) {
			defaultchoosefolder = "./VelocityAlgorithms";
			return "Choose Velocity Algorithm File (optional)...";
		}
		else if (mode == FileMode.Input) {
			return "Choose Input Folder...";
		}
		else if (mode == FileMode.Output) {
			return "Choose SFZ Output File...";
		}
		else return "Choose File";
	}
	
	/**
	 * The input mode has no default, so its branch does nothing.
	 */
	public void setDefaults() {
		if (mode == FileMode.Dictionary) {
			if (defaultdictionary.equalsIgnoreCase("")) return;
			File file = new File(defaultdictionary);
			select(file);
		}
		else if (mode == FileMode.VelocityDictionary) {
			if (defaultvelocitydictionary.equalsIgnoreCase("")) return;
			File file = new File(defaultvelocitydictionary);
			select(file);
		}
		else if (mode == FileMode.VelocityAlgorithmDictionary) {
			if (defaultvelocityalgorithmdictionary.equalsIgnoreCase("")) return;
			File file = new File(defaultvelocityalgorithmdictionary);
			select(file);
		}
		else if (mode == FileMode.Input) {
		}
		else if (mode == FileMode.Output) {
			if (defaultoutput.equalsIgnoreCase("")) return;
			File file = new File(defaultoutput);
			select(file);
		}
	}
	
	public void selectDictionary(File file) {
		control.setDictionary(file);
	}
	
	public void selectVelocityDictionary(File file) {
		control.setVelocityDictionary(file);
	}
	
	public void selectVelocityAlgorithmDictionary(File file) {
		control.setVelocityAlgorithmDictionary(file);
	}
	
	public void selectInput(File file) {
		control.setInput(file);
	}
	
	public void selectOutput(File file) {
		control.setOutput(file);
	}
	
	public void select(File filepar) {
		File file = filepar;

		// Every mode except output needs a file that already exists; an output file may be new.
		if (!filepar.exists() && mode != FileMode.Output) { 
			control.print(filepar.getAbsolutePath(),true);
			control.print("Default/picked file not found for " + ((mode == FileMode.Dictionary) ? "dictionary" : (mode == FileMode.Input) ? "input" : (mode == FileMode.Output) ? "output" : "null") + ".",true);
		}
		else {
			// An output name without a dot gets .sfz appended, so a pick of out/lib becomes
			// out/lib.sfz. If the canonical path cannot be read, the name stays as picked.
			if (mode == FileMode.Output && !filepar.getName().contains(".")) {
				try {
					file = new File(file.getCanonicalPath() + ".sfz");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (file == null || file.getAbsolutePath() == null) {
				control.print("Serious error with file selection",true);
			}
			else {
				// The field is updated before the control is told, so the display matches the last
				// accepted pick.
				field1.setText(file.getAbsolutePath());
				if(mode == FileMode.Dictionary) {
					selectDictionary(file);
				}
				else if (mode == FileMode.Input) {
					selectInput(file);
				}
				else if (mode == FileMode.Output) {
					selectOutput(file);
				}
				else if (mode == FileMode.VelocityDictionary) {
					selectVelocityDictionary(file);
				}
				else if (mode == FileMode.VelocityAlgorithmDictionary) {
					selectVelocityAlgorithmDictionary(file);
				}
			}
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		// A new chooser is built on the first click, or on every click when stickyfilepick is off.
		if(chooser == null || !ConverterControl.stickyfilepick) {
			chooser = new JFileChooser();
			chooser.setCurrentDirectory(new File(defaultchoosefolder));
			chooser.setDialogTitle(choosertitle);
			if(folderbased) chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			else {
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}
			chooser.setAcceptAllFileFilterUsed(false);
		}
		
		// Only an approved dialog changes the selection; a cancel only prints to standard output.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
			select(chooser.getSelectedFile());
			ConverterControl.getControl().print("File : " + chooser.getSelectedFile(), false,false);
		}
		else {
			System.out.println("No Selection.");
		}
	}
	
	public Dimension getPreferredSize(){
		return new Dimension(200, 200);
	}
}
