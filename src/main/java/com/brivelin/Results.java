/*
 * Builds the sample map for one folder. generate collects the folder's files, and calculateResults
 * reads each file's key, velocity layer and round robin through the control's dictionary handler.
 * Later steps fill missing round robins, set key and velocity ranges and sort the result. Every
 * step reads or rewrites the shared lists files, usedkeys, duplicatedkeys and entries and the
 * maxima maxrand and maxvelocity, so the order of steps in calculateResults matters. Writer then
 * reads entries and maxrand to emit groups and regions.
 */
package com.brivelin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Results
{
	/**
	 * Raised by maxRand as each KeyEntry is built; Writer treats 0 as a single group and values
	 * above 1 as several round robin groups.
	 */
	int maxrand = 0;		//remembers highest rand value
	int maxvelocity = 0;	//remembers highest velocity value

	List<File> files; 		// raw files
	/**
	 * Unique keys in the order they were first met, and it is this order, not numeric order, that
	 * sets key order in sortEntries.
	 */
	List<Integer> usedkeys;		//keys that are used by at least one sample
	/**
	 * Gets one element for every file with a key, so a key appears once per such file;
	 * badVelocityDuplicates checks each listed key.
	 */
	List<Integer> duplicatedkeys;
	List<KeyEntry> entries;

	/**
	 * The lists are recreated here because every later step appends to them, and maxrand is reset
	 * so round robins from a previous folder do not carry over.
	 */
	public boolean generate(File parent)
	{
		files = new ArrayList<File>();
		usedkeys = new ArrayList<Integer>();
		duplicatedkeys = new ArrayList<Integer>();
		entries = new ArrayList<KeyEntry>();

		maxrand = 0;
		constructFiles(parent);
		return calculateResults();
	}

	/**
	 * usedkeys must be built first because fill-out, the velocity split and sorting all loop over
	 * it, and calculateEntries must run before fill-out because building each KeyEntry raises
	 * maxrand and maxvelocity. Returns false when a key has a clashing or unset velocity layer, or
	 * when the control reports samples both with and without velocity.
	 */
	public boolean calculateResults()
	{
		calculateUsedKeys();

		calculateEntries(); //this also sets maxrand and maxvelocity
		if(maxrand > 1)
		{
			// Copies are added before the duplicate check and the key ranges, so they are checked
			// and get lokey and hikey like the other entries.
			fillOutRoundRobin();
		}

		if(badVelocityDuplicates())
		{
			return false;
		}

		calculateLoHiKey();

		if(maxrand > 1)
		{
			// Each round robin gets its own split; entries with rand 0 are not touched by this
			// loop, which starts at 1.
			calculateVelocitiesMultisample();
		}
		else
		{
			// Used when maxrand is 0 or 1, splitting by key alone.
			calculateVelocities();
		}
		
		if(ConverterControl.getControl().velocityfound && ConverterControl.getControl().novelocityfound)
		{
			ConverterControl.getControl().print("Error, samples found with velocity and no velocity!", true, true);
			return false;
		}
		
		
		// Sorting comes last so Writer sees regions in a fixed order.
		sortEntries();

		return true;
	}

	void maxRand(int r)
	{
		maxrand = Math.max(maxrand, r);
	}
	
	void maxVelocity(int r)
	{
		maxvelocity = Math.max(maxvelocity, r);
	}

	//=================================================
	// Collects the files directly inside the folder
	//=================================================
	public void constructFiles(File folder)
	{
		// Only the folder's own files are taken, and listFiles gives no set order; order is
		// imposed later by sortEntries.
		File[] listOfFiles = folder.listFiles();

		for(int i = 0; i < listOfFiles.length; i++)
		{
			if(listOfFiles[i].isFile())
			{
				ConverterControl.getControl().print("File " + listOfFiles[i].getName(), false, false);
				files.add(listOfFiles[i]);
			}
			else if(listOfFiles[i].isDirectory())
			{
				// subfolders are not traversed
			}
		}
	}
	

	/**
	 * Rebuilds entries ordered by rand, then velocity index, then key in usedkeys order, keeping
	 * list order among equals. Entries outside these loops are dropped, for example files whose
	 * key lookup failed, since key -1 is never in usedkeys.
	 */
	public void sortEntries()
	{
		List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
		for(int m = 0; m <= maxrand; m ++)
		{
			for(int v = 0; v <= maxvelocity; v ++)
			{
				for(int i = 0; i < usedkeys.size(); i ++)
				{
					int key = usedkeys.get(i);
					for(int j = 0; j < entries.size(); j ++)
					{
						KeyEntry entry = entries.get(j);
						if(entry.rand == m && entry.velocityindex == v && entry.key == key) usedentries.add(entry);
					}
				}
			}
		}
		
		entries = usedentries;
	}
	
	/**
	 * Splits the velocity range 0-127 evenly among the samples of each key,
	 * separately for every round robin, ordered by velocity index.
	 */
	
	public void calculateVelocitiesMultisample()
	{
		for(int m = 1; m <= maxrand; m ++)
		{
			for(int i = 0; i < usedkeys.size(); i ++)
			{
				int key = usedkeys.get(i);

				List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
				List<KeyEntry> sortedentries = new ArrayList<KeyEntry>();

				for(int j = 0; j < entries.size(); j ++)
				{
					KeyEntry entry = entries.get(j);
					if(entry.rand == m && entry.key == key) usedentries.add(entry);
				}

				int numsamples = usedentries.size();
				int startsize = usedentries.size();

				// Selection sort by velocityindex: each pass takes the lowest remaining entry, and
				// ties keep list order because only a strictly lower value replaces the pick.
				for(int k = 0; k < startsize; k ++)
				{
					KeyEntry lowestentry = null;
					int lowestvelocity = 1000000;

					for(int i1 = 0; i1 < usedentries.size(); i1 ++)
					{
						KeyEntry entry = usedentries.get(i1);
						if(entry.velocityindex < lowestvelocity)
						{
							lowestvelocity = entry.velocityindex;
							lowestentry = entry;
						}
					}

					if(lowestentry != null)
					{
						sortedentries.add(lowestentry);
						usedentries.remove(lowestentry);
					}
				}

				// Integer split of 0-127: with 3 samples n=0 gives 0-41, n=1 gives 42-83 and n=2
				// gives 84-127; the last high edge is forced to 127 because (3*127)/3-1 would give
				// 126.
				for(int n = 0; n < sortedentries.size(); n ++)
				{
					int lowrange = (n*127)/(sortedentries.size());
					int highrange = ((n+1)*127)/(sortedentries.size())-1;
					
					if (n == sortedentries.size()-1) highrange = 127;
					KeyEntry entry = sortedentries.get(n);
					entry.setVelocity(n, lowrange, highrange, numsamples);
				}
			}
		}

	}
	
	/**
	 * Same ordering and split as calculateVelocitiesMultisample, but entries are grouped by key
	 * only, whatever their rand.
	 */
	public void calculateVelocities()
	{
		for(int i = 0; i < usedkeys.size(); i ++)
		{
			int key = usedkeys.get(i);

			List<KeyEntry> usedentries = new ArrayList<KeyEntry>();
			List<KeyEntry> sortedentries = new ArrayList<KeyEntry>();

			for(int j = 0; j < entries.size(); j ++)
			{
				KeyEntry entry = entries.get(j);
				if(entry.key == key) usedentries.add(entry);
			}
			int numsamples = usedentries.size();
			int startsize = usedentries.size();

			for(int k = 0; k < startsize; k ++)
			{
				KeyEntry lowestentry = null;
				int lowestvelocity = 1000000;

				for(int n = 0; n < usedentries.size(); n ++)
				{
					KeyEntry entry = usedentries.get(n);
					if(entry.velocityindex < lowestvelocity)
					{
						lowestvelocity = entry.velocityindex;
						lowestentry = entry;
					}
				}

				if(lowestentry != null)
				{
					sortedentries.add(lowestentry);
					usedentries.remove(lowestentry);
				}
			}

			for(int m = 0; m < sortedentries.size(); m ++)
			{
				int lowrange = (m*127)/(sortedentries.size());
				int highrange = ((m+1)*127)/(sortedentries.size())-1;
				
				if (m == sortedentries.size()-1) highrange = 127;
				KeyEntry entry = sortedentries.get(m);
				entry.setVelocity(m, lowrange, highrange, numsamples);
			}
		}
	}
	
	/**
	 * Returns true on the first listed key where two different file names share the same
	 * velocityindex and rand, or where an entry's velocityindex is -1. The map key joins both
	 * values, e.g. "2_1" for layer 2 and rand 1, and put hands back the name stored earlier under
	 * it.
	 */
	public boolean badVelocityDuplicates()
	{
		for(int i = 0; i < duplicatedkeys.size(); i ++)
		{
			int key = duplicatedkeys.get(i);

			// One file a velocity layer and round robin; round robin copies of that file are allowed.
			HashMap<String,String> usedvelocities = new HashMap<String,String>();
			for(int j = 0; j < entries.size(); j ++)
			{
				KeyEntry entry = entries.get(j);
				if(entry.key == key)
				{
					String usedname = usedvelocities.put(entry.velocityindex + "_" + entry.rand, entry.name);
					if(entry.velocityindex == -1)
					{
						ConverterControl.getControl().print("Warning!!! Unset velocity for velocity-affected file " + entry.name, true);
						return true;
					}
					else if(usedname != null && !usedname.equals(entry.name))
					{
						ConverterControl.getControl().print("Warning!!! Duplicate velocity for file " + entry.name, true);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Appends to duplicatedkeys on every call but to usedkeys only once, found by a linear search.
	 */
	void addkey(int key)
	{
		duplicatedkeys.add(key);

		for(int i = 0; i < usedkeys.size(); i ++)
		{
			if(usedkeys.get(i) == key) return;
		}
		usedkeys.add(key);
	}

	/**
	 * Each file whose key lookup succeeds bumps the static samplesexecuted counter; files without
	 * a key are reported and kept out of usedkeys but still get an entry in calculateEntries.
	 */
	public void calculateUsedKeys()
	{
		for(int i = 0; i < files.size(); i ++)
		{
			File file = files.get(i);
			if(file == null || file.getName() == null)
			{
				continue;
			}
			String name = file.getName();
			int key = ConverterControl.getControl().dictionaryhandler.getKeyFor(name);
			if(key < 0)
			{
				ConverterControl.getControl().print("Key number not found for: " + name, true);
			}
			else 
			{
				ConverterControl.samplesexecuted ++;
				addkey(key);
			}


		}
	}

	/**
	 * Each KeyEntry constructor reads key, velocity and rand from the name and raises maxvelocity
	 * and maxrand, so the maxima are only valid after this loop.
	 */
	public void calculateEntries()
	{
		for(int i = 0; i < files.size(); i ++)
		{
			File file = files.get(i);
			if(file == null || file.getName() == null) continue;
			String name = file.getName();
			KeyEntry entry = new KeyEntry(name);
			entries.add(entry);
		}
	}

	/* Fill out missing round robins.
	 * If a key and velocity layer has 3 samples but maxrand is 5,
	 * copies of the existing samples are added, cycling through them:
	 * rand 4 = sample 1
	 * rand 5 = sample 2
	 */
	
	public void fillOutRoundRobin()
	{
		for(int v = 0; v <= maxvelocity; v ++)
		{
			for(int m = 1; m <= 1; m ++)
			{
				for(int i = 0; i < usedkeys.size(); i ++)
				{
					int key = usedkeys.get(i);

					List<KeyEntry> usedentries = new ArrayList<KeyEntry>();


					for(int j = 0; j < entries.size(); j ++)
					{
						KeyEntry entry = entries.get(j);
						if(entry.velocityindex == v && entry.key == key) usedentries.add(entry);
					}

					// startsize counts this key and layer's entries across all rands, and
					// foundsize adds any entries whose rand is above startsize.
					int startsize = usedentries.size();

					if(startsize == 0) continue; // no entries

					int foundsize = startsize;
					//***COUNT ENTRIES WITH HIGHER RANDS***
					for(int g = startsize + 1; g <= maxrand; g ++)
					{
						for(int h = 0; h < entries.size(); h ++)
						{
							KeyEntry entry = entries.get(h);
							if(entry.rand == g && entry.velocityindex == v && entry.key == key) foundsize ++;
						}
					}//**********************************************
					// When fewer than maxrand samples are found, copies are numbered startsize+1
					// up to maxrand.
					if(foundsize < maxrand)
					{

						// h wraps to 0 at the end of usedentries, so copies cycle through the
						// found samples; each copy reads its properties again from the name, then
						// takes rand g.
						for(int g = startsize + 1, h = 0; g <= maxrand; g ++, h ++ )
						{
							if(h >= usedentries.size()) h = 0;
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
	 * Every entry of one key gets the same range, since it depends only on the key and usedkeys.
	 */
	public void calculateLoHiKey()
	{
		for(int i = 0; i < entries.size(); i ++)
		{
			KeyEntry entry = entries.get(i);		
			int centerkey = entry.key;
			entry.lokey = getLoKey(centerkey);
			entry.hikey = getHiKey(centerkey);
		}
	}
	
	/**
	 * Without stretch mode each sample covers only its own key. Otherwise the lower edge moves
	 * about halfway down to the next lower used key: key 60 with 56 below gives 58, and with 55
	 * below also gives 58. A neighbour one key away, or none at all, leaves the key unchanged.
	 */
	public int getLoKey( int key )
	{
		if(!ConverterControl.getControl().stretchmode) return key;
		int nextlowest = -1;
		int difference;
		
		for(int i = 0; i < usedkeys.size(); i ++)
		{
			int ck = usedkeys.get(i);
			if(ck < key && ck > nextlowest && ck >=0)
			{
				nextlowest = ck;
			}
		}
		
		if(nextlowest == -1) return key;
		
		difference = key - nextlowest;
		if(difference <= 1) return key;
		
		int result;
		
		if(difference % 2 == 1) result = key - (difference/2);
		else result = key - ((difference)/2); 

		return result;
	}
	
	/**
	 * Matches getLoKey so neighbouring ranges meet without overlap: 56 with 60 above gives 57 (60
	 * starts at 58), and 55 with 60 above gives 55+2=57. A neighbour one or two keys away, or none
	 * above, leaves the key unchanged.
	 */
	public int getHiKey( int key )
	{
		if(!ConverterControl.getControl().stretchmode) return key;
		
		// 129 marks that no higher used key has been found yet.
		int nexthighest = 129;
		int difference;
		
		for(int i = 0; i < usedkeys.size(); i ++)
		{
			int ck = usedkeys.get(i);
			if(ck > key && ck < nexthighest && ck >=0)
			{
				nexthighest = ck;
			}
		}
		
		if(nexthighest == 129) return key;
		
		difference = nexthighest - key; 
		if(difference <= 2) return key;
		
		int result;
		
		if(difference % 2 == 1) result = key + (difference/2);
		else result = key - 1 + (difference/2); 

		return result;
	}
	
	//====================
	// KEYENTRY INNER CLASS
	//=========================================================================
	class KeyEntry
	{
		String name;
		int key = -1;
		int hikey = -1;
		int lokey = -1;
		int lovel = 0;
		int hivel = 127;
		boolean velset = false;
		int velocityindex = -1;
		int volume = 0;
		int rand = 0;

		/**
		 * One region: a file name with its key, velocity layer and round robin, plus the ranges
		 * and volume Writer emits. Building one calls the outer maxRand and maxVelocity, so every
		 * entry feeds the shared maxima.
		 */
		public KeyEntry( String fileName )
		{
			name = fileName;
			calculateProperties();
		}

		/**
		 * True when key and velocity layer agree; rand and name are ignored.
		 */
		public boolean matches( KeyEntry entry )
		{
			if(entry.key == key && entry.velocityindex == velocityindex) return true;

			return false;
		}
		
		/**
		 * Takes the even split, then lets the dictionary override only the inner edges: lovel when
		 * this is not the bottom layer and hivel when it is not the top, each only if the lookup
		 * returns 0 or more. Volume lowers quieter layers more: with normalization 6, range 0-41
		 * gives round(0.84*6)=5 and 84-127 gives round(0.17*6)=1.
		 */
		void setVelocity(int order, int lo, int hi, int numsamples)
		{
			lovel = lo;
			hivel = hi;
			
			int readvelmin = ConverterControl.getControl().dictionaryhandler.getVelocityAlgorithmMinFor(order, numsamples);
			if(readvelmin >= 0 && lovel > 0) lovel = readvelmin;
			int readvelmax = ConverterControl.getControl().dictionaryhandler.getVelocityAlgorithmMaxFor(order, numsamples);
			if(readvelmax >= 0 && hivel < 127) hivel = readvelmax;
			
			if(ConverterControl.getControl().getDoubleNormalization() == 0)
				volume = 0;
			else volume = (int) Math.round((1.0 - (lovel+hivel)/2.0/127.0) * ConverterControl.getControl().getDoubleNormalization());
			
			velset = true;
		}
		
		void calculateProperties()
		{
			calculateKey();
			calculateVelocity();
			calculateRand();
			
			// Ranges default to the key itself until calculateLoHiKey sets them.
			if(hikey == -1) hikey = key;
			if(lokey == -1) lokey = key;
		}

		void calculateVelocity()
		{
			velocityindex = ConverterControl.getControl().dictionaryhandler.getVelocityFor(name);
			
			// A missing velocity is treated as layer 0, which also raises maxvelocity to at least
			// 0.
			if(velocityindex < 0) velocityindex = 0;
			maxVelocity(velocityindex);
		}

		void calculateKey()
		{
			key = ConverterControl.getControl().dictionaryhandler.getKeyFor(name);
		}

		void calculateRand()
		{
			rand = ConverterControl.getControl().dictionaryhandler.getRandFor(name);
			maxRand(rand);
		}
	}
	//=========================================================================
}
