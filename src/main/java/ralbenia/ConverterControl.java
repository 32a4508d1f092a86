/*
 * The main window of a converter that turns a folder of samples into an SFZ instrument file. The
 * constructor lays out the window, opens a timestamped log file and creates the Dictionary,
 * Results and Writer handlers. Five ChooseFile panels push their selections back through the set*
 * methods. Pressing Execute runs executeFile, which checks the chosen files, parses the attack,
 * release and normalization fields, and works out the input path relative to the output. execute
 * then calls the handlers in a fixed order: reset the writer, load the dictionaries, generate
 * results from the input folder, and write them to the output. print and log send each message to
 * stdout, to the log file when one is open, and optionally to the status label in red or black.
 */
package ralbenia;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class ConverterControl extends JFrame implements Runnable {
	
	private static final long serialVersionUID = 1L;
	static ConverterControl instance = null;
	 
    String version = "v0.6.1";
    
    /**
     * One panel per FileMode value; each writes its choice back through the matching setter.
     */
    ChooseFile filechooserdict;
    ChooseFile filechooserdictv;
    ChooseFile filechooserdictv2;
    ChooseFile filechooserinput;
    ChooseFile filechooseroutput;
    JLabel statuslabel;
    
    JButton roundbutton;
    JButton randbutton;
    JButton stretchbutton;
    /**
     * Starts true to match the initial "Key Stretch is: ON" label; stretchmode() flips it.
     */
    boolean stretchmode = true;
    
    /**
     * Also used to place widgets: the Execute button sits at x = 400/2 - 50 = 150 and y = 695 -
     * 105 = 590.
     */
    public static int programWidth = 400;
    public static int programHeight = 695;
    
    public Dictionary dictionaryhandler;
    
    public Results resulthandler;
    
    public Writer writehandler;

    File dictionary;
    File velocitydictionary;
    File velocityalgorithmdictionary;
    File input;
    /**
     * A relative default, so it resolves against the working directory; initUI shows its absolute
     * path in the output field.
     */
    File output = new File("instrument.sfz");
    /**
     * Set for the whole length of execute so that a second call made meanwhile returns false at
     * once.
     */
    boolean executing = false;
    
    boolean roundmode = true;
    
    JTextField attackfield, releasefield, normalizationfield;
    /**
     * Attack and release match the initial field texts. Normalization starts at 12 like its field,
     * but readFields falls back to 0, not 12, when that field is blank or invalid.
     */
    double attack = 0.001d;
    double release = 0.15d;
    double normalization = 12d;
    
    
    OutputStream outputstream;
    PrintWriter writer;
    
    /**
     * Filled by setDefaultPath with the input folder relative to the output file, in backslash
     * form.
     */
    String pathrelative = "";
    
    /**
     * All three flags are cleared at the start of each generateResults.
     */
    boolean velocityused = false;
    boolean velocityfound = false;
    boolean novelocityfound = false;
    
    /**
     * Reset to 0 at the start of each execute and reported by executeFile after a successful run.
     */
    int samplesexecuted = 0;
    	
    /**
     * initUI runs first so the log writer and the status label exist before anything is printed;
     * the handlers that execute needs are created after the window is shown.
     */
    public ConverterControl() {    
        initUI();
        setVisible(true);
        initProcessors();
    }
    
    /**
     * Fixed text lines that printCenturion echoes to stdout.
     */
    String[] centurion = new String[]{
            "VersiLok CENTURION ver. 3.06a",
            "Copyright Example Sound Works LLC 2016", 
            "Date: 4/20/1969 21:12", 
            "Starting up...", 
            "", 
            "Device ID: 06aDm5B2xO", 
            "Product: VSVI-CONCERTORCHESTRA2-a", 
            "Generated: 21-5-16 07:52:31", 
            "Key: SGOS_devA-temp-0529x",
            "",
            "Establishing connection...",
            "Confluxing the capacitors...",
            "Revving up hyperspace DRM engine...",
            "Securing product...",
            "Access granted!",
            "",
            "Checking code...",
            "Checking rubbers...",
            "Active!",
            "",
            "Product Active and Protected."
    };
    
    /**
     * Pauses 100 ms after each line and blocks the calling thread for the whole loop. An interrupt
     * only prints a stack trace, and printing goes on.
     */
    public void printCenturion() {
        for (int i = 0; i < centurion.length; i++) {
            System.out.println(centurion[i]);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static ConverterControl getControl() {
        return instance;
    }
    
    /**
     * Setters store the file as given; executeFile checks existence later for the two dictionaries
     * only.
     */
    public void setDictionary(File file) {
        dictionary = file;
    }
    
    public void setVelocityDictionary(File file) {
        velocitydictionary = file;
    }
    
    public void setVelocityAlgorithmDictionary(File file) {
        velocityalgorithmdictionary = file;
    }
    
    public void setInput(File file) {
        input = file;
    }
    
    public void setOutput(File file) {
        output = file;
    }
    
    /**
     * One instance of each handler is reused for every run; Writer receives this window.
     */
    private void initProcessors() {
    	dictionaryhandler = new Dictionary();
    	resulthandler = new Results();
    	writehandler = new Writer(this);
    }
    
    /**
     * The file name uses the pattern yyyy.MM.dd HH.mm.ss, with dots instead of slashes and colons,
     * so it is valid as a file name. If the first open fails, for example because ./logs is
     * missing, the code creates the folder and the file and tries once more; a second failure
     * leaves writer null.
     */
    public void loadlog() {
    	DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
    	Date date = new Date();
    	String filename = dateFormat.format(date);
        try {
            outputstream = new FileOutputStream("./logs/" + filename + ".txt");
            writer = new PrintWriter(new OutputStreamWriter(outputstream, "UTF-8"));
        } catch (Exception e1) {
            // mkdir returns false instead of throwing when the folder already exists, so only
            // createNewFile can reach the inner catch, which tries mkdir and createNewFile once
            // more.
            try {
                new File(".", "logs").mkdir();
                new File("./logs",filename+".txt" ).createNewFile();
            } catch (IOException e2) {
            	new File("./logs").mkdir();
            	try {
                    new File("./logs",filename+".txt").createNewFile();
				} catch (IOException e3) {
					e3.printStackTrace();
				}
            }
            try {
                outputstream = new FileOutputStream("./logs/" + filename + ".txt");
                writer = new PrintWriter(new OutputStreamWriter(outputstream, "UTF-8"));
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }
    
    private void initUI() {
        loadlog();
    	setTitle("Folder To SFZ Converter");
    	setSize(programWidth, programHeight);
    	setResizable(false);
    	// setLocationRelativeTo(null) on the next line replaces this position by centring the
    	// window on the screen.
    	setLocation(0 + (-programWidth/2), 1 + (-programHeight/2) );
        setLocationRelativeTo(null);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        
        Container pane = getContentPane();
        GroupLayout gl = new GroupLayout(pane);
        pane.setLayout(gl);
        gl.setAutoCreateContainerGaps(true);
        
        // Vertical anchors: 130 for the robin buttons, 60 for the parameter row and 190 for the
        // chooser block. For example, the notation chooser sits at y = 30 + 190 = 220 and the
        // output chooser at y = 240 + 190 + 70 = 500.
        final int titleoffset = 130;
        final int titleoffset0 = 60;
        final int titleoffset2 = titleoffset+60;
        
        JLabel label1 = new JLabel("Folder To SFZ Converter " + version, SwingConstants.CENTER);
        label1.setLocation(0, 0);
        label1.setSize(programWidth, 25);
        add(label1);
        
        JLabel label2 = new JLabel("by Example Sound Works", SwingConstants.CENTER);
        label2.setLocation(0, 15);
        label2.setSize(programWidth, 25);
        add(label2);
        
    	// A column hint only; each field is then sized to 100 pixels with setSize.
    	int fieldcolumns = 12;
 
        JLabel attlabel = new JLabel("Ampeg Attack:");
        attlabel.setLocation(32, titleoffset0-15);
        attlabel.setSize(100, 25);
        add(attlabel);
        
        JLabel attlabel2 = new JLabel("(seconds)");
        attlabel2.setLocation(44, titleoffset0);
        attlabel2.setSize(100, 25);
        add(attlabel2);
        
        attackfield = new JTextField("0.001",fieldcolumns);
        attackfield.setLocation(0+23, titleoffset0+25);
        attackfield.setSize(100, 25);
        add(attackfield);
        
        JLabel rellabel = new JLabel("Ampeg Release:");
        rellabel.setLocation(121+32, titleoffset0-15);
        rellabel.setSize(100, 25);
        add(rellabel);
        
        JLabel rellabel2 = new JLabel("(seconds)");
        rellabel2.setLocation(121+32+17, titleoffset0);
        rellabel2.setSize(100, 25);
        add(rellabel2);
        
        releasefield = new JTextField("0.15",fieldcolumns);
        releasefield.setLocation(0+148, titleoffset0+25);
        releasefield.setSize(100, 25);
        add(releasefield);
        
        JLabel nlabel = new JLabel("Volume Norm:");
        nlabel.setLocation(283, titleoffset0-15);
        nlabel.setSize(100, 25);
        add(nlabel);
        
        JLabel nlabel2 = new JLabel("(decibels)");
        nlabel2.setLocation(296, titleoffset0);
        nlabel2.setSize(100, 25);
        add(nlabel2);
        
        normalizationfield = new JTextField("12",fieldcolumns);
        normalizationfield.setLocation(273, titleoffset0+25);
        normalizationfield.setSize(100, 25);
        add(normalizationfield);
        
        // Placed at y = 545, between the output chooser and the Execute button; print writes its
        // messages here.
        statuslabel = new JLabel("", SwingConstants.CENTER);
        statuslabel.setLocation(0, 220+325);
        statuslabel.setSize(programWidth, 25);
        add(statuslabel);
        
        // Created here but added after the choosers, together with the mode buttons.
        JButton btn = new JButton("Execute");
        btn.addActionListener(new ExecuteListener());
        btn.setSize(100, 50);
        btn.setLocation(0+(programWidth/2)-(100/2), programHeight-105);
        
        roundbutton = new JButton("Using Round Robin");
        roundbutton.addActionListener(new RoundListener());
        roundbutton.setSize(150, 25);
        roundbutton.setLocation((programWidth/2)-175, titleoffset);
        // Grey marks the active choice, and roundmode starts true, so Round Robin starts grey.
        roundbutton.setForeground(Color.GRAY);
        
        randbutton = new JButton("Use Rand Robin");
        randbutton.addActionListener(new RandListener());
        randbutton.setSize(150, 25);
        randbutton.setLocation((programWidth/2)+25, titleoffset);
        
        stretchbutton = new JButton("Key Stretch is: ON");
        stretchbutton.addActionListener(new StretchListener());
        stretchbutton.setSize(150, 25);
        stretchbutton.setLocation(0+(programWidth/2)-(150/2), titleoffset+35);
        
        
        
        JLabel dictlabel = new JLabel("Notation Dictionary File:", SwingConstants.CENTER);
        dictlabel.setLocation(0, 6+titleoffset2);
        dictlabel.setSize(programWidth, 25);
        add(dictlabel);
        
        filechooserdict = new ChooseFile(ChooseFile.FileMode.Dictionary, this);
        filechooserdict.setLocation(0, 30+titleoffset2);
        filechooserdict.setSize(programWidth, 50);
        // Location and size are set before init because init places the text field at the panel's
        // own x and y.
        filechooserdict.init();
        add(filechooserdict);
        
        JLabel dictlabelv = new JLabel("Velocity Dictionary File:", SwingConstants.CENTER);
        dictlabelv.setLocation(0, 6+titleoffset2+70);
        dictlabelv.setSize(programWidth, 25);
        add(dictlabelv);
        
        filechooserdictv = new ChooseFile(ChooseFile.FileMode.VelocityDictionary, this);
        filechooserdictv.setLocation(0, 30+titleoffset2+70);
        filechooserdictv.setSize(programWidth, 50);
        filechooserdictv.init();
        add(filechooserdictv);
        
        JLabel dictlabelv2 = new JLabel("Velocity Algorithm File (optional):", SwingConstants.CENTER);
        dictlabelv2.setLocation(0, 76+titleoffset2+70);
        dictlabelv2.setSize(programWidth, 25);
        add(dictlabelv2);
        
        filechooserdictv2 = new ChooseFile(ChooseFile.FileMode.VelocityAlgorithmDictionary, this);
        filechooserdictv2.setLocation(0, 100+titleoffset2+70);
        filechooserdictv2.setSize(programWidth, 50);
        filechooserdictv2.init();
        add(filechooserdictv2);
        
        JLabel dictlabel2 = new JLabel("Input Folder:", SwingConstants.CENTER);
        dictlabel2.setLocation(0, 146+titleoffset2+70);
        dictlabel2.setSize(programWidth, 25);
        add(dictlabel2);
        
        filechooserinput = new ChooseFile(ChooseFile.FileMode.Input, this);
        filechooserinput.setLocation(0, 170+titleoffset2+70);
        filechooserinput.setSize(programWidth, 50);
        filechooserinput.init();
        add(filechooserinput);
        
        JLabel dictlabel3 = new JLabel("Output File:", SwingConstants.CENTER);
        dictlabel3.setLocation(0, 216+titleoffset2+70);
        dictlabel3.setSize(programWidth, 25);
        add(dictlabel3);
        
        filechooseroutput = new ChooseFile(ChooseFile.FileMode.Output, this);
        filechooseroutput.setLocation(0, 240+titleoffset2+70);
        filechooseroutput.setSize(programWidth, 50);
        filechooseroutput.init();
        // Replaces the output prompt with the default path, because setDefaults does nothing for
        // Output while defaultoutput is empty.
        filechooseroutput.field1.setText(output.getAbsolutePath());
        add(filechooseroutput);
        
        
        add(btn);
        add(roundbutton);
        add(randbutton);
        add(stretchbutton);
    }
    
    /**
     * The checks run in order and stop at the first problem, which is shown in red. The velocity
     * algorithm file is optional and may still be null when constructDictionary passes it on. The
     * input and output are checked only for null here; ChooseFile has already required the input
     * folder to exist.
     */
    public void executeFile() {
        if (dictionary == null) {
            print("Please set a notation dictionary.", true);
            return;
        }
        if (!dictionary.exists()) {
            print("Dictionary file doesn't exist. Please set a notation dictionary.", true);
            return;
        }
        if (velocitydictionary == null) {
            print("Please set a velocity dictionary.", true);
            return;
        }
        if (!velocitydictionary.exists()) {
            print("Velocity dictionary file doesn't exist. Please set a velocity dictionary.", true);
            return;
        }
        if (input == null) {
            print("Please set an input folder.", true);
            return;
        }
        if (output == null) {
            print("Please set an output file.", true);
            return;
        }
        
        if (!readFields()) {
        	print("Problem reading global parameter fields.", true);
        	return;
        }
        
        // setDefaultPath prints its own error message before it returns false.
        if (!setDefaultPath()) return;
        
        print("Executing SFZ creation!", false);
        // No message is printed here on failure; execute and its steps report their own errors.
        if (execute()) print("Executed " + samplesexecuted + " samples!", false);
    }
    
    /**
     * Stores the input folder relative to the output file, with a backslash appended and the leading
     * "..\" that the file adds removed. Example: output C:\s\out.sfz and input C:\s\wav relativise
     * to ..\wav, which becomes "..\wav\" and then "wav\". Dots inside folder names stay. Separators
     * are written as backslashes on every platform.
     */
    public boolean setDefaultPath() {
        Path pathAbsolute;
    	try {
    		pathAbsolute = Paths.get(input.getAbsolutePath());
    		Path pathBase = Paths.get(output.getAbsolutePath());
    	    Path pathRelative = pathBase.relativize(pathAbsolute);
    	    // Written to the log only; the status label keeps "Executing"-stage text from other
    	    // calls.
    	    print("" + pathRelative, false, false);
    	    getControl().pathrelative = (pathRelative+"\\").replace(File.separator, "\\");
    	    // If the input folder is the output's own folder, as with output C:\s\out.sfz and
    	    // input C:\s, the relative path ".." becomes "..\" and then the empty string.
    	    pathrelative = pathrelative.substring(3); //REMOVE THE FILE'S ".." STEP
    	    return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		print("Severe error in default filepath selection!", true, true);
    		return false;
    	}

    }

    /**
     * A shorthand that always updates the status label as well as the log.
     */
    public void print(String message, boolean error) {
    	print(message,error,true);
    }
    
    public void print(String message, boolean error, boolean labelprint) {
        // A null message is dropped: the label and the log stay unchanged.
        if (message == null) return;
        
        if (labelprint) {
            statuslabel.setText(message);
            if (error) {
                statuslabel.setForeground(Color.red);
            } else {
                statuslabel.setForeground(Color.black);
            }             
        }
        
        log(message);
    }
    
    public void log(String newstuff) {
    	// Unlike the log file name, each line's timestamp uses slashes and colons; a new formatter
    	// is built on every call.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	Date date = new Date();
        System.out.println( "[" + dateFormat.format(date) + "] " + newstuff);
        // Without a log file, when ./logs cannot be written, messages only reach stdout.
        if (writer == null) return;
        writer.println("[" + dateFormat.format(date) + "] " + newstuff);
        writer.flush();
	}

	/**
	 * Swing calls these listeners on the event dispatch thread, so a run started from the Execute
	 * button blocks the window until execute returns.
	 */
	class ExecuteListener implements ActionListener {
        
        public ExecuteListener() {
            
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            executeFile();
        }
    }
	
	 class RoundListener implements ActionListener {
	        
	        public RoundListener() {
	            
	        }
	        
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            roundmode();
	        }
	    }
	 
	 class RandListener implements ActionListener {
	        
	        public RandListener() {
	            
	        }
	        
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            randmode();
	        }
	    }
	 
	 class StretchListener implements ActionListener {
	        
	        public StretchListener() {
	            
	        }
	        
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            stretchmode();
	        }
	    }

	@Override
	public void run() {

	}
	
	/**
	 * Read accessor for the round or rand choice; roundmode() without capitals sets it instead.
	 */
	public boolean roundMode() {
		return roundmode;
	}
	
	
	/**
	 * Round and rand are mutually exclusive, and calling either one again leaves the state
	 * unchanged.
	 */
	void roundmode() {
		roundmode = true;
		roundbutton.setText("Using Round Robin");
		randbutton.setText("Use Rand Robin");
		roundbutton.setForeground(Color.GRAY);
		randbutton.setForeground(Color.BLACK);
	}
	
	void randmode() {
		roundmode = false;
		roundbutton.setText("Use Round Robin");
		randbutton.setText("Using Rand Robin");
		roundbutton.setForeground(Color.BLACK);
		randbutton.setForeground(Color.GRAY);
	}
	
	/**
	 * The label is chosen from the old value before the flip, so it names the new state: true
	 * leads to "OFF" and then false.
	 */
	void stretchmode() {
		if (stretchmode) {
			stretchbutton.setText("Key stretch is: OFF");
			stretchbutton.setForeground(Color.GRAY);
		} else {
			stretchbutton.setText("Key stretch is: ON");
			stretchbutton.setForeground(Color.BLACK);
		}
		stretchmode = !stretchmode;
	}
	
	/**
	 * The executing flag rejects a call made while one is already running. An exception thrown
	 * after the guard is shown in red, and the method returns false.
	 */
	public boolean execute() {
		if (executing) return false;
		executing = true;
		// The count is cleared before the guarded steps, so a failed run reports from zero.
		samplesexecuted = 0;
		try {
			// The writer is reset before the dictionaries and results are rebuilt, so nothing from
			// an earlier run carries over.
			writehandler.reset();
			constructDictionary();
			// A false result from generate clears the flag and returns false with no message
			// printed here.
			if (!generateResults()) {
				executing = false;
				return false;
			}
			writeResults();
		} catch (Exception e) {
			e.printStackTrace();
			print("Severe error in SFZ creation! " + e.getMessage(), true);
			executing = false;
			return false;
		}
		executing = false;
		return true;
	}

	/**
	 * Each field is handled on its own: blank text is replaced by the default and written back to
	 * the field, then parsed. For example, "abc" in the release field throws
	 * NumberFormatException, so release becomes 0.15 and the field shows "0.15". Blank or invalid
	 * normalization becomes 0. Every path returns true.
	 */
	public boolean readFields() {
		try {
			if (attackfield.getText() == null || attackfield.getText().equalsIgnoreCase("")) {
				attack = 0.001d;
				attackfield.setText(""+attack);
			}
			// parseDouble ignores surrounding spaces and accepts forms such as "1e-3", so the
			// field may keep text that differs from the stored value's string.
			attack = Double.parseDouble(attackfield.getText());		
		} catch (NumberFormatException e) {
			attack = 0.001d;
			attackfield.setText(""+attack);
		}
		
		try {	
			if (releasefield.getText() == null || releasefield.getText().equalsIgnoreCase("")) {
				release = 0.15d;
				releasefield.setText(""+release);
			}
			release = Double.parseDouble(releasefield.getText());
		} catch (NumberFormatException e) {
			release = 0.15d;
			releasefield.setText(""+release);
		}
		
		try {	
			if (normalizationfield.getText() == null || normalizationfield.getText().equalsIgnoreCase("")) {
				normalization = 0d;
				normalizationfield.setText("0");
			}
			normalization = Double.parseDouble(normalizationfield.getText());		
		} catch (NumberFormatException e) {
			normalization = 0d;
			normalizationfield.setText("0");
		}
		
		
		return true;
	}
	
	/**
	 * These return the raw field text, not the parsed doubles; after readFields, invalid text has
	 * already been replaced by the default.
	 */
	public String getAttack() {	
		return attackfield.getText();
	}
	
	public String getRelease() {
		return releasefield.getText();
	}
	
	public String getNormalization() {
		return normalizationfield.getText();
	}
	
	/**
	 * Returns the value from the last readFields call, not the field's current text.
	 */
	public double getDoubleNormalization() {
		return normalization;
	}
	
	/**
	 * Order matters: notation dictionary, then velocities, then the optional algorithm file, which
	 * may be null. A FileNotFoundException goes up to the catch in execute.
	 */
	public void constructDictionary() throws FileNotFoundException {
		dictionaryhandler.construct(dictionary);
		dictionaryhandler.constructVelocities(velocitydictionary);
		dictionaryhandler.constructVelocityAlgorithm(velocityalgorithmdictionary);
	}
	
	/**
	 * The velocity flags are cleared before each generation; the result comes straight from
	 * resulthandler.generate on the input folder.
	 */
	public boolean generateResults() {
		velocityused = false;
		velocityfound = false;
		novelocityfound = false;
		return resulthandler.generate(input);
	}
	
	public void writeResults() throws IOException {
		// An IOException from the writer is caught in execute and shown in red.
		writehandler.writeTo(resulthandler, output);
	}
	

}
