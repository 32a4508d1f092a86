package ralbenia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Results calculates the outputted velocity and keys
 * based on inputs.
 */

public class Results {

	List<File> files;
	List<Integer> usedkeys;
	List<Integer> duplicatedkeys;
	List<KeyEntry> entries;

	int maxrand = 0;
	int maxvelocity = 0;

	//false is error
	public boolean generate(File folder) {
		files = new ArrayList<File>();
		usedkeys = new ArrayList<Integer>();
		entries = new ArrayList<KeyEntry>();
		duplicatedkeys = new ArrayList<Integer>();
		
		maxrand = 0;
		
		//file input
		constructFiles(folder);

		return (calculateResults());
	}
	//false is error
	public boolean calculateResults() {

		// KeyEntry construction updates maxrand and maxvelocity, so those are only known after
		// calculateEntries. Everything after that step depends on them.
		calculateUsedKeys(); //how many keys are used, etc, are needed for the rest

		calculateEntries(); //breaks down the file names into proper items

		if (maxrand > 1) //running with round robins
			fillOutRoundRobin();

		// Checked before velocity ranges are assigned, so no ranges are computed for a failing
		// set.
		if (badVelocityDuplicates())
			return false;
		calculateLoHiKey();
		if (maxrand > 1) //running with round robins
			calculateVelocitiesMultisample();
		else
			calculateVelocities();
		
		// Mixing samples with and without a velocity tag is an error, because the untagged ones
		// default to index 0.
		if (ConverterControl.getControl().velocityfound && ConverterControl.getControl().novelocityfound) {
			ConverterControl.getControl().print("Error, samples found with velocity and no velocity!", true, true);
			return false;
		}
		
		sortEntries();
		
		return true;
	}
	
