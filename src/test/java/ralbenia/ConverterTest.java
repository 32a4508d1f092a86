/*
 * Drives the converter window that Main.main opens, fresh for each test, by choosing files in its
 * pickers, editing fields and clicking buttons, then checks the status label and the SFZ text
 * written under a temporary kit folder. The helpers samples, pick and execute share the control
 * and sfz fields, so a test writes samples and sets pickers before execute reads the result. The
 * lower-level tests call the Dictionary and Results handlers held by the control directly, to pin
 * how names map to keys, layers and round robins and how key ranges are stretched.
 */
package ralbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brivelin.Gui;

/**
 * Part 2 through the window as Main builds it, and the parsing and key rules the conversion rests on.
 */
public class ConverterTest {
	/**
	 * TemporaryFolder gives each test an empty root, so samples and SFZ files from one test never
	 * reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ConverterControl control;
	File sfz;

	@Before
	public void start() {
		// Main.main builds and shows the window, and getControl then returns the control that
		// every helper and test acts on.
		Main.main(new String[0]);
		control = ConverterControl.getControl();
		// The SFZ sits in kit beside the samples folder, which matches the default_path=samples\
		// header the conversion writes.
		sfz = new File(tmp.getRoot(), "kit/harp.sfz");
	}

	@After
	public void close() {
		control.dispose();
	}

	File samples(String... names) throws Exception {
		// Each name becomes a file under kit/samples, and the folder is returned for the input
		// picker; repeated calls add to the same folder.
		for (String name : names) Gui.write(new File(tmp.getRoot(), "kit/samples/" + name));
		return new File(tmp.getRoot(), "kit/samples");
	}

	/** Picks the shipped dictionaries, the algorithm file if any, the input folder and kit/harp.sfz. */
	void pick(File algorithm, File input) {
		control.filechooserdict.select(new File("NotationDictionaries/Standard.txt"));
		control.filechooserdictv.select(new File("VelocityDictionaries/Dynamics.txt"));
		if (algorithm != null) control.filechooserdictv2.select(algorithm);
		control.filechooserinput.select(input);
		control.filechooseroutput.select(sfz);
	}

	/** Presses Execute and returns the SFZ without its blank lines. */
	String execute() throws Exception {
		Gui.button(control.getContentPane(), "Execute").doClick();
		// Collapsing runs of newlines drops blank lines, so the header and region blocks can be
		// matched as unbroken text.
		return Gui.read(sfz).replaceAll("\n+", "\n");
	}

	String region(String sample, int lokey, int hikey, int key, int lovel, int hivel, int volume) {
		// Builds one expected region in the exact field order, ending in a newline so a contains
		// check also pins where the block ends.
		return "<region>\nsample=" + sample + "\nlokey=" + lokey + "\nhikey=" + hikey + "\npitch_keycenter=" + key
				+ "\nlovel=" + lovel + "\nhivel=" + hivel + "\nvolume=" + volume + "\n";
	}

	@Test
	public void startOpensTheWindowAndLogsEveryMessage() throws Exception {
		assertTrue(control.isShowing());
		assertTrue(Gui.all(control.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().equals("Folder To SFZ Converter v0.6.1")));
		assertEquals(3, Gui.all(control.getContentPane(), JTextField.class).stream().filter(JTextField::isEditable).count());
		assertEquals(5, Gui.all(control.getContentPane(), ChooseFile.class).size());
		for (String b : new String[] {"Using Round Robin", "Use Rand Robin", "Key Stretch is: ON", "Execute"}) {
			// Looking each label up checks that the buttons start with these texts.
			Gui.button(control.getContentPane(), b);
		}
		// With nothing chosen, the output is instrument.sfz resolved against the working
		// directory.
		assertEquals(new File("instrument.sfz").getAbsolutePath(), control.filechooseroutput.field1.getText());
		// The nanoTime suffix keeps the name unused, so the file cannot exist.
		File missing = new File(tmp.getRoot(), "missing-" + System.nanoTime() + ".txt");
		String out = Gui.stdout(() -> control.filechooserdict.select(missing));
		assertTrue(out.contains(missing.getAbsolutePath()));
		assertTrue(Gui.logged(missing.getAbsolutePath()));
	}

