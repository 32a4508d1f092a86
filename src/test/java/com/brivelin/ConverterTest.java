/*
 * Drives the converter end to end through the window Main.main opens, and checks the dictionary
 * parsing and key-range rules directly on its handlers. Each test gets a fresh window in start(),
 * builds empty sample files under a temporary folder with samples(), points the pickers at the
 * shipped dictionaries and that folder with pick(), then presses Execute through click() and
 * inspects the written SFZ text or the status label. All tests share the ConverterControl fetched
 * after the window is built. close() undoes the one static toggle a test can leave changed and
 * disposes the window before the next test starts another.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Part 1 through the window as Main builds it, and the parsing and key rules the conversion rests on.
 */
public class ConverterTest {
	/**
	 * JUnit gives each test a new empty root and deletes it afterwards, so sample folders and
	 * outputs never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ConverterControl control;
	/**
	 * Output target tmp/kit/piano.sfz; its kit folder only exists once samples() writes something
	 * under kit.
	 */
	File sfz;

	@Before
	public void start() {
		// The window must exist before control is read, since the first test checks that it is
		// showing.
		Main.main(new String[0]);
		control = ConverterControl.getControl();
		sfz = new File(tmp.getRoot(), "kit/piano.sfz");
	}

	@After
	public void close() {
		// condensedmode is static, so after a test clicks Condensed it would stay off for every
		// later test without this reset.
		ConverterControl.condensedmode = true;
		control.dispose();
	}

	/**
	 * Gui.write with no lines creates an empty file and its parent folders, so
	 * samples("kit/samples", "A.wav") yields tmp/kit/samples holding one empty A.wav.
	 */
	File samples(String folder, String... names) throws Exception {
		for (String name : names) Gui.write(new File(tmp.getRoot(), folder + "/" + name));
		return new File(tmp.getRoot(), folder);
	}

	/** Picks the shipped dictionaries, the algorithm file if any, the input folder and kit/piano.sfz. */
	void pick(File algorithm, File input) {
		// Relative paths resolve against the working directory, so these tests expect to run where
		// the shipped dictionary folders sit.
		control.filechooserdict.select(new File("NotationDictionaries/Standard.txt"));
		control.filechooserdictv.select(new File("VelocityDictionaries/Dynamics.txt"));
		if (algorithm != null) control.filechooserdictv2.select(algorithm);
		control.filechooserinput.select(input);
		control.filechooseroutput.select(sfz);
	}

	/** Presses Execute; a run that does not end within five seconds is stopped and fails. */
	void click() throws InterruptedException {
		// Pressing on a separate daemon thread keeps a hung run from blocking the test thread or
		// holding the JVM open after the join times out.
		Thread run = new Thread(() -> Gui.button(control.getContentPane(), "Execute").doClick());
		run.setDaemon(true);
		run.start();
		run.join(5000);
		if (run.isAlive()) control.directorysearcher.validfolders.clear();
		assertFalse("Execute never returned", run.isAlive());
	}

	/**
	 * Reading throws if the run wrote no file at that path.
	 */
	String execute(File written) throws Exception {
		click();
		return Gui.read(written);
	}

	String status() {
		return control.statuslabel.getText();
	}

	@Test
	public void startOpensTheWindowAndLogsEveryMessage() throws Exception {
		assertTrue(control.isShowing());
		assertTrue(Gui.all(control.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().equals("Folder To SFZ Converter v1.0.0")));
		// Eight editable fields and five file pickers are expected in the window.
		assertEquals(8, Gui.all(control.getContentPane(), JTextField.class).stream().filter(JTextField::isEditable).count());
		assertEquals(5, Gui.all(control.getContentPane(), ChooseFile.class).size());
		// Gui.button throws when no button's text starts with the prefix, so this loop asserts
		// each of these buttons exists.
		for (String b : new String[] {"Global", "Condensed: ON", "Key Stretch: ON", "Using Round Robin", "Use Rand Robin", "Execute"}) {
			Gui.button(control.getContentPane(), b);
		}
		assertEquals(new File("Instrument.sfz").getAbsolutePath(), control.filechooseroutput.field1.getText());
		File missing = new File(tmp.getRoot(), "missing-" + System.nanoTime() + ".txt");
		// Selecting a file that does not exist must print its path to stdout and also write it
		// into a file under ./logs.
		String out = Gui.stdout(() -> control.filechooserdict.select(missing));
		assertTrue(out.contains(missing.getAbsolutePath()));
		assertTrue(Gui.logged(missing.getAbsolutePath()));
	}