	void maxRand(int r) {
		maxrand = Math.max(maxrand,r);
	}
	void maxVelocity(int r) {
		maxvelocity = Math.max(maxvelocity,r);
	}
	public void constructFiles(File folder){
		
		//yields a list of files
		File[] listOfFiles = folder.listFiles();

		// folder must be an existing directory. File.listFiles returns null otherwise.
		// Subdirectories are skipped.
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				ConverterControl.getControl().print("File " + listOfFiles[i].getName(), false, false);
				files.add((listOfFiles[i]));
			} else if (listOfFiles[i].isDirectory()) {
			}
		}
	}
	/**
	 * Orders entries by round robin, then velocity index, then key in first-seen order. Entries
	 * whose key is not in usedkeys, such as -1, are dropped.
	 */
	public void sortEntries() {
		List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
		
		for (int m = 0; m <= maxrand; m++) {
		
		for (int v = 0; v <= maxvelocity; v++) {
		
		for (int i = 0; i < usedkeys.size(); i++) {
			int key = usedkeys.get(i);
			
			for (int j = 0; j < entries.size(); j++) {
				KeyEntry entry = entries.get(j);
				
				if ((entry.rand == m) && (entry.velocityindex == v) && entry.key == key)
					usedentries.add(entry);
			}
		}
		}
		}
		
		entries = usedentries;
	}
	/**
	 * Only rand values from 1 up get ranges here. Entries with rand 0 keep the default 0..127.
	 */
	public void calculateVelocitiesMultisample() {
		for (int m = 1; m <= maxrand; m++) {
		
		for (int i = 0; i < usedkeys.size(); i++) {
			int key = usedkeys.get(i);
			List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
			List<KeyEntry> sortedentries = new ArrayList<KeyEntry>();
			
			for (int j = 0; j < entries.size(); j++) {
				KeyEntry entry = entries.get(j);
				
				if ((entry.rand == m) && (entry.key == key))
					usedentries.add(entry);
			}
			
			//time to sort them lowest to highest
			int numsamples = usedentries.size(); //for ranges later
			int startsize = usedentries.size();
			//"setItem" type operation. Loop through usedentries looking for lowest velocity key.
			for (int k = 0; k < startsize; k++) {
				KeyEntry lowestentry = null;
				int lowestvelocity = 1000000;
				for (int j = 0; j < usedentries.size(); j++) {
					KeyEntry entry = usedentries.get(j);
					// Strict "<" keeps the earliest entry among equal velocity indexes.
					if (entry.velocityindex < lowestvelocity) {
						lowestvelocity = entry.velocityindex;
						lowestentry = entry;
					}
				}
				//entry found. store it, remove it, and loop again.
				if (lowestentry!=null) {
					sortedentries.add(lowestentry);
					usedentries.remove(lowestentry);
				}
			}
			//sorting done. Time to set velocities.
			for (int j = 0; j < sortedentries.size(); j++) {
				//total <=> size
				// 127 <=> size
				// j <=> x
				int lowrange = j*127/sortedentries.size();
				// For example, with 3 samples: 0..41, 42..83, then 84..127 for the last one.
				int highrange = ((j+1)*127/sortedentries.size()) - 1;
				// The top sample always reaches 127, whatever the integer division leaves.
				if (j == sortedentries.size()-1)
					highrange = 127;
				KeyEntry entry = sortedentries.get(j);
				// j is the sample's rank within this key, and it is used to look up the velocity
				// algorithm.
				entry.setVelocity(j, lowrange, highrange, numsamples);
			}
		}
		}
	}
	public void calculateVelocities() {
		for (int i = 0; i < usedkeys.size(); i++) {
			int key = usedkeys.get(i);
			List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
			List<KeyEntry> sortedentries = new ArrayList<KeyEntry>();
			
			for (int j = 0; j < entries.size(); j++) {
				KeyEntry entry = entries.get(j);
				
				if (entry.key == key)
					usedentries.add(entry);
			}
			
			//time to sort them lowest to highest
			int numsamples = usedentries.size(); //for ranges later
			int startsize = usedentries.size();
			//"setItem" type operation. Loop through usedentries looking for lowest velocity key.
			for (int k = 0; k < startsize; k++) {
				KeyEntry lowestentry = null;
				int lowestvelocity = 1000000;
				for (int j = 0; j < usedentries.size(); j++) {
					KeyEntry entry = usedentries.get(j);
					if (entry.velocityindex < lowestvelocity) {
						lowestvelocity = entry.velocityindex;
						lowestentry = entry;
					}
				}
				//entry found. store it, remove it, and loop again.
				if (lowestentry!=null) {
					sortedentries.add(lowestentry);
					usedentries.remove(lowestentry);
				}
			}
			//sorting done. Time to set velocities.
			for (int j = 0; j < sortedentries.size(); j++) {
				//total <=> size
				// 127 <=> size
				// j <=> x
				int lowrange = j*127/sortedentries.size();
				// For example, with 2 samples: 0..62 and 63..127.
				int highrange = ((j+1)*127/sortedentries.size()) - 1;
				if (j == sortedentries.size()-1)
					highrange = 127;
				KeyEntry entry = sortedentries.get(j);
				entry.setVelocity(j, lowrange, highrange, numsamples);
			}
		}
	}
	//return true if found to have unset or duplicate velocity
	public boolean badVelocityDuplicates() {
		for (int i = 0; i < duplicatedkeys.size(); i++) {
			int key = duplicatedkeys.get(i);
			// One file a velocity layer and round robin; round robin copies of that file are allowed.
			HashMap<String,String> usedvelocities = new HashMap<String,String>();
			
			for (int j = 0; j < entries.size(); j++) {
				KeyEntry entry = entries.get(j);
				
				if (entry.key == key) {
					String usedname = usedvelocities.put(entry.velocityindex + "_" + entry.rand, entry.name);
					if (entry.velocityindex == -1) {
						ConverterControl.getControl().print("Warning!!! Unset velocity for velocity-affected file " + entry.name, true);
						return (true);
					}
					if (usedname != null && !usedname.equals(entry.name)) {
						ConverterControl.getControl().print("Warning!!! Duplicate velocity for file " + entry.name, true);
						return (true);
					}
				}
			}
		}
		return (false);
	}
	/**
	 * duplicatedkeys gets every occurrence of a key. usedkeys keeps each key once, in first-seen
	 * order.
	 */
	void addkey(int key) {
		
		duplicatedkeys.add(key);
		
		for (int i = 0; i < usedkeys.size(); i++) {
			if (usedkeys.get(i) == key)
				return;
		}
		usedkeys.add(key);
	}
	public void calculateUsedKeys(){
		
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			
			if (file == null || file.getName() == null)
				continue;
			
			String name = file.getName();
			int key = ConverterControl.getControl().dictionaryhandler.getKeyFor(name);
			if (key < 0) {
				ConverterControl.getControl().print("Key number not found for: " + name, true);
			}
			else {
				// Counts only files whose name yields a key.
				ConverterControl.getControl().samplesexecuted++;
				addkey(key);
			}
		}
	}
	public void calculateEntries() {
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			
			if (file == null || file.getName() == null)
				continue;
			
			String name = file.getName();
			KeyEntry entry = new KeyEntry(name);
			entries.add(entry);
		}
	}
	//correct keys only, already checked
	public void fillOutRoundRobin() {
		
		for (int v = 0; v <= maxvelocity; v++) {
			
		for (int m = 1; m <= 1; m++) {
		
		for (int i = 0; i < usedkeys.size(); i++) {
			int key = usedkeys.get(i);
			List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
			
			for (int j = 0; j < entries.size(); j++) {
				KeyEntry entry = entries.get(j);
				
				if ((entry.velocityindex == v) && (entry.key == key))
					usedentries.add(entry);
			}
			
			//entries found list, now get ready to execute sorting here
			int startsize = usedentries.size();
			//skip this key if no entries
			if (startsize == 0)
				continue;
			int foundsize = startsize;
			//(cont) getting result to check committed rand times (number "occupied" based on maxrand)
			for (int g = startsize+1; g <= maxrand; g++) {
				for (int j = 0; j < entries.size(); j++) {
					KeyEntry entry = entries.get(j);
					if ((entry.rand == g) && (entry.velocityindex == v) && (entry.key == key)) {
						foundsize++;
					}
				}
			}
			if (foundsize < maxrand) {
				//error, did not find full slate
				//fill out copies entries until slate is full
				for (int g = startsize+1, h=0; g <= maxrand; g++, h++) {
					if (h >= usedentries.size())
						h = 0;
					// The copy re-runs the dictionary lookups from the name, then takes the new
					// rand.
					KeyEntry newentry = new KeyEntry(usedentries.get(h).name);
					
					newentry.rand = g;
					entries.add(newentry);
					
				}
			}
		}
		}
		}
	}
	/**
	 * Must run after every key is in usedkeys, because the bounds depend on neighbouring keys.
	 */
	public void calculateLoHiKey() {
		
		for (int i = 0; i < entries.size(); i++) {
			KeyEntry entry = entries.get(i);
			int centerkey = entry.key;
			entry.lokey = getLoKey(centerkey);
			entry.hikey = getHiKey(centerkey);
		}
	}
	//min key that should be enabled, given that centerkey is the point
	public int getLoKey(int key) {

		if (! ConverterControl.getControl().stretchmode)
			return (key);
		
		// -1 is below any valid key, so any used lower key replaces it.
		int nextlowest = -1; //don't go lower than 0 given flat 127 dictionary
		int result = key;

		for (int i = 0; i < usedkeys.size(); i++) {
			int ck = usedkeys.get(i);
			if (ck < key && ck > nextlowest && ck >= 0)
				nextlowest = ck;
		}
		if (nextlowest == -1) //nothing found, just propagate low
			return (key);

		// For example, key 60 with 55 below gives 58, and with 56 below also 58. With 58 below it
		// gives 59.
		int difference = key - nextlowest;
		//1st tier - 1 (immediately adjacent) should not have overlapping range
		//2nd tier - 1 ("bridge" note) is split between. If even, split 1. if odd, split up.
		//3rd tier+ - split center between notes
		if (difference <= 1)
			return (result);

		if (difference % 2 == 1) //odd number gets rounded up to be favor of "high" tier
			result = key - (difference/2);
		else
			result = key - (difference/2);

		return (result);
	}
	//max key that should be enabled, given that centerkey is the point
	public int getHiKey(int key) {
		
		if (! ConverterControl.getControl().stretchmode)
			return (key);
		
		// 129 is above any valid key, so any used higher key replaces it.
		int nexthighest = 129; //don't go higher than 127 given flat 127 dictionary
		int result = key;

		for (int i = 0; i < usedkeys.size(); i++) {
			int ck = usedkeys.get(i);
			if (ck > key && ck < nexthighest && ck >= 0)
				nexthighest = ck;
		}
		if (nexthighest == 129) //nothing found, just propagate hi
			return (key);

		// For example, key 55 with 60 above gives 57, so 60 starts at 58. Key 56 with 60 above
		// gives 57.
		int difference = nexthighest - key;
		//1st tier - 1 (immediately adjacent) should not have overlapping range
		//2nd tier - 1 ("bridge" note) is split between. If even, split up. If it's odd, split down.
		//3rd tier+ - split center between notes
		if (difference <= 2)
			return (result);

		if (difference % 2 == 1) //odd number gets rounded up to be favor of "high" tier
			result = key + (difference/2);
		else
			result = key - 1 + (difference/2);

		return (result);
	}
	/**
	 * Construction runs the dictionary lookups at once and raises the outer maxrand and
	 * maxvelocity.
	 */
	class KeyEntry {
		
		String name;
		int key; //base key (center, highest point)
		int hikey; //bounds in
		int lokey;
		int lovel; //bounds in (127 is no effect)
		int hivel;
		boolean velset = false;
		int velocityindex; //original ID of velocity (not calculated)
		int volume;
		
		int rand;
		
		public KeyEntry(String n) {
			key = -1;
			lovel = 0;
			hikey = -1;
			lokey = -1;
			hivel = 127;
			velocityindex = -1;
			volume = 0;
			
			rand = 0;
			
			name = n;
			calculateProperties();
		}
		public boolean matches(KeyEntry entry) {
			if (entry.key == key && entry.velocityindex == velocityindex)
				return true;
			return false;
		}
		
		void setVelocity(int order, int lo, int hi, int numsamples) {
			lovel = lo;
			hivel = hi;
			
			int readvelmin = ConverterControl.getControl().dictionaryhandler.getVelocityAlgorithmMinFor(order, numsamples);
			// Algorithm limits replace only the inner bounds. The lowest sample keeps 0 and the
			// highest keeps 127.
			if (readvelmin >= 0 && lovel > 0)
				lovel = readvelmin;
			
			int readvelmax = ConverterControl.getControl().dictionaryhandler.getVelocityAlgorithmMaxFor(order, numsamples);
			if (readvelmax >= 0 && hivel < 127)
				hivel = readvelmax;

			// For a range of 0..41 with normalization 6: the centre is 20.5, (1 - 20.5/127) * 6 =
			// 5.03, which rounds to 5.
			if (ConverterControl.getControl().getDoubleNormalization() == 0) {
				volume = 0;
			}
			else {
				/*
				 * Scale the volume by the centre of the velocity range against 127,
				 * given user config
				 */
				volume = (int) (Math.round(( 1.0 - ((lovel+hivel)/2.0 / 127.0)) * ConverterControl.getControl().getDoubleNormalization()));
			}
			velset = true;
		}
		void calculateProperties(){
			calculateKey();
			calculateVelocity();
			calculateRand();
			//lo/hikey will also be set, but not until after key setting when all samples have been verified
			if (hikey == -1)
				hikey = key;
			if (lokey == -1)
				lokey = key;
		}
		void calculateVelocity(){
			velocityindex = ConverterControl.getControl().dictionaryhandler.getVelocityFor(name);
			if (velocityindex < 0)
				velocityindex = 0; //set 0 for "default" if missing, that way volumes are consistent
			maxVelocity(velocityindex);
		}
		void calculateKey(){
			key = ConverterControl.getControl().dictionaryhandler.getKeyFor(name);
		}
		void calculateRand(){
			rand = ConverterControl.getControl().dictionaryhandler.getRandFor(name);
			maxRand(rand);
		}
	}
}
