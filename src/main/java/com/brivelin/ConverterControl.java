package com.brivelin;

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

//Main application control! All events within the application route through this class.

public class ConverterControl extends JFrame implements Runnable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not assigned in this class; getControl returns null until it is set.
	 */
	static ConverterControl instance; //Singleton
	
	
	public static boolean stickyfilepick = true;
	/**
	 * Static and true by default, so execute takes the directory loop unless this is switched off.
	 */
	public static boolean directorydigging = true;
	
	String version = "v1.0.0";
	
	
	//ChooseFile things!
	ChooseFile filechooserdict;
	ChooseFile filechooserdictv;
	ChooseFile filechooserdictv2;
	ChooseFile filechooserinput;
	ChooseFile filechooseroutput;
	
	JLabel statuslabel; //Main status label.
	
	JButton roundbutton; //Round robin button...
	JButton randbutton; //Rand robin button...
	JButton parentbutton; //Parent button!
	JButton stretchbutton; //Stretch button...
	JButton condensebutton; //Condense mode button...
	
	
	boolean stretchmode = true; //Stretch mode...maps keys.
	
	//All processors.
	public Dictionary dictionaryhandler;
	public Results resulthandler;
	public Writer writehandler;
	
	
	//Handler settings...
	File dictionary; //Main dictionary file.
	File velocitydictionary; //Velocity dictionary file.
	File velocityalgorithmdictionary; //Optional velocity algorithm file.
	File input;
	/**
	 * A relative path, so it resolves against the working directory. The output chooser shows its
	 * absolute form.
	 */
	File output = new File("Instrument.sfz");
	
	boolean executing = false; //If the program is executing currently
	
	boolean roundmode = true; //If the program is "using round robin"
	boolean parentmastermode = false; //If the program is using the "master" parent variable in SFZ...
	
	//Fields
	JTextField attackfield; //Attack field
	JTextField releasefield; //Release field
	JTextField normalizationfield; //Normalize (decibel) field
	JTextField parentvolumefield; //Parent volume field
	JTextField parenttunefield; //Parent tune (in cents) field
	JTextField ampveltrackfield; //Amp veltrack (percent) field
	JTextField pitchkeytrackfield; //Pitch keytrack (in cent) field
	JTextField offsetfield; //Offset length (in samples) field
	
	//SFZ settings.
	double attack = 0.001; //Current sfz envelope attack time (in seconds)
	double release = 0.35; //Current sfz envelope release time (in seconds)
	double normalization = 12.0; //Double normalization factor (in decibels)
	
	//Saving...
	OutputStream outputstream; //Saving output...
	PrintWriter writer; //Log writer
	

	String pathrelative = "";
	
	//Velocity
	boolean velocityused = false; //If velocity was used.
	boolean velocityfound = false; //If velocity was actually found anywhere.
	boolean novelocityfound = false; //If no velocity was found on the last sample
	
	public static int samplesexecuted = 0;
	
	public double parentvolume = 0; //Parent volume
	public int pitchkeytrack = 100; //Pitch keytrack
	public int ampveltrack = 100; //Amp veltrack
	public int parenttune = 0; //Parent tune
	public long offset = 0; //Offset!
	
	public static boolean condensedmode = true; //Condensed mode!
	

	
	String[] centurion = new String[] {
		"VersiLok CENTURION ver. 3.06a",
		"Copyright Sample Works LLC 2016",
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
	
	public DirectorySearcher directorysearcher; //Directory searcher
	
	JLabel pvlabel = new JLabel("Global Volume:");
	JLabel ptlabel = new JLabel("Global Tune:");


	public static int programWidth = 450;
	public static int programHeight = 760;
	
	public static int leftoffsetfields = 20;
	public static int leftoffsetfilechoosers = 17;
	
	/**
	 * Each row of fields sits 65 pixels below the previous one: 55, 120 and 185. The buttons start
	 * at 250, the file choosers at 320 and the status label at 620.
	 */
	int firstfieldsoffset = 55;
	int secondfieldsoffset = firstfieldsoffset+65;
	int thirdfieldsoffset = secondfieldsoffset+65;
	
	int buttonoffset = thirdfieldsoffset+65;
	
	int filesearchoffset = buttonoffset+70;
	
	int statuslocation = filesearchoffset+300;
	
	int fieldcolumngap = 125;
	
	/**
	 * Processors are created after the window is shown, so dictionaryhandler, resulthandler and
	 * writehandler stay null until the constructor returns.
	 */
	public ConverterControl() { //Construct!
		
		initUI(); //Initialize UI
		
		directorysearcher = new DirectorySearcher();

		
	    setVisible(true); //Make program visible
	    
	    initProcessors(); //Initialize all processors. Controllers should be only initialized ONCE.

	}
	
	/**
	 * Prints each line to standard output with a 100 ms pause, so the 21 lines hold the calling
	 * thread for about 2.1 seconds.
	 */
	public void printCenturion() {
		
		for(int i = 0; i < centurion.length; i++ ) {
			
			System.out.println(centurion[i]);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		
	}
	
	public static ConverterControl getControl() { //Returns instance of this class! (Singleton-ey,  :) )
		return instance;
	}
	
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
	
	private void initProcessors() { //Initialize dictionary and results handler.
		dictionaryhandler = new Dictionary();
		resulthandler = new Results();
		writehandler = new Writer(this);
		
	}
	
	public void loadlog() {
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
		
		Date date = new Date();
		
		String filename = dateFormat.format(date);
		
		try {
			// The file name uses dots instead of colons because colons are not allowed in Windows
			// file names. Two runs started within the same second open the same name, and
			// FileOutputStream truncates the earlier file.
			outputstream = new FileOutputStream("./logs/"+filename+".txt");
			writer = new PrintWriter(new OutputStreamWriter(outputstream, "UTF-8"));
		} catch (Exception e) {
			// The first open fails when ./logs does not exist yet. The folder and file are created
			// and the open is tried once more.
			try {
				
				new File(".", "logs").mkdir();
				
				new File("./logs", filename+".txt").createNewFile();

			} catch (IOException ioe) {

				new File("./logs").mkdir();
				
				try {
					new File("./logs", filename+".txt").createNewFile();

				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
				
			}
			
			try {
				outputstream = new FileOutputStream("./logs/"+filename+".txt");
				writer = new PrintWriter(new OutputStreamWriter(outputstream, "UTF-8"));
			} catch (Exception ex) {
				
				ex.printStackTrace();
				
			}
		}
		
		
	}
	
	private void initUI() { //Initialize interface

		// Runs before any UI is built so the log writer exists before anything can call print.
		loadlog(); //Load log into program.
		
		
		setTitle("Folder To SFZ Converter"); //Title bar
		setSize(programWidth, programHeight); //Program size
		setResizable(false); //Disable ability to resize program window
		
		setLocation(-programWidth/2+0, -programHeight/2+1); //Sets actual screen location.
		setLocationRelativeTo(null); //Center on screen
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); //Exit when the window is closed.

	    Container pane = getContentPane();
	    GroupLayout gl = new GroupLayout(pane);
	    pane.setLayout(gl);
	    
	    gl.setAutoCreateContainerGaps(true); //Sets auto container gaps
	    
	    JLabel label1 = new JLabel("Folder To SFZ Converter "+version, SwingConstants.CENTER); //Title text
	    label1.setLocation(-7, 0);
	    label1.setSize(programWidth, 25);
	    
	    add(label1);
	    
	    JLabel label2 = new JLabel("by Sample Works", SwingConstants.CENTER); //Credits.
	    label2.setLocation(-7, 15);
	    label2.setSize(programWidth, 25);

	    add(label2);
	    
	    int fieldcolumns = 12; //Amount of columns for helpful numerical fields.

	    JLabel of1 = new JLabel("Offset:"); //Offset label
	    of1.setLocation(53+leftoffsetfields, firstfieldsoffset-15);
	    of1.setSize(100, 25);
	    add(of1);
	    
	    JLabel of2 = new JLabel("(samples)"); //Offset label! Wow!
	    of2.setLocation(44+leftoffsetfields, firstfieldsoffset);
	    of2.setSize(100, 25);
	    add(of2);
	    
	    offsetfield = new JTextField("0", fieldcolumns); //Offset field
	    offsetfield.setLocation(23+leftoffsetfields, firstfieldsoffset+25);
	    offsetfield.setSize(100, 25);
	    add(offsetfield);
	    
	    JLabel attlabel = new JLabel("Ampeg Attack:");
	    attlabel.setLocation(32+leftoffsetfields+fieldcolumngap, firstfieldsoffset-15);
	    attlabel.setSize(100, 25);
	    add(attlabel);
	    
	    JLabel attlabel2 = new JLabel("(seconds)");
	    attlabel2.setLocation(44+leftoffsetfields+fieldcolumngap, firstfieldsoffset);
	    attlabel2.setSize(100, 25);
	    add(attlabel2);
	    
	    attackfield = new JTextField("0.001", fieldcolumns); //Attack field
	    attackfield.setLocation(23+leftoffsetfields+fieldcolumngap, firstfieldsoffset+25);
	    attackfield.setSize(100, 25);
	    add(attackfield);
	    
	    JLabel rellabel = new JLabel("Ampeg Release:");
	    rellabel.setLocation(28+leftoffsetfields+fieldcolumngap+fieldcolumngap, firstfieldsoffset-15);
	    rellabel.setSize(100, 25);
	    add(rellabel);
	    
	    JLabel rellabel2 = new JLabel("(seconds)");
	    rellabel2.setLocation(45+leftoffsetfields+fieldcolumngap+fieldcolumngap, firstfieldsoffset);
	    rellabel2.setSize(100, 25);
	    add(rellabel2);
	    
	    releasefield = new JTextField("0.35", fieldcolumns); //Release field
	    releasefield.setLocation(23+leftoffsetfields+fieldcolumngap+fieldcolumngap, firstfieldsoffset+25);
	    releasefield.setSize(100, 25);
	    add(releasefield);
	    
	    JLabel av1 = new JLabel("Amp Veltrack:");
	    av1.setLocation(33+leftoffsetfields, secondfieldsoffset-15);
	    av1.setSize(100, 25);
	    add(av1);
	    
	    JLabel av2 = new JLabel("(percent)");
	    av2.setLocation(46+leftoffsetfields, secondfieldsoffset);
	    av2.setSize(100, 25);
	    add(av2);
	    
	    ampveltrackfield = new JTextField("100", fieldcolumns); //amp veltrack field
	    ampveltrackfield.setLocation(23+leftoffsetfields, secondfieldsoffset+25);
	    ampveltrackfield.setSize(100, 25);
	    add(ampveltrackfield);
	    
	    JLabel pk1 = new JLabel("Pitch Keytrack:");
	    pk1.setLocation(28+leftoffsetfields+fieldcolumngap, secondfieldsoffset-15);
	    pk1.setSize(100, 25);
	    add(pk1);
	    
	    JLabel pk2 = new JLabel("(cents)");
	    pk2.setLocation(50+leftoffsetfields+fieldcolumngap, secondfieldsoffset);
	    pk2.setSize(100, 25);
	    add(pk2);
	    
	    pitchkeytrackfield = new JTextField("100", fieldcolumns); //Pitch keytrack field
	    pitchkeytrackfield.setLocation(23+leftoffsetfields+fieldcolumngap, secondfieldsoffset+25);
	    pitchkeytrackfield.setSize(100, 25);
	    add(pitchkeytrackfield);
	    
	    JLabel nlabel = new JLabel("Volume Norm:");
	    nlabel.setLocation(408+leftoffsetfields-fieldcolumngap, secondfieldsoffset-15);
	    nlabel.setSize(100, 25);
	    add(nlabel);
	    
	    JLabel nlabel2 = new JLabel("(decibels)");
	    nlabel2.setLocation(421+leftoffsetfields-fieldcolumngap, secondfieldsoffset);
	    nlabel2.setSize(100, 25);
	    add(nlabel2);
	    
	    normalizationfield = new JTextField("12", fieldcolumns); //Normalization field
	    normalizationfield.setLocation(398+leftoffsetfields-fieldcolumngap, secondfieldsoffset+25);
	    normalizationfield.setSize(100, 25);
	    add(normalizationfield);
	    
	    JLabel parlabel = new JLabel("Header:");
	    parlabel.setLocation(52+leftoffsetfields, thirdfieldsoffset-15);
	    parlabel.setSize(100, 25);
	    add(parlabel);
	    
	    JLabel parlabel2 = new JLabel("(toggle)");
	    parlabel2.setLocation(52+leftoffsetfields, thirdfieldsoffset);
	    parlabel2.setSize(100, 25);
	    add(parlabel2);
	    
	    parentbutton = new JButton("Global"); //Parent mode button! Toggles between master and global modes.
	    parentbutton.addActionListener(new ParentListener());
	    parentbutton.setSize(100, 25);
	    parentbutton.setLocation(leftoffsetfields+22, thirdfieldsoffset+25);
	    
	    pvlabel.setLocation(30+leftoffsetfields+fieldcolumngap, thirdfieldsoffset-15);
	    pvlabel.setSize(100, 25);
	    add(pvlabel);
	    
	    JLabel plabel2 = new JLabel("(decibels)");
	    plabel2.setLocation(44+leftoffsetfields+fieldcolumngap, thirdfieldsoffset);
	    plabel2.setSize(100, 25);
	    add(plabel2);
	    
	    parentvolumefield = new JTextField("0", fieldcolumns); //Parent volume field
	    parentvolumefield.setLocation(23+leftoffsetfields+fieldcolumngap, thirdfieldsoffset+25);
	    parentvolumefield.setSize(100, 25);
	    add(parentvolumefield);
	    
	    ptlabel.setLocation(37+leftoffsetfields+fieldcolumngap+fieldcolumngap, thirdfieldsoffset-15);
	    ptlabel.setSize(100, 25);
	    add(ptlabel);
	    
	    JLabel ptlabel2 = new JLabel("(cents)");
	    ptlabel2.setLocation(52+leftoffsetfields+fieldcolumngap+fieldcolumngap, thirdfieldsoffset);
	    ptlabel2.setSize(100, 25);
	    add(ptlabel2);
	    
	    parenttunefield = new JTextField("0", fieldcolumns); //Parent tune field
	    parenttunefield.setLocation(23+leftoffsetfields+fieldcolumngap+fieldcolumngap, thirdfieldsoffset+25);
	    parenttunefield.setSize(100, 25);
	    add(parenttunefield);
	    
	    condensebutton = new JButton("Condensed: ON"); //Condensed mode button. Determines if every note should be mapped out or not.
	    condensebutton.addActionListener(new CondensedListener());
	    condensebutton.setSize(150, 25);
	    // With programWidth 450 this is x = 63, and the right-hand buttons are at x = 223. The two
	    // 150-pixel columns leave a 10-pixel gap.
	    condensebutton.setLocation(-150+programWidth/2-12, buttonoffset); //-162
	    
	    stretchbutton = new JButton("Key Stretch: ON"); //Stretch button! Maps out keys.
	    stretchbutton.addActionListener(new StretchListener());
	    stretchbutton.setSize(150, 25);
	    stretchbutton.setLocation(-2+programWidth/2, buttonoffset);

	    roundbutton = new JButton("Using Round Robin"); //Round robin button!
	    roundbutton.addActionListener(new RoundListener());
	    roundbutton.setSize(150, 25);
	    roundbutton.setLocation(-150+programWidth/2-12, buttonoffset+35); //-162
	    
	    randbutton = new JButton("Use Rand Robin"); //Rand robin button!
	    randbutton.addActionListener(new RandListener());
	    randbutton.setSize(150, 25);
	    randbutton.setLocation(-2+programWidth/2, buttonoffset+35);
	    randbutton.setForeground(Color.GRAY);
	    
	    JLabel dictlabel = new JLabel("Notation Dictionary File:", SwingConstants.CENTER); //Dictionary file label!
	    dictlabel.setLocation(-7, filesearchoffset);
	    dictlabel.setSize(programWidth, 25);
	    add(dictlabel);
	    
	    // Each chooser row is 60 pixels below the last, with the chooser 17 pixels under its
	    // label. Labels sit at 320, 380, 440, 500 and 560.
	    filechooserdict = new ChooseFile(ChooseFile.FileMode.Dictionary, this); //Dictionary file chooser!
	    filechooserdict.setLocation(0+leftoffsetfilechoosers, filesearchoffset+17);
	    filechooserdict.setSize(programWidth-50, 50);
	    filechooserdict.init();
	    add(filechooserdict);
	    
	    JLabel dictlabelv = new JLabel("Velocity Dictionary File:", SwingConstants.CENTER); //Velocity dictionary file label!
	    dictlabelv.setLocation(-7, filesearchoffset+60);
	    dictlabelv.setSize(programWidth, 25);
	    add(dictlabelv);
	    
	    filechooserdictv = new ChooseFile(ChooseFile.FileMode.VelocityDictionary, this); //Velocity dictionary file chooser!
	    filechooserdictv.setLocation(0+leftoffsetfilechoosers, filesearchoffset+17+60);
	    filechooserdictv.setSize(programWidth-50, 50);
	    filechooserdictv.init();
	    add(filechooserdictv);
	    

	    JLabel dictlabelv2 = new JLabel("Velocity Algorithm File (optional):", SwingConstants.CENTER); //Velocity algorithm file label!
	    dictlabelv2.setLocation(-7, filesearchoffset+60+60);
	    dictlabelv2.setSize(programWidth, 25);
	    add(dictlabelv2);
	    
	    filechooserdictv2 = new ChooseFile(ChooseFile.FileMode.VelocityAlgorithmDictionary, this); //Velocity algorithm filechooser!
	    filechooserdictv2.setLocation(0+leftoffsetfilechoosers, filesearchoffset+17+60+60);
	    filechooserdictv2.setSize(programWidth-50, 50);
	    filechooserdictv2.init();
	    add(filechooserdictv2);

	    JLabel dictlabel2 = new JLabel("Input Folder:", SwingConstants.CENTER); //Input folder label.
	    dictlabel2.setLocation(-7, filesearchoffset+60+60+60);
	    dictlabel2.setSize(programWidth, 25);
	    add(dictlabel2);
	    
	    filechooserinput = new ChooseFile(ChooseFile.FileMode.Input, this); //Input folder chooser.
	    filechooserinput.setLocation(0+leftoffsetfilechoosers, filesearchoffset+17+60+60+60);
	    filechooserinput.setSize(programWidth-50, 50);
	    filechooserinput.init();
	    add(filechooserinput);
	    
	    JLabel dictlabel3 = new JLabel("Output File:", SwingConstants.CENTER); //Output file label.
	    dictlabel3.setLocation(-7, filesearchoffset+60+60+60+60);
	    dictlabel3.setSize(programWidth, 25);
	    add(dictlabel3);
	    
	    
	    filechooseroutput = new ChooseFile(ChooseFile.FileMode.Output, this); //Output file chooser.
	    filechooseroutput.setLocation(0+leftoffsetfilechoosers, filesearchoffset+17+60+60+60+60);
	    filechooseroutput.setSize(programWidth-50, 50);
	    filechooseroutput.init();
	    
	    filechooseroutput.field1.setText(output.getAbsolutePath()); //Set Instrument.sfz as default filepath text.
	    
	    add(filechooseroutput);
	   
	    statuslabel = new JLabel("", SwingConstants.CENTER); //Make status label plz.
	    statuslabel.setLocation(-7, statuslocation);
	    statuslabel.setSize(programWidth, 25);
	    add(statuslabel);
	    
	    
	    JButton btn = new JButton("Execute"); //Execute the program.
	    btn.addActionListener(new ExecuteListener());
	    btn.setSize(100, 50);
	    // Placed 655 pixels down and 50 pixels high, below the status label at 620.
	    btn.setLocation(-57+programWidth/2, programHeight-105);
	    
	    add(btn);			//Add execute button
	    
	    add(roundbutton); 	//Add round button
	    add(randbutton);	//Add rand robin button
	    add(parentbutton);	//Add parent button
	    add(stretchbutton);	//Adds stretch button
	    add(condensebutton);//Adds condense button
	    
	}
	
	public void executeFile() { //Run! Initialize!
		
		// The checks run in order and stop at the first failure, whose message goes to the status
		// label in red. The velocity algorithm file is optional and not checked, and input is only
		// checked for null, not for existence.
		if (dictionary == null) { //If no dictionary
			
			print("Please set a notation dictionary.", true);
			
		} else if (!dictionary.exists()) { //If dictionary does not exist
			
			print("Dictionary file doesn't exist. Please set a notation dictionary.", true);
			
		} else if (velocitydictionary == null) { //If no velocity dictionary
			
			print("Please set a velocity dictionary.", true);
			
		} else if (!velocitydictionary.exists()) { //If velocity dictionary does not exist.
			
			print("Velocity dictionary file doesn't exist. Please set a velocity dictionary.", true);
			
		} else if (input == null) { //If no input folder
			
			print("Please set an input folder.", true);
			
		} else if (output == null) { //If no output file
			
			print("Please set an output file.", true);
			
		} else if (!readFields()) { //If trouble reading fields.
			
			print("Problem reading global parameter fields.", true);
			
		} else if (setDefaultPath()) {
			print("Executing SFZ creation!", false);
			
			if (execute()) { //Execute.
				print("Executed "+samplesexecuted+" samples!", false);
			}
			
		}
		
	}
	
	public boolean setDefaultPath() {
		try {
			
			Path pathAbsolute = Paths.get(input.getAbsolutePath());
		    Path pathBase = Paths.get(output.getAbsolutePath());
		    // The base is the output file itself, not its folder, so the result starts with one
		    // extra "..". With input C:\kit\samples and output C:\kit\Instrument.sfz this gives
		    // "..\samples", which becomes "..\samples\" once the separator is added. Separators are
		    // written as backslashes on every platform.
		    Path pathRelative = pathBase.relativize(pathAbsolute);
		    
		    print(pathRelative+"", false, false);
		    
		    // This writes through the static instance, while the next line reads and rewrites this
		    // object's own field. The two steps agree only when instance is this object.
		    getControl().pathrelative = (pathRelative+"\\").replace(File.separator, "\\");
		    
		    // Only that extra "..\" is removed, so "..\samples\" becomes "samples\" and dots in
		    // folder names stay.
		    pathrelative = pathrelative.substring(3);
		    
		    return true;
		     
		} catch (Exception e) {
			e.printStackTrace();
			print("Severe error in default filepath selection!", true, true);
			return false;
		}
	}
	
	/**
	 * Without directory digging, the single path from setDefaultPath is used. With it, the path
	 * comes from the searcher's current folder and pathrelative is not read.
	 */
	public String getCurrentPathRelative() {
		
		if (!directorydigging) {
			return pathrelative;
		}
		
		return directorysearcher.getCurrentFolderRelative();
	}
	
	public void print(String s, boolean error) { //Add text to status label! Make red if error as well.
		print(s, error, true);
	}
	
	/**
	 * A null message is dropped entirely. With labelprint false the message is only logged, and
	 * the status label keeps its previous text and color.
	 */
	public void print(String s, boolean error, boolean labelprint) {
		
		if (s == null) {
			return;
		}
		
		if (labelprint) {
			statuslabel.setText(s);
			if (error) {
				statuslabel.setForeground(Color.red);
			} else {
				statuslabel.setForeground(Color.black);
			}
		}
		
		log(s);
		
	}
	
	/**
	 * Every print goes through here, so writer must already have been opened by loadlog. Each line
	 * is flushed at once, so the log is complete up to the last message even if the program stops.
	 */
	public void log(String newstuff) {
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		
		System.out.println("["+dateFormat.format(date)+"] "+newstuff);
		// Without a log file, when ./logs cannot be written, messages only reach stdout.
		if (writer == null) return;
		writer.println("["+dateFormat.format(date)+"] "+newstuff);
		
		writer.flush();
		
	}

	@Override
	public void run() { //Thread executes this.
		
	}
	
	/**
	 * Sets rather than toggles, so pressing the active button again changes nothing. The inactive
	 * option is shown in gray.
	 */
	void roundmode() { //Round robin button pressed...
		roundmode = true;
		roundbutton.setText("Using Round Robin");
		randbutton.setText("Use Rand Robin");
		randbutton.setForeground(Color.GRAY);
		roundbutton.setForeground(Color.BLACK);
	}
	
	void randmode() { //Rand robin button pressed...
		roundmode = false;
		randbutton.setText("Using Rand Robin");
		roundbutton.setText("Use Round Robin");
		randbutton.setForeground(Color.BLACK);
		roundbutton.setForeground(Color.GRAY);
	}
	
	/**
	 * Toggles between the SFZ <master> and <global> headers. The volume and tune labels follow so
	 * they name the header in use.
	 */
	void parentswap() { //Parent button pressed.
		parentmastermode=!parentmastermode;
		parentbutton.setText(parentmastermode?"Master":"Global");
		pvlabel.setText(parentmastermode?"Master Volume:":"Global Volume:");
		ptlabel.setText(parentmastermode?"Master Tune:":"Global Tune:");
	}
	
	/**
	 * Header name without brackets; getGlobalStringBrackets gives the full header tag.
	 */
	public String getGlobalString() {
		return parentmastermode?"master":"global";
	}
	
	public String getGlobalStringBrackets() {
		return parentmastermode?"<master>":"<global>";
	}
	
	/**
	 * The text is chosen from the value before it flips, so the button shows the state that is
	 * about to apply.
	 */
	void stretchmode() {
		if (stretchmode) {
			stretchbutton.setText("Key stretch: OFF");
			stretchbutton.setForeground(Color.GRAY);
		} else {
			stretchbutton.setText("Key stretch: ON");
			stretchbutton.setForeground(Color.BLACK);
		}
		stretchmode=!stretchmode;
	}
	
	
	/**
	 * Same order as stretchmode. condensedmode is static, so it is shared by every
	 * ConverterControl.
	 */
	void condensedmode() {
		if (condensedmode) {
			condensebutton.setText("Condensed: OFF");
			condensebutton.setForeground(Color.GRAY);
		} else {
			condensebutton.setText("Condensed: ON");
			condensebutton.setForeground(Color.BLACK);
		}
		condensedmode=!condensedmode;
	}
	
	public boolean execute() {
		
		// Stops a second run from starting while one is in progress. Every path out of execute or
		// directoryFileLoop must clear executing again, or later runs are refused.
		if (executing) {
			return false;
		}
		
		executing = true;
		
		samplesexecuted = 0;
		
		// In directory mode the velocity flags are cleared for each folder the searcher returns.
		if (ConverterControl.directorydigging) { //Directory digging

			return directoryFileLoop();
			
		} else { //Normal execution

			try {
				
				
				writehandler.reset(); //Reset the processor.
				
				constructDictionary();
				
				// Returning false here means executeFile prints no sample count.
				if (!generateResults()) { //If it returns false then it's failed to load.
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
			
		}
		
		executing = false;
		
		return true;
	}
	
	/**
	 * Loops over what the searcher yields for input and output, and clears executing itself, since
	 * execute returns straight from this call. It returns false if the dictionaries could not be
	 * built, or if any folder was not converted.
	 */
	boolean directoryFileLoop() {
		
		try {
			
			constructDictionary();
			
		} catch (Exception e) {
			e.printStackTrace();
			print("Severe error in SFZ creation! " + e.getMessage(), true);
			executing = false;
			return false;
		}
		
		boolean converted = true;
		
		directorysearcher.setup(input, output);
		
		while (directorysearcher.hasNext()) {
			
			try {
				
				writehandler.reset(); //Reset the processor.
				
				velocityused = false;
				velocityfound = false;
				novelocityfound = false;
				
				DirectorySearcher.DirectoryFile directoryfile = directorysearcher.currentFile();
				
				// A folder whose results fail is not written, and a thrown exception only skips the
				// rest of that one folder. The other folders are still converted.
				if (generateResults(directoryfile)) writeResults(directoryfile);
				else converted = false;
				
			} catch (Exception e) {
				e.printStackTrace();
				print("Severe error in SFZ creation! " + e.getMessage(), true);
				converted = false;
			}
			
			directorysearcher.completeFile();
			
		}
		
		executing = false;
		
		return converted;
		
	}
	
	/**
	 * Blank or unparsable text falls back to a default, and the field is rewritten to show it. A
	 * value out of range is clamped but the field keeps the typed text, so "150" in amp veltrack
	 * is used as 100 while still showing 150. Always returns true.
	 */
	public boolean readFields() {
		
		try {
			if (attackfield.getText() == null || attackfield.getText().equalsIgnoreCase("")) {
				attack = 0.001;
				attackfield.setText(attack+"");
			}
			attack = Double.parseDouble(attackfield.getText());
		} catch (NumberFormatException en) {
			attack = 0.001;
			attackfield.setText(attack+"");
		}
		
		try {
			if (releasefield.getText() == null || releasefield.getText().equalsIgnoreCase("")) {
				release = 0.35;
				releasefield.setText(release+"");
			}
			release = Double.parseDouble(releasefield.getText());
		} catch (NumberFormatException en) {
			release = 0.35;
			releasefield.setText(release+"");
		}
		
		try {
			// The fallback is 0, not the 12 the field shows at launch.
			if (normalizationfield.getText() == null || normalizationfield.getText().equalsIgnoreCase("")) {
				normalization = 0;
				normalizationfield.setText("0");
			}
			normalization = Double.parseDouble(normalizationfield.getText());
		} catch (NumberFormatException en) {
			normalization = 0;
			normalizationfield.setText("0");
		}
		
		try {
			if (ampveltrackfield.getText() == null || ampveltrackfield.getText().equalsIgnoreCase("")) {
				ampveltrack = 100;
				ampveltrackfield.setText("100");
			}
			ampveltrack = Integer.parseInt(ampveltrackfield.getText());
			
			// Clamped to -100..100 percent.
			if (ampveltrack < -100) {
				ampveltrack = -100;
			} if (ampveltrack > 100) {
				ampveltrack = 100;
			}
			
		} catch (NumberFormatException en) {
			ampveltrack = 100;
			ampveltrackfield.setText("100");
		}
		
		try {
			if (pitchkeytrackfield.getText() == null || pitchkeytrackfield.getText().equalsIgnoreCase("")) {
				pitchkeytrack = 100;
				pitchkeytrackfield.setText("100");
			}
			pitchkeytrack = Integer.parseInt(pitchkeytrackfield.getText());

			// Clamped to -1200..1200 cents.
			if (pitchkeytrack < -1200) {
				pitchkeytrack = -1200;
			} if (pitchkeytrack > 1200) {
				pitchkeytrack = 1200;
			}
			
		} catch (NumberFormatException en) {
			pitchkeytrack = 100;
			pitchkeytrackfield.setText("100");
		}
		
		try {
			if (parenttunefield.getText() == null || parenttunefield.getText().equalsIgnoreCase("")) {
				parenttune = 0;
				parenttunefield.setText("0");
			}
			parenttune = Integer.parseInt(parenttunefield.getText());
			
			// Clamped to -9600..9600 cents.
			if (parenttune < -9600) {
				parenttune = -9600;
			} if (parenttune > 9600) {
				parenttune = 9600;
			}
		} catch (NumberFormatException en) {
			parenttune = 0;
			parenttunefield.setText("0");
		}
		
		try {
			if (parentvolumefield.getText() == null || parentvolumefield.getText().equalsIgnoreCase("")) {
				parentvolume = 0;
				parentvolumefield.setText("0");
			}
			parentvolume = Double.parseDouble(parentvolumefield.getText());
		} catch (NumberFormatException en) {
			parentvolume = 0;
			parentvolumefield.setText("0");
		}
		
		try {
			if (offsetfield.getText() == null || offsetfield.getText().equalsIgnoreCase("")) {
				offset = 0;
				offsetfield.setText("0");
			}
			offset = Long.parseLong(offsetfield.getText());
			
			// Clamped to 0..4294967296 samples, which is 2^32; "-5" becomes 0.
			if (offset < 0) {
				offset = 0;
			} if (offset > 4294967296l) {
				offset = 4294967296l;
			}
		} catch (NumberFormatException en) {
			offset = 0;
			offsetfield.setText("0");
		}
		
		return true;
	}
	
	/**
	 * Returns the field text, not the parsed attack value. After readFields it is either "0.001"
	 * or text that Double.parseDouble accepted, such as "1e-3", which is returned as typed.
	 */
	public String getAttack() {
		return attackfield.getText();
	}
	
	/**
	 * Same as getAttack: the text is returned as typed, or "0.35" after a blank or bad entry.
	 */
	public String getRelease() {
		return releasefield.getText();
	}
	
	public double getDoubleNormalization() {
		return normalization;
	}
	
	public int getPitchKeytrack() {
		return pitchkeytrack;
	}
	
	public int getAmpVeltrack() {
		return ampveltrack;
	}
	
	public long getOffset() {
		return offset;
	}
	
	public double getParentVolume() {
		return parentvolume;
	}
	
	public int getParentTune() {
		return parenttune;
	}
	
	public void constructDictionary() throws FileNotFoundException {
		
		dictionaryhandler.construct(dictionary);
		dictionaryhandler.constructVelocities(velocitydictionary);
		dictionaryhandler.constructVelocityAlgorithm(velocityalgorithmdictionary);
		
	}
	
	public boolean generateResults() {
		
		velocityused = false;
		velocityfound = false;
		novelocityfound = false;
		return resulthandler.generate(input);
	}
	
	public boolean generateResults(DirectorySearcher.DirectoryFile dirf) {
		return resulthandler.generate(dirf.getFolder());
	}
	
	public void writeResults() throws IOException {
		writehandler.writeTo(resulthandler, output);
	}
	
	public void writeResults(DirectorySearcher.DirectoryFile dirf) throws IOException {
		writehandler.writeTo(resulthandler, dirf.getOutputSFZ());
	}
	
	class ExecuteListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {
        	executeFile(); //Execute!
        }
    }
	
	class RandListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {
        	randmode(); //Rand robin
        }
    }
	
	class RoundListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {
        	roundmode(); //Round robin
        }
    }
	
	class ParentListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {
        	parentswap();
        }
    }
	
	class StretchListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {
        	stretchmode(); //Key stretch
        }
    }
	
	class CondensedListener implements ActionListener{
        public void actionPerformed(ActionEvent e) {
        	condensedmode(); //Condensed mode
        }
    }
}