	@Test
	public void pickersTakeChosenFilesAndRejectMissingOnes() throws Exception {
		// setDefaults reads the default path fields, so changing them first makes the pickers load
		// these files.
		control.filechooserdictv.defaultvelocitydictionary = "VelocityDictionaries/Dynamics.txt";
		control.filechooserdictv.setDefaults();
		control.filechooserdictv2.defaultvelocityalgorithmdictionary = "VelocityAlgorithms/Layers.txt";
		control.filechooserdictv2.setDefaults();
		assertEquals(new File("VelocityDictionaries/Dynamics.txt"), control.velocitydictionary);
		assertEquals(new File("VelocityAlgorithms/Layers.txt"), control.velocityalgorithmdictionary);

		ChooseFile[] pickers = {control.filechooserdict, control.filechooserdictv, control.filechooserdictv2};
		String[] folders = {"NotationDictionaries", "VelocityDictionaries", "VelocityAlgorithms"};
		String[] files = {"Standard.txt", "Dynamics.txt", "Layers.txt"};
		for (int i = 0; i < 3; i++) {
			File file = new File(folders[i], files[i]).getAbsoluteFile();
			// The dialog is expected to open in the file's own folder, compared canonically to
			// ignore path spelling.
			assertEquals(new File(folders[i]).getCanonicalFile(), Gui.choose(pickers[i], file).getCanonicalFile());
			assertEquals(file.getAbsolutePath(), pickers[i].field1.getText());
		}
		assertEquals(new File("NotationDictionaries/Standard.txt").getAbsoluteFile(), control.dictionary);
		assertEquals(new File("VelocityAlgorithms/Layers.txt").getAbsoluteFile(), control.velocityalgorithmdictionary);

		// An output name without extension gets ".sfz" appended and is stored under the canonical
		// folder path.
		control.filechooseroutput.select(new File(tmp.getRoot(), "mix"));
		assertEquals(new File(tmp.getRoot().getCanonicalPath(), "mix.sfz"), control.output);

		// A missing input folder is refused: input stays null, the field shows its prompt and the
		// status turns red.
		control.filechooserinput.select(new File(tmp.getRoot(), "gone"));
		assertEquals(null, control.input);
		assertEquals("Choose Input Folder...", control.filechooserinput.field1.getText());
		assertEquals(Color.red, control.statuslabel.getForeground());
	}

	/**
	 * The checks run in a fixed order, notation dictionary, then velocity dictionary, then input
	 * folder, and no refused run writes the output.
	 */
	@Test
	public void executeRefusesUntilDictionariesAndInputAreSet() throws Exception {
		control.filechooseroutput.select(sfz);
		click();
		assertEquals("Please set a notation dictionary.", status());
		control.filechooserdict.select(new File("NotationDictionaries/Standard.txt"));
		click();
		assertEquals("Please set a velocity dictionary.", status());
		control.filechooserdictv.select(new File("VelocityDictionaries/Dynamics.txt"));
		click();
		assertEquals("Please set an input folder.", status());
		assertEquals(Color.red, control.statuslabel.getForeground());
		assertFalse(sfz.exists());

		// A folder stands for a dictionary file that cannot be opened.
		control.filechooserdictv2.select(tmp.getRoot());
		control.filechooserinput.select(samples("kit/samples", "Piano_C4_p.wav"));
		click();
		assertTrue(status(), status().startsWith("Severe error in SFZ creation! "));
		assertFalse(sfz.exists());
	}