	@Test
	public void pickersTakeChosenFilesAndRejectMissingOnes() throws Exception {
		File dict = new File("NotationDictionaries/Standard.txt").getAbsoluteFile();
		// The chooser is expected to open on the working directory while the dictionary is chosen.
		assertEquals(new File(".").getCanonicalFile(), Gui.choose(control.filechooserdict, dict).getCanonicalFile());
		assertEquals(dict.getAbsolutePath(), control.filechooserdict.field1.getText());
		assertEquals(dict, control.dictionary);

		control.filechooseroutput.select(new File(tmp.getRoot(), "mix"));
		// A name without an extension gains .sfz and is stored on the canonical path.
		assertEquals(new File(tmp.getRoot().getCanonicalPath(), "mix.sfz"), control.output);

		// A missing file clears the field back to its prompt, leaves the dictionary null and turns
		// the status red.
		control.filechooserdictv.select(new File(tmp.getRoot(), "gone.txt"));
		assertEquals(null, control.velocitydictionary);
		assertEquals("Choose Velocity Dictionary File...", control.filechooserdictv.field1.getText());
		assertEquals(Color.red, control.statuslabel.getForeground());

		control.filechooserdictv.defaultvelocitydictionary = "VelocityDictionaries/Dynamics.txt";
		control.filechooserdictv.setDefaults();
		control.filechooserdictv2.defaultvelocityalgorithmdictionary = "VelocityAlgorithms/Layers.txt";
		control.filechooserdictv2.setDefaults();
		assertEquals(new File("VelocityDictionaries/Dynamics.txt"), control.velocitydictionary);
		assertEquals(new File("VelocityAlgorithms/Layers.txt"), control.velocityalgorithmdictionary);
	}

	@Test
	public void executeRefusesUntilDictionariesAndInputAreSet() {
		// The checks come in this order: notation dictionary, velocity dictionary, input folder;
		// no refusal writes an SFZ.
		control.filechooseroutput.select(sfz);
		Gui.button(control.getContentPane(), "Execute").doClick();
		assertEquals("Please set a notation dictionary.", control.statuslabel.getText());
		control.filechooserdict.select(new File("NotationDictionaries/Standard.txt"));
		Gui.button(control.getContentPane(), "Execute").doClick();
		assertEquals("Please set a velocity dictionary.", control.statuslabel.getText());
		control.filechooserdictv.select(new File("VelocityDictionaries/Dynamics.txt"));
		Gui.button(control.getContentPane(), "Execute").doClick();
		assertEquals("Please set an input folder.", control.statuslabel.getText());
		assertEquals(Color.red, control.statuslabel.getForeground());
		assertFalse(sfz.exists());
	}

	@Test
	public void executeConvertsAFolder() throws Exception {
		pick(null, samples("Harp_C4_p.wav", "Harp_C4_f.wav", "Harp_E4_p.wav"));
		String text = execute();
		// C4 has two layers, split at 62/63, while E4 has only p and takes 0 to 127. C4 at 60
		// spans 60 to 61 and E4 at 64 spans 62 to 64: the keys between them are shared, while the
		// lowest note starts at itself and the highest ends at itself.
		assertTrue(text, text.startsWith("<control>\ndefault_path=samples\\\n<global>\nampeg_attack=0.001\nampeg_release=0.15\nampeg_dynamic=1\nvolume=0\n<group> //Begin Group for entire instrument\n"));
		assertTrue(text, text.contains(region("Harp_C4_p.wav", 60, 61, 60, 0, 62, 9)));
		assertTrue(text, text.contains(region("Harp_C4_f.wav", 60, 61, 60, 63, 127, 3)));
		assertTrue(text, text.contains(region("Harp_E4_p.wav", 62, 64, 64, 0, 127, 6)));
		assertEquals("Executed 3 samples!", control.statuslabel.getText());

		// The nodir folder does not exist, so writing fails and the status reports a severe error.
		control.filechooseroutput.select(new File(tmp.getRoot(), "kit/nodir/x.sfz"));
		Gui.button(control.getContentPane(), "Execute").doClick();
		assertTrue(control.statuslabel.getText().startsWith("Severe error in SFZ creation! "));

		// Harp_C4_f_take2 again names C4 forte, clashing with Harp_C4_f.wav from the first run;
		// deleting the SFZ first shows the clash stops the run before anything is written.
		sfz.delete();
		pick(null, samples("Harp_C4_f_take2.wav"));
		Gui.button(control.getContentPane(), "Execute").doClick();
		assertTrue(control.statuslabel.getText(), control.statuslabel.getText().startsWith("Warning!!! Duplicate velocity for file Harp_C4_f"));
		assertFalse(sfz.exists());
	}

