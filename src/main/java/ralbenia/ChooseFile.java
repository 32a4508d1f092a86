/*
 * Shows a read-only text field beside a "Select File" button and routes the chosen path to one
 * setting of the owning ConverterControl, picked by an integer mode from the nested FileMode
 * constants. init builds the field and button, then applies any non-empty default path through
 * select. Pressing the button opens a JFileChooser, limited to folders in Input mode and to files
 * otherwise, and passes the approved choice to select. select checks the file, shows its absolute
 * path in the field and calls the control setter that matches the mode, so the selections
 * themselves live in ConverterControl. init must run before select, since select writes into the
 * field that init creates.
 */
package ralbenia;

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
	 * Starts at -1, which matches no FileMode value, until the constructor stores the real mode.
	 */
	int mode = -1;
	JFileChooser chooser;
    String choosertitle;
    /**
     * True only in Input mode; actionPerformed reads it to limit the chooser to directories.
     */
    boolean folderbased;
    ConverterControl control;
    JTextField field1;
    /**
     * Every default starts empty, so setDefaults returns early in each mode and nothing is
     * preselected.
     */
    String defaultdictionary = "";
    String defaultvelocitydictionary = "";
    String defaultvelocityalgorithmdictionary = "";
    String defaultoutput = "";
    
	public ChooseFile(int fileMode, ConverterControl converterControl) {
		control = converterControl;
		mode = fileMode;
		folderbased = (mode == FileMode.Input);
	}
	
    /**
     * Plain int constants 0 to 4, compared with == in modeText, setDefaults and select.
     */
    public class FileMode {
        public static final int Dictionary = 0;
        public static final int Input = 1;
        public static final int Output = 2;
        public static final int VelocityDictionary = 3;
        public static final int VelocityAlgorithmDictionary = 4;
    }
    
    public void init() {
    	int fieldcolumns = 24;
        field1 = new JTextField(fieldcolumns);
        field1.setLocation(this.getX(), this.getY());
        field1.setSize(200, 25);
        field1.setEditable(false);
        // The prompt stays in the field until select replaces it with a chosen absolute path.
        field1.setText(modeText());
        add(field1);		 
    	go = new JButton ("Select File");
    	go.addActionListener (this);
    	add (go);
    	// Runs last because select writes into field1, which must already exist.
    	setDefaults();
    }
    
    public String modeText() {
        if (mode == FileMode.Dictionary) {
            return "Choose Notation Dictionary File...";
        } else if (mode == FileMode.VelocityDictionary) {
            return "Choose Velocity Dictionary File...";
        } else if (mode == FileMode.VelocityAlgorithmDictionary) {
            return "Choose Velocity Algorithm File (optional)...";
        } else if (mode == FileMode.Input) {
            return "Choose Input Folder...";
        } else if (mode == FileMode.Output) {
            return "Choose SFZ Output File...";
        } else return "Choose File";
    }
    
    /**
     * A default that has no dot anywhere gets ".sfz" appended and stored back, so "instrument"
     * becomes "instrument.sfz". A default such as "my.kit" contains a dot and is kept as written.
     * The result then goes through select, which applies the same existence check as a picked
     * file.
     */
    public void setDefaults() {
        if (mode == FileMode.Dictionary) {
            if (defaultdictionary.equalsIgnoreCase("")) return;
            if (!defaultdictionary.contains(".")) defaultdictionary = defaultdictionary.concat(".sfz");
            File file = new File(defaultdictionary);
            select(file);
        } else if (mode == FileMode.VelocityDictionary) {
            if (defaultvelocitydictionary.equalsIgnoreCase("")) return;
            if (!defaultvelocitydictionary.contains(".")) defaultvelocitydictionary = defaultvelocitydictionary.concat(".sfz");
            File file = new File(defaultvelocitydictionary);
            select(file);
        } else if (mode == FileMode.VelocityAlgorithmDictionary) {
            if (defaultvelocityalgorithmdictionary.equalsIgnoreCase("")) return;
            if (!defaultvelocityalgorithmdictionary.contains(".")) defaultvelocityalgorithmdictionary = defaultvelocityalgorithmdictionary.concat(".sfz");
            File file = new File(defaultvelocityalgorithmdictionary);
            select(file);
        } else if (mode == FileMode.Input) {
            // the input folder has no default
        } else if (mode == FileMode.Output) {
            if (defaultoutput.equalsIgnoreCase("")) return;
            if (!defaultoutput.contains(".")) defaultoutput = defaultoutput.concat(".sfz");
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
    
    /**
     * Any file outside Output mode must already exist; a missing one has its path and a notice
     * printed in red, and the method returns without touching the field or the control. An output
     * file may be new.
     */
    public void select(File selected) {
    	File file = selected;
        if (!file.exists() && mode != FileMode.Output) {
            control.print(file.getAbsolutePath(), true);
            control.print("Default/picked file not found for " + ( mode == FileMode.Dictionary ? "dictionary" : (mode == FileMode.Input ? "input" :  (mode == FileMode.Output ? "output" : "null") ) ) + ".", true);
            return;
        }
        
        // Checks getName, so a dot in a parent folder doesn't count: "/tmp/a.b/out" becomes
        // "/tmp/a.b/out.sfz". If getCanonicalPath throws, the stack trace is printed and the
        // original file is kept.
        if (mode == FileMode.Output && !file.getName().contains(".")) {
        	try {
				file = new File(file.getCanonicalPath() + ".sfz");
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        if (file == null || file.getAbsolutePath() == null) {
            control.print("Serious error with file selection", true);
            return;
        }
        
        field1.setText(file.getAbsolutePath());
        
        // Any other mode value still updates the field but stores nothing in the control.
        if (mode == FileMode.Dictionary) {
            	selectDictionary(file);
        } else if (mode == FileMode.Input) {
            	selectInput(file);
        } else if (mode == FileMode.Output) {
            	selectOutput(file);
        } else if (mode == FileMode.VelocityDictionary) {
            selectVelocityDictionary(file);
        } else if (mode == FileMode.VelocityAlgorithmDictionary) {
            selectVelocityAlgorithmDictionary(file);
        }
    }
    
    @Override
	public void actionPerformed(ActionEvent e) {
    	// Each press builds a new chooser that starts in the process's working directory.
    	chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File("."));
        chooser.setDialogTitle(choosertitle);
        if (folderbased) {
        	 chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
	         chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        }
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
          // select does the validation and storing, so picked files and defaults follow the same
          // rules.
          select (chooser.getSelectedFile());
          ConverterControl.getControl().print("File : "+chooser.getSelectedFile(),false,false);
        }
        else {
          // Cancelling only writes to stdout; the field and the stored selection keep their
          // previous values.
          System.out.println("No Selection ");
        }
	}
    
	@Override
	public Dimension getPreferredSize(){
        // A fixed 200x200 size; ConverterControl still sizes each panel to programWidth by 50 with
        // setSize.
        return new Dimension(200, 200);
      }
}