	@Test
	public void executeConvertsAFolder() throws Exception {
		pick(null, samples("kit/samples", "Piano_C4_p.wav", "Piano_C4_f.wav", "Piano_E4_p.wav"));
		String text = execute(sfz);
		// In condensed mode each section's settings share one line, and default_path is the sample
		// folder relative to the output with a trailing backslash.
		assertTrue(text, text.startsWith("<control> default_path=samples\\\n<global> ampeg_attack=0.001 ampeg_release=0.35\n"));
		assertTrue(text, text.contains("<group>\n"));
		// Two C4 layers split the velocity range at 62/63, and key stretch gives C4 60..61 and E4
		// 62..64, meeting between the two used keys.
		assertTrue(text, text.contains("<region> sample=Piano_C4_p.wav lokey=60 hikey=61 pitch_keycenter=60 hivel=62 volume=9 \n"));
		assertTrue(text, text.contains("<region> sample=Piano_C4_f.wav lokey=60 hikey=61 pitch_keycenter=60 lovel=63 volume=3 \n"));
		assertTrue(text, text.contains("<region> sample=Piano_E4_p.wav lokey=62 hikey=64 pitch_keycenter=64 volume=6 \n"));
		assertEquals("Executed 3 samples!", status());

		sfz.delete();
		// Two files naming the same key and velocity stop the run with a warning and no output
		// file.
		pick(null, samples("kit/dup", "Piano_C4_p.wav", "Piano_C4_p_take2.wav"));
		click();
		assertTrue(status(), status().startsWith("Warning!!! Duplicate velocity for file Piano_C4_p"));
		assertFalse(sfz.exists());
	}

	@Test
	public void velocityAlgorithmSetsInnerBoundsAsTheFileIsAtEachExecute() throws Exception {
		pick(new File("VelocityAlgorithms/Layers.txt"), samples("kit/samples", "Piano_C4_p.wav", "Piano_C4_f.wav", "Piano_E4_p.wav"));
		String text = execute(sfz);
		assertTrue(text, text.contains("sample=Piano_C4_p.wav lokey=60 hikey=61 pitch_keycenter=60 hivel=80 "));
		assertTrue(text, text.contains("sample=Piano_C4_f.wav lokey=60 hikey=61 pitch_keycenter=60 lovel=81 "));
		assertTrue(text, text.contains("sample=Piano_E4_p.wav lokey=62 hikey=64 pitch_keycenter=64 volume"));

		// A second algorithm file with 0=100 and 1=127 moves the two-layer split to hivel=100 and
		// lovel=101 on the next Execute, so the file is read again each run.
		control.filechooserdictv2.select(Gui.write(new File(tmp.getRoot(), "alg2.txt"), "<algorithm>", "0=100", "1=127"));
		text = execute(sfz);
		assertTrue(text, text.contains("pitch_keycenter=60 hivel=100 "));
		assertTrue(text, text.contains("pitch_keycenter=60 lovel=101 "));
	}

	@Test
	public void roundRobinsMakeGroupsAndFillMissingOnes() throws Exception {
		// C4 has three round robins but E4 only rr1, so the maximum is 3 and E4's one sample is
		// copied into all three groups.
		pick(null, samples("kit/samples", "Piano_C4_p_rr1.wav", "Piano_C4_p_rr2.wav", "Piano_C4_p_rr3.wav", "Piano_E4_p_rr1.wav"));
		String text = execute(sfz);
		assertTrue(text, text.contains("<group> seq_length=3 seq_position=2 group_label=rr2\n"));
		assertEquals(text, 3, Gui.count(text, "sample=Piano_E4_p_rr1.wav"));
		assertEquals(1, Gui.count(text, "sample=Piano_C4_p_rr3.wav"));

		// Switching to rand robin replaces seq_position with slices of 0..1: 1/3 gives 0.333...,
		// 2/3 gives 0.666..., with the ends at 0.0 and 1.0.
		Gui.button(control.getContentPane(), "Use Rand Robin").doClick();
		text = execute(sfz);
		assertTrue(text, text.contains("<group> lorand=0.0 hirand=0.3333333333333333 group_label=rr1\n"));
		assertTrue(text, text.contains("<group> lorand=0.6666666666666666 hirand=1.0 group_label=rr3\n"));
	}

