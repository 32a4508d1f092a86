package ralbenia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Dictionary takes a lot as input as arguments,
 * and stores for lines that affect the result for output
 */

public class Dictionary {

	//used to read dictionary files
	BufferedReader configfile;
	
	//general
	HashMap<String,Integer> keys;
	/**
	 * Maps a lowercased notation to a velocity index from 0 to 127.
	 */
	HashMap<String,Integer> velocities;
	
	//velocity algorithm
	List<Algorithm> valgorithms;
	
	//reverse lookups
	HashMap<Integer,String> notations;
	
	public Dictionary() {
		keys = new HashMap<String,Integer>();
		valgorithms = new ArrayList<Algorithm>();
		velocities = new HashMap<String,Integer>();
		notations = new HashMap<Integer,String>();
	}
	/**
	 * Reads one "notation=number" line. The notation is lowercased and must not already be in use.
	 * The number must parse as an int from 0 to 127, or keyi is -1 and the line is rejected.
	 */
	public void parseline(String line) throws Exception{
		
		if (!line.contains("="))
			throw new Exception();
		// "a=b=c" splits into three parts and is rejected. "a=" splits into one part, because
		// split drops trailing empty strings, so it is rejected too.
		String params[] = line.split("=");
		
		if (params.length != 2)
			throw new Exception();
		
		String notation = params[0].toLowerCase(); //lookups will be all the "Same"
		String key = params[1];
		int keyi = -1;
		
		try {
			keyi = Integer.parseInt(key);
			
			if (keyi < 0 || keyi > 127)
				throw new Exception();
		}
		
		catch (NumberFormatException e) {
		}
		catch (Exception e) {
			keyi = -1;
		}
		
		if (keyi < 0) {
			throw new Exception();
		}
		
		//validation
		if (notationUsed(notation)) {
			ConverterControl.getControl().print("Duplicate entry! Notation " + notation + " is used. Line: " + line, true);
			throw new Exception();
		}
		
		keys.put(notation, keyi);
		// Reverse map from key number to notation. If two notations share a number, the later line
		// wins here.
		notations.put(keyi, notation);
	}
	/**
	 * Same rules as parseline, but the separator is ":". Duplicate labels are not rejected; the
	 * later line overwrites the earlier one.
	 */
	public void parsevelocityline(String line) throws Exception{
		
		if (!line.contains(":"))
			throw new Exception();
		String params[] = line.split(":");
		
		if (params.length != 2)
			throw new Exception();
		
		String label = params[0].toLowerCase(); //lookups will be all the "Same"
		String index = params[1];
		int indexi = -1;
		
		try {
			indexi = Integer.parseInt(index);
			
			if (indexi < 0 || indexi > 127)
				throw new Exception();
		}
		
		catch (NumberFormatException e) {
		}
		catch (Exception e) {
			indexi = -1;
		}
		
		if (indexi < 0) {
			throw new Exception();
		}
		
		velocities.put(label, indexi);
	}
	/**
	 * Splits a file name on "_" and cuts each part at its first ".". For example "piano_c4.wav"
	 * checks "piano" and "c4". A name with no "_" returns -1 without a message. On a second match
	 * the first match is kept.
	 */
	public int getKeyFor(String string){
		if (string == null)
			return -1;
		//target will end with the base key.
		String params[] = string.split("_");
		if (params.length < 2)
			return -1;
		int result = -1;
		for (int j = 0; j < params.length; j++) {
			String line = params[j];
			if (line.contains(".")) {
				line = line.split("\\.")[0];
			}
			Integer intz = keys.get(line.toLowerCase());
			if (intz != null) {
				if (result >= 0) { //two input keys used
					ConverterControl.getControl().print("Duplicate base keys for line: " + string, true);
					break;
				}
				result = intz;
			}
		}
		if (result == -1) {
			ConverterControl.getControl().print("No base key found for file: " + string, true);
		}
		return result;
	}
	/**
	 * Every call that gets past the "_" check sets either velocityfound or novelocityfound.
	 * Results treats having both set as an error.
	 */
	public int getVelocityFor(String string){
		if (string == null)
			return -1;
		//target will end with the base key.
		String params[] = string.split("_");
		if (params.length < 2)
			return -1;
		int result = -1;
		for (int j = 0; j < params.length; j++) {
			String line = params[j];
			if (line.contains(".")) {
				line = line.split("\\.")[0];
			}
			Integer intz = velocities.get(line.toLowerCase());
			if (intz != null) {
				ConverterControl.getControl().velocityused = true;
				if (result >= 0) {
					ConverterControl.getControl().print("Duplicate base velocities for line: " + string, true);
					break;
				}
				result = intz;
			}
		}
		
		if (result < 0) {
			ConverterControl.getControl().novelocityfound = true;
		}
		else {
			ConverterControl.getControl().velocityfound = true;
		}
		return result;
	}
	/**
	 * Returns the maximum that the matching algorithm lists for velocity index veloc. Returns -1
	 * when no algorithm has exactly numsamples entries or veloc is not listed.
	 */
	public int getVelocityAlgorithmMaxFor(int veloc, int numsamples) {
		if (numsamples <= 0)
			return -1;
		if (valgorithms == null)
			return -1;
		Algorithm alg = getAlgorithm(numsamples);
		if (alg == null)
			return -1;
		else
			if (alg.get(veloc) != -1) //if nothing available, just treat as -1
				return alg.get(veloc);
				else
					return -1;
	}
	/**
	 * The minimum is one above the maximum of the nearest lower listed index. For example, with
	 * 0=40 and 1=90, the minimum for index 1 is 41. Index 0 always starts at 0.
	 */
	public int getVelocityAlgorithmMinFor(int veloc, int numsamples) {
		if (numsamples <= 0)
			return -1;
		if (valgorithms == null)
			return -1;
		if (veloc == 0)
			return 0;
		Algorithm alg = getAlgorithm(numsamples);
		if (alg == null)
			return -1;
		else {
			for (int i = veloc-1; i >= 0; i--) {
				if (alg.get(i) != -1)
					return alg.get(i)+1;
			}
			return -1;
		}
	}
	/**
	 * Returns the first algorithm whose entry count equals numsamples, in file order.
	 */
	Algorithm getAlgorithm(int numsamples) {
		for (int i = 0; i < valgorithms.size(); i++) {
			Algorithm alg = valgorithms.get(i);
			if (alg != null && alg.appropriate(numsamples))
				return alg;
		}
		return null;
	}
	/**
	 * Returns the round-robin number from a part such as "rr3", or 0 when there is none. On a
	 * second positive match the first is kept.
	 */
	public int getRandFor(String string){
		if (string == null)
			return 0;
		//target will end with the base key.
		String params[] = string.split("_");
		if (params.length < 2)
			return 0;
		int result = 0;
		for (int j = 0; j < params.length; j++) {
			String line = params[j];
			if (line.contains(".")) {
				line = line.split("\\.")[0];
			}
			Integer intz = roundRobin(line.toLowerCase());
			if (intz != null) {
				if (result > 0 && intz > 0) { //two round robins used
					ConverterControl.getControl().print("Duplicate round robins for line: " + string, true);
					break;
				}
				else if (intz > 0)
					result = intz;
			}
		}
		return result;
	}
	/**
	 * Input is already lowercased, so "RR2" also matches. "rr" on its own, or "rr" followed by a
	 * non-number, gives 0.
	 */
	int roundRobin(String line) {
		if (line.length() < 3)
			return 0;
		if (!line.startsWith("rr"))
			return 0;
		String current = line.substring(2);
		try {
			return Integer.parseInt(current);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	private boolean notationUsed(String notation) {
		if (keys.get(notation) != null)
			return true;
		return false;
	}
	private boolean keyUsed(int keyi) {
		if (notations.get(keyi) != null)
			return true;
		return false;
	}
	/**
	 * Resets keys and notations only. Velocities and algorithms are left alone. The header line is
	 * skipped. Bad lines are logged and skipped, so one bad line does not stop the load. A file that
	 * cannot be opened is thrown back to the caller, here and in the two loads below.
	 */
	public void construct(File file) throws FileNotFoundException{
		keys = new HashMap<String,Integer>();
		notations = new HashMap<Integer,String>();
		
		//if dictionary doesn't exist, we can't build it
		if (!file.exists()) {
			ConverterControl.getControl().print("Dictionary not found.", true);
			return;
		}
		
		//retrieve dictionary settings
		try {
			configfile = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw e;
		}
		
		String line;
		try {
			
			while ((line = configfile.readLine()) != null) {
				if(line.equalsIgnoreCase("Notation=KeyNumber"))
					continue;
				try {
					parseline(line);
				} catch (Exception e) {
					ConverterControl.getControl().print("Invalid dictionary setting for line: " + line, true);
				}
			}
			configfile.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ConverterControl.getControl().print("Dictionary parsed successfully!", false);
		// Reached only when the file exists, even if reading failed part way.
		constructed = true;
	}
	boolean constructed = false;
	/**
	 * Resets velocities only. The header line "Label:VelocityOrder" is skipped.
	 */
	public void constructVelocities(File file) throws FileNotFoundException{
		velocities = new HashMap<String,Integer>();
		
		//if dictionary doesn't exist, we can't build it
		if (!file.exists()) {
			ConverterControl.getControl().print("Velocity dictionary not found.", true);
			return;
		}
		
		//retrieve dictionary settings
		try {
			configfile = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw e;
		}
		
		String line;
		try {
			
			while ((line = configfile.readLine()) != null) {
				if(line.equalsIgnoreCase("Label:VelocityOrder"))
					continue;
				try {
					parsevelocityline(line);
				} catch (Exception e) {
					ConverterControl.getControl().print("Invalid velocity dictionary setting for line: " + line, true);
				}
			}
			configfile.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ConverterControl.getControl().print("Velocity dictionary parsed successfully!", false);
	}
	/**
	 * valgorithms is cleared first, so loading a second file replaces the algorithms of the
	 * first.
	 */
	public void constructVelocityAlgorithm(File file) throws FileNotFoundException{
		valgorithms = new ArrayList<Algorithm>();
		//if dictionary doesn't exist, we can't build it
		if (file == null || !file.exists()) {
			ConverterControl.getControl().print("Velocity algorithm dictionary not found.", true);
			return;
		}
		
		//retrieve dictionary settings
		try {
			configfile = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw e;
		}
		
		String line;
		try {
			
			while ((line = configfile.readLine()) != null) {
				if(line.equalsIgnoreCase("Index=MaxVelocity"))
					continue;
				try {
					readvelocityalgorithmline(line);
				} catch (Exception e) {
					ConverterControl.getControl().print("Invalid velocity algorithm setting for line: " + line, true);
				}
			}
			configfile.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ConverterControl.getControl().print("Velocity algorithm dictionary parsed successfully!", false);
	}
	/**
	 * "<algorithm>" (any case) starts a new block. Following lines go to the most recent block,
	 * and lines before the first block are ignored.
	 */
	public void readvelocityalgorithmline(String line) {
		if (line.equalsIgnoreCase("<algorithm>")) {
			valgorithms.add(new Algorithm());
			return;
		}
		//then, all parameters will be added to last algorithm
		if (valgorithms.size() <= 0)
			return;
		valgorithms.get(valgorithms.size()-1).construct(line);
	}
	/**
	 * Maps velocity index to maximum velocity. count counts accepted lines, including repeats of
	 * the same index, and appropriate() matches on that count.
	 */
	class Algorithm {
		
		HashMap<Integer,Integer> velocityalgorithm;
		int count;
		
		public Algorithm() {
			velocityalgorithm = new HashMap<Integer,Integer>();
			count = 0;
		}
		
		public int get(int i) {
			Integer result = velocityalgorithm.get(i);
			if (result != null)
				return result;
			else
				return -1;
		}
		/**
		 * Blank lines and extra "<algorithm>" markers are skipped. Parse errors are logged and do
		 * not stop the load.
		 */
		public void construct(String line) {
			if (line.equalsIgnoreCase("<algorithm>"))
				return;
			if (line.equalsIgnoreCase(""))
				return;
			try {
				parsevelocityalgorithmline(line);
			} catch (Exception e) {
				ConverterControl.getControl().print("Invalid velocity algorithm setting for line: " + line, true);
			}
		}
		
		public boolean appropriate(int c) {
			if (c == count)
				return true;
			return false;
		}
		/**
		 * Reads "index=maxvelocity". Both sides must be ints from 0 to 127, or the line is rejected.
		 */
		public void parsevelocityalgorithmline(String line) throws Exception{

			if (!line.contains("="))
				throw new Exception();
			String params[] = line.split("=");
			
			if (params.length != 2)
				throw new Exception();
			
			String index = params[0];
			String maxvelocity = params[1];
			int indexi = -1;
			
			try {
				indexi = Integer.parseInt(index);
				if (indexi < 0 || indexi > 127)
					throw new Exception();
			}
			catch (NumberFormatException e) {
			}
			catch (Exception e) {
				indexi = -1;
			}
			
			int maxvel = -1;
			try {
				maxvel = Integer.parseInt(maxvelocity);
				if (maxvel < 0 || maxvel > 127)
					throw new Exception();
			}
			catch (NumberFormatException e) {
			}
			catch (Exception e) {
				maxvel = -1;
			}
			
			if (indexi < 0)
				throw new Exception();
			
			if (maxvel < 0)
				throw new Exception();
			
			velocityalgorithm.put(indexi, maxvel);
			count++;
		}

	}
}