	@Test
	public void velocityAlgorithmSetsInnerBoundsAsTheFileIsAtEachExecute() throws Exception {
		pick(new File("VelocityAlgorithms/Layers.txt"), samples("Harp_C4_p.wav", "Harp_C4_f.wav"));
		String text = execute();
		// Layers.txt moves the border to 80/81; with one key, stretching still gives 60 to 60.
		assertTrue(text, text.contains(region("Harp_C4_p.wav", 60, 60, 60, 0, 80, 8)));
		assertTrue(text, text.contains(region("Harp_C4_f.wav", 60, 60, 60, 81, 127, 2)));

		// Choosing a new algorithm after a run is honoured by the next run, which moves the border
		// to 100/101.
		control.filechooserdictv2.select(Gui.write(new File(tmp.getRoot(), "alg2.txt"), "<algorithm>", "0=100", "1=127"));
		text = execute();
		assertTrue(text, text.contains("\nlovel=0\nhivel=100\n"));
		assertTrue(text, text.contains("\nlovel=101\nhivel=127\n"));
	}

	/** The files are listed in a set order: C4 comes first and has no forte layer. */
	@Test
	public void roundRobinsMakeGroupsAndFillMissingLayers() throws Exception {
		String[] names = {"Harp_C4_p_rr1.wav", "Harp_C4_p_rr2.wav", "Harp_E4_p_rr1.wav", "Harp_E4_p_rr2.wav", "Harp_E4_f_rr1.wav"};
		pick(null, samples(names));
		// Overriding constructFiles fixes the order of files however the file system lists the
		// folder.
		control.resulthandler = new Results() {
			@Override
			public void constructFiles(File folder) {
				for (String name : names) files.add(new File(folder, name));
			}
		};
		String text = execute();
		// Group 2 holds the second takes; E4 has no forte rr2, so the forte rr1 fills it, which is
		// why the piano rr2 still stops at 62.
		String second = text.substring(text.indexOf("<group> //Begin Group 2\n"));
		assertTrue(text, second.startsWith("<group> //Begin Group 2\nseq_length=2\nseq_position=2\ngroup_label=gr_2\n"));
		assertTrue(text, second.contains(region("Harp_E4_p_rr2.wav", 62, 64, 64, 0, 62, 9)));
		assertTrue(text, second.contains(region("Harp_E4_f_rr1.wav", 62, 64, 64, 63, 127, 3)));

		// Rand Robin replaces the sequence lines with lorand and hirand, giving each of the two
		// groups half of 0 to 1.
		Gui.button(control.getContentPane(), "Use Rand Robin").doClick();
		text = execute();
		assertTrue(text, text.contains("<group> //Begin Group 1\nlorand=0.0 hirand=0.5\ngroup_label=gr_1\n"));
		assertTrue(text, text.contains("<group> //Begin Group 2\nlorand=0.5 hirand=1.0\ngroup_label=gr_2\n"));
	}

	@Test
	public void keyStretchToggleAndFieldFallbacks() throws Exception {
		pick(null, samples("Harp_C4_p.wav", "Harp_E4_p.wav"));
		// With key stretch off, each region covers only its own key.
		Gui.button(control.getContentPane(), "Key Stretch").doClick();
		control.attackfield.setText("x");
		control.releasefield.setText("");
		control.normalizationfield.setText("y");
		String text = execute();
		// An unparsable attack and an empty release fall back to 0.001 and 0.15; an unparsable
		// normalization is rewritten to 0 in the field and gives volume=0.
		assertTrue(text, text.contains("\nampeg_attack=0.001\nampeg_release=0.15\n"));
		assertTrue(text, text.contains(region("Harp_C4_p.wav", 60, 60, 60, 0, 127, 0)));
		assertTrue(text, text.contains(region("Harp_E4_p.wav", 64, 64, 64, 0, 127, 0)));
		assertEquals("0", control.normalizationfield.getText());
	}