	@Test
	public void togglesChangeLayoutStretchAndHeader() throws Exception {
		pick(null, samples("kit/samples", "Piano_C4_p.wav", "Piano_E4_p.wav"));
		// Condensed off puts each setting on its own line, Key Stretch off pins lokey and hikey to
		// the sample's key, and Global switches the header to <master>.
		Gui.button(control.getContentPane(), "Condensed").doClick();
		Gui.button(control.getContentPane(), "Key Stretch").doClick();
		Gui.button(control.getContentPane(), "Global").doClick();
		control.parentvolumefield.setText("-3");
		control.parenttunefield.setText("5");
		String text = execute(sfz);
		// The volume "-3" comes back as -3.0 while the tune "5" stays an integer.
		assertTrue(text, text.startsWith("<control>\ndefault_path=samples\\\n<master>\nampeg_attack=0.001\nampeg_release=0.35\nmaster_volume=-3.0\nmaster_tune=5\n"));
		assertTrue(text, text.contains("<group> //Begin Group for entire instrument\n"));
		assertTrue(text, text.contains("<region>\nsample=Piano_E4_p.wav\nlokey=64\nhikey=64\npitch_keycenter=64\n"));
	}

	@Test
	public void fieldsGoIntoTheHeaderWithFallbacksAndClamps() throws Exception {
		pick(null, samples("kit/samples", "Piano_C4_p.wav"));
		// Unparsable attack and release fall back to 0.001 and 0.35 and are written back into
		// their fields; the other values are clamped, e.g. -150 to -100, 2000 to 1200, 10000 to
		// 9600.
		control.attackfield.setText("abc");
		control.releasefield.setText("");
		control.normalizationfield.setText("x");
		control.ampveltrackfield.setText("-150");
		control.pitchkeytrackfield.setText("2000");
		control.offsetfield.setText("5000000000");
		control.parentvolumefield.setText("2.5");
		control.parenttunefield.setText("10000");
		String text = execute(sfz);
		assertTrue(text, text.contains("\n<global> ampeg_attack=0.001 ampeg_release=0.35 amp_veltrack=-100 pitch_keytrack=1200 offset=4294967296 global_volume=2.5 global_tune=9600\n"));
		assertFalse(text, text.contains("volume=6"));
		assertEquals("0.001", control.attackfield.getText());
		assertEquals("0.35", control.releasefield.getText());
		assertEquals("0", control.normalizationfield.getText());
	}

	@Test
	public void folderTreeWritesOneFilePerLeafFolder() throws Exception {
		// Only the leaf folders vln, winds and fx get files, named piano_ plus their path parts
		// joined by underscores; none is written for kit/piano.sfz itself.
		samples("kit/lib/str/vln", "Violin_C4_p.wav", "Violin_E4_p.wav");
		samples("kit/lib/winds", "Flute_C4_p.wav");
		samples("kit/lib/fx", "Fx_C4.wav");
		pick(null, samples("kit/lib", "Loose_G4_p.wav"));
		click();
		String vln = Gui.read(new File(tmp.getRoot(), "kit/piano_str_vln.sfz"));
		String winds = Gui.read(new File(tmp.getRoot(), "kit/piano_winds.sfz"));
		assertTrue(vln, vln.startsWith("<control> default_path=lib\\str\\vln\\\n"));
		assertTrue(vln, vln.contains("sample=Violin_E4_p.wav"));
		assertTrue(winds, winds.startsWith("<control> default_path=lib\\winds\\\n"));
		assertTrue(new File(tmp.getRoot(), "kit/piano_fx.sfz").exists());
		assertFalse(sfz.exists());
		assertEquals("Executed 4 samples!", status());
	}

	@Test
	public void unwritableOutputEndsTheRunWithItsError() throws Exception {
		pick(null, samples("kit/samples", "Piano_C4_p.wav"));
		// The output's parent folder nodir does not exist, so writing fails and the run reports a
		// severe error.
		control.filechooseroutput.select(new File(tmp.getRoot(), "kit/nodir/x.sfz"));
		click();
		assertTrue(status(), status().startsWith("Severe error in SFZ creation! "));
		assertEquals(Color.red, control.statuslabel.getForeground());
	}