	@Test
	public void dictionaryLinesOutOfFormOrRangeAreRejected() throws Exception {
		File[] files = Gui.badDictionaries(tmp.getRoot());
		Dictionary d = control.dictionaryhandler;
		// The three files serve as notation, velocity and algorithm dictionary; the asserts show
		// one line kept from each, with the algorithm line ending layer 0 of 2 at 40 and starting
		// layer 1 at 41.
		Gui.assertRejected(Gui.stdout(() -> {
			d.construct(files[0]);
			d.constructVelocities(files[1]);
			d.constructVelocityAlgorithm(files[2]);
		}));
		assertEquals(Integer.valueOf(60), d.keys.get("c4"));
		assertEquals(1, d.keys.size());
		assertEquals(Arrays.asList("p"), Arrays.asList(d.velocities.keySet().toArray()));
		assertEquals(1, d.valgorithms.size());
		assertEquals(40, d.getVelocityAlgorithmMaxFor(0, 2));
		assertEquals(41, d.getVelocityAlgorithmMinFor(1, 2));
	}

	@Test
	public void namesGiveKeyLayerAndRoundRobin() throws Exception {
		pick(null, tmp.getRoot());
		// The empty root only fills the input picker; constructDictionary loads the shipped
		// notation and velocity dictionaries.
		control.constructDictionary();
		Dictionary d = control.dictionaryhandler;
		// For Harp_C4_p_rr2.wav, C4 gives key 60, p gives layer 1 and rr2 gives round robin 2; a
		// dot also separates fields, case is ignored, a name without a prefix gives -1 and the
		// first note wins.
		assertEquals(60, d.getKeyFor("Harp_C4_p_rr2.wav"));
		assertEquals(1, d.getVelocityFor("Harp_C4_p_rr2.wav"));
		assertEquals(2, d.getRandFor("Harp_C4_p_rr2.wav"));
		assertEquals(61, d.getKeyFor("HARP_C#4.FF.wav"));
		assertEquals(5, d.getVelocityFor("HARP_C#4_FF.wav"));
		assertEquals(3, d.getRandFor("x_RR3.wav"));
		assertEquals(0, d.getRandFor("x_rr_rrx.wav"));
		assertEquals(-1, d.getKeyFor("C4.wav"));
		assertEquals(-1, d.getKeyFor("Harp_x.wav"));
		assertEquals(60, d.getKeyFor("Harp_C4_E4.wav"));
		assertEquals(-1, d.getVelocityFor("Harp_C4.wav"));
	}

	@Test
	public void keyStretchMeetsTheNeighbours() {
		Results r = control.resulthandler;
		// With the keys given unsorted, each gap is shared: 61 and 64 split 62 and 63 one each, 64
		// and 71 split 65 to 70 three each, and the outermost keys end at themselves.
		r.usedkeys = Arrays.asList(71, 60, 61, 64);
		int[][] spans = {{60, 60, 60}, {61, 61, 62}, {64, 63, 67}, {71, 68, 71}};
		for (int[] s : spans) {
			assertEquals(s[1], r.getLoKey(s[0]));
			assertEquals(s[2], r.getHiKey(s[0]));
		}
	}

	@Test
	public void velocityLayersSplitTheRange() throws Exception {
		// The layers follow the dictionary order pp, mf, ff, not the order the files were written,
		// and split 0 to 127 into 0 to 41, 42 to 83 and 84 to 127.
		pick(null, samples("Harp_C4_ff.wav", "Harp_C4_pp.wav", "Harp_C4_mf.wav"));
		String text = execute();
		assertTrue(text, text.contains(region("Harp_C4_pp.wav", 60, 60, 60, 0, 41, 10)));
		assertTrue(text, text.contains(region("Harp_C4_mf.wav", 60, 60, 60, 42, 83, 6)));
		assertTrue(text, text.contains(region("Harp_C4_ff.wav", 60, 60, 60, 84, 127, 2)));
	}
}