	@Test
	public void dictionaryLinesOutOfFormOrRangeAreRejected() throws Exception {
		File[] files = Gui.badDictionaries(tmp.getRoot());
		Dictionary d = control.dictionaryhandler;
		Gui.assertRejected(Gui.stdout(() -> {
			d.construct(files[0]);
			d.constructVelocities(files[1]);
			d.constructVelocityAlgorithm(files[2]);
		}));
		// Names are stored lowercase: C4=60 is kept, and the later c4=61 is rejected as a
		// duplicate, leaving one key.
		assertEquals(Integer.valueOf(60), d.keys.get("c4"));
		assertEquals(1, d.keys.size());
		// Only "p:0" survives: f:300 is out of range and mf=1 uses the wrong separator.
		assertEquals(Arrays.asList("p"), Arrays.asList(d.velocities.keySet().toArray()));
		assertEquals(1, d.valgorithms.size());
		// 0=500 and 500=40 are rejected, so the one algorithm holds 0=40 and 1=127: for two
		// layers, layer 0 tops out at 40 and layer 1 starts at 41.
		assertEquals(40, d.getVelocityAlgorithmMaxFor(0, 2));
		assertEquals(41, d.getVelocityAlgorithmMinFor(1, 2));
	}

	@Test
	public void namesGiveKeyLayerAndRoundRobin() throws Exception {
		// The temporary root only serves as a valid input so constructDictionary can load the
		// picked dictionaries.
		pick(null, tmp.getRoot());
		control.constructDictionary();
		Dictionary d = control.dictionaryhandler;
		assertEquals(60, d.getKeyFor("Piano_C4_p_rr2.wav"));
		assertEquals(1, d.getVelocityFor("Piano_C4_p_rr2.wav"));
		assertEquals(2, d.getRandFor("Piano_C4_p_rr2.wav"));
		// "C#4" maps to 61, "." works as a separator, and "FF" matches case-insensitively as
		// velocity index 5.
		assertEquals(61, d.getKeyFor("PIANO_C#4.FF.wav"));
		assertEquals(5, d.getVelocityFor("PIANO_C#4_FF.wav"));
		assertEquals(3, d.getRandFor("x_RR3.wav"));
		// An "rr" token without digits yields round robin 0.
		assertEquals(0, d.getRandFor("x_rr_rrx.wav"));
		assertEquals(-1, d.getKeyFor("C4.wav"));
		assertEquals(-1, d.getKeyFor("Piano_x.wav"));
		// With two note tokens the first one, C4, decides the key.
		assertEquals(60, d.getKeyFor("Piano_C4_E4.wav"));
		assertEquals(-1, d.getVelocityFor("Piano_C4.wav"));
	}

	@Test
	public void keyStretchMeetsTheNeighbours() {
		Results r = control.resulthandler;
		// Keys are given unsorted; each gap is shared between neighbours: 64 takes 63 below and
		// 65..67 above, 71 takes 68..71, while adjacent 60 and 61 keep 60..60 and 61..62.
		r.usedkeys = Arrays.asList(71, 60, 61, 64);
		int[][] spans = {{60, 60, 60}, {61, 61, 62}, {64, 63, 67}, {71, 68, 71}};
		for (int[] s : spans) {
			assertEquals(s[1], r.getLoKey(s[0]));
			assertEquals(s[2], r.getHiKey(s[0]));
		}
	}

	@Test
	public void velocityLayersSplitTheRange() throws Exception {
		// Layers are ordered by the velocity dictionary, not by file order: pp gets 0..41, mf
		// 42..83 and ff 84..127, with volume falling from 10 to 2.
		pick(null, samples("kit/samples", "Piano_C4_ff.wav", "Piano_C4_pp.wav", "Piano_C4_mf.wav"));
		String text = execute(sfz);
		assertTrue(text, text.contains("sample=Piano_C4_pp.wav lokey=60 hikey=60 pitch_keycenter=60 hivel=41 volume=10 "));
		assertTrue(text, text.contains("sample=Piano_C4_mf.wav lokey=60 hikey=60 pitch_keycenter=60 lovel=42 hivel=83 volume=6 "));
		assertTrue(text, text.contains("sample=Piano_C4_ff.wav lokey=60 hikey=60 pitch_keycenter=60 lovel=84 volume=2 "));
	}
}
