/*
 * The code loads three text tables and uses them to read sample file names: notations mapped to
 * key numbers from 0 to 127, velocity labels mapped to order indexes, and algorithm blocks that
 * map an index to a maximum velocity. construct, constructVelocities and
 * constructVelocityAlgorithm each replace their table and feed the file line by line to the
 * matching parser, skipping a fixed header line. getKeyFor, getVelocityFor and getRandFor then
 * split a file name on underscores and look up each part. The algorithm getters pick the block
 * whose line count equals the number of samples. Status messages go to the ConverterControl
 * singleton.
 */
package com.brivelin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Dictionary {
	/**
	 * The three loaders share this reader; each load opens it again and closes it after the last
	 * line.
	 */
	BufferedReader configfile;
	HashMap<String,Integer>keys = new HashMap<String,Integer>();
	HashMap<String,Integer>velocities = new HashMap<String,Integer>();
	List<Algorithm>valgorithms = new ArrayList<Algorithm>();
	/**
	 * This is the reverse of keys; when two notations share a key number, it keeps the later one.
	 */
	HashMap<Integer,String>notations = new HashMap<Integer,String>();
	
	/**
	 * Only construct sets this, after it has found and read a notation file.
	 */
	boolean constructed = false;
	
	/**
	 * Accepts lines like "C4=60", storing notation "c4" for key 60. A line throws if it has no "="
	 * or more than one, nothing after the "=", a key outside 0 to 127, or a notation that is
	 * already loaded; construct reports that line and skips it.
	 */
	public void parseline(String line) throws Exception {
		if(!line.contains("=")) throw new Exception();
		String[] params = line.split("=");
		if(params.length != 2) throw new Exception();
		String notation = params[0].toLowerCase();
		String key = params[1];
		
		// A key that is not an integer from 0 to 127 leaves keyi at -1, which the check below rejects.
		int keyi = -1;
		try {
			keyi = Integer.parseInt(key);
			if (keyi < 0 || keyi > 127) throw new Exception();
		} catch (NumberFormatException e) {
		} catch (Exception ex) {
			keyi = -1;
		}
		
		if (keyi < 0) throw new Exception();
		
		if(notationUsed(notation)) {
			ConverterControl.getControl().print("Duplicate entry! Notation " + notation + " is used. Line: " + line,true);
			throw new Exception();
		}
		
		keys.put(notation, keyi);
		notations.put(keyi, notation);
	}
	
	/**
	 * Follows the same rules as parseline but splits on ":", so "ff:2" maps label "ff" to 2. A
	 * repeated label is not rejected; its later index replaces the earlier one.
	 */
	public void parsevelocityline(String line) throws Exception {
		if(!line.contains(":")) throw new Exception();
		String[] params = line.split(":");
		if(params.length != 2) throw new Exception();
		String label = params[0].toLowerCase();
		String index = params[1];
		
		int indexi = -1;
		try {
			indexi = Integer.parseInt(index);
			if (indexi < 0 || indexi > 127) throw new Exception();
		} catch (NumberFormatException e) {
		} catch (Exception ex) {
			indexi = -1;
		}
		
		if (indexi < 0) throw new Exception();
		
		velocities.put(label, indexi);
	}
	
	/**
	 * Splits a name such as "Violin_C4_rr2.wav" on underscores and cuts each part at its first
	 * dot. Each part is looked up in keys without regard to case, so "c4" gives its key here. A
	 * name with fewer than two parts returns -1 with no message. If a second part matches, the
	 * first match is kept and the loop stops.
	 */
	public int getKeyFor(String string) {
		if(string == null) return -1;
		String[] params = string.split("_");
		if(params.length < 2) return -1;
		int result = -1;
		for(int j = 0;j < params.length;j++) {
			String line = params[j];
			if(line.contains(".")) {
				line = line.split("\\.")[0];
			}
			Integer intz = keys.get(line.toLowerCase());
			if(intz != null) {
				if (result >= 0) {
					ConverterControl.getControl().print("Duplicate base keys for line: " + string,true);
					break;
				}
				result = intz;
			}
		}
		if(result == -1) {
			ConverterControl.getControl().print("No base key found for file: " + string,true);
		}
		return result;
		
	}
	/**
	 * Parses the name the same way as getKeyFor but looks parts up in velocities. Any matching
	 * part sets velocityused on the control. For a name of two or more parts, the result sets
	 * either velocityfound or novelocityfound, so over many files both flags can end up true.
	 */
	public int getVelocityFor(String string) {
		if(string == null) return -1;
		String[] params = string.split("_");
		if(params.length < 2) return -1;
		int result = -1;
		for(int j = 0;j < params.length;j++) {
			String line = params[j];
			if(line.contains(".")) {
				line = line.split("\\.")[0];
			}
			Integer intz = velocities.get(line.toLowerCase());
			if(intz != null) {
				ConverterControl.getControl().velocityused = true;
				if (result >= 0) {
					ConverterControl.getControl().print("Duplicate base velocities for line: " + string,true);
					break;
				}
				result = intz;
			}
		}
		if(result < 0) {
			ConverterControl.getControl().novelocityfound = true;
		}
		else {
			ConverterControl.getControl().velocityfound = true;
		}
		return result;
		
	}
	
	
	/**
	 * Returns the maximum velocity that the block for numsamples gives index veloc, or -1 when no
	 * block fits or the block has no entry for that index. With a block of 0=40, 1=80, 2=127 and
	 * three samples, index 2 gives 127.
	 */
	public int getVelocityAlgorithmMaxFor(int veloc, int numsamples) {
		if (numsamples <= 0 || valgorithms == null) return -1;
		Algorithm alg = getAlgorithm(numsamples);
		if(alg == null) return -1;
		else {
			return (alg.get(veloc) != -1) ? alg.get(veloc) : -1;
		}
	}
	
	/**
	 * The lower bound is one more than the maximum at the nearest lower index that has an entry.
	 * With the block above, index 2 gives 81 and index 1 gives 41. An index with no lower entry
	 * gives -1.
	 */
	public int getVelocityAlgorithmMinFor(int veloc, int numsamples) {
		if (numsamples <= 0 || valgorithms == null) return -1;
		if(veloc == 0) return 0;
		Algorithm alg = getAlgorithm(numsamples);
		if(alg == null) return -1;
		else {
			for(int i = veloc-1;i >= 0;i--) {
				if( alg.get(i) != -1 ) {
					return alg.get(i)+1;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Returns the first block whose count equals numsamples, so a later block with the same count
	 * is never used; returns null when no block matches.
	 */
	Algorithm getAlgorithm(int numsamples) {
		for(int i = 0;i < valgorithms.size();i++) {
			Algorithm alg = valgorithms.get(i);
			if (alg == null) continue;
			if(alg.appropriate(numsamples)) {
				return alg;
			}
		}
		return null;
	}
	
	/**
	 * Finds a round-robin number in parts like "rr2" and returns 0 when there is none. A part that
	 * yields 0 or less is ignored. A second positive part stops the loop, and the first one is
	 * kept.
	 */
	public int getRandFor(String string) {
		if(string == null) return 0;
		String[] params = string.split("_");
		if(params.length < 2) return 0;
		int result = 0;
		for(int j = 0;j < params.length;j++) {
			String line = params[j];
			if(line.contains(".")) {
				line = line.split("\\.")[0];
			}
			Integer intz = roundRobin(line.toLowerCase());
			if(intz != null) {
				if (result > 0 && intz > 0) {
					ConverterControl.getControl().print("Duplicate round robins for line: " + string,true);
					break;
				}
				else if (intz > 0) {
					result = intz;
				}
			}
		}
		return result;
		
	}
	/**
	 * A part gives 0 if it is shorter than three characters, does not start with "rr", or has no
	 * integer after it. "rr3" gives 3, and "rr-1" gives -1, which getRandFor ignores.
	 */
	int roundRobin(String line) {
		if(line.length() < 3) {
			return 0;
		}
		if (!line.startsWith("rr")) return 0;
		String current = line.substring(2);
		try { 
			return Integer.parseInt(current);
		} catch (NumberFormatException e) { 
			return 0;
		}
	}
	
	private boolean notationUsed(String notation) {
		if (keys.get(notation) != null) return true;
		else return false;
	}
	
	/**
	 * True when some notation maps to this key number.
	 */
	public boolean keyUsed(int keyi) {
		if (notations.get(keyi) != null) return true;
		else return false;
	}
	
	/**
	 * Resets keys and notations first, so a new load replaces the previous dictionary. The header
	 * line is skipped and bad lines are reported. constructed is set even if some lines failed. A
	 * file that cannot be opened is thrown back to the caller, here and in the two loads below.
	 */
	public void construct(File file) throws FileNotFoundException {
		keys = new HashMap<String,Integer>();
		notations = new HashMap<Integer,String>();
		if(!file.exists()) {
			ConverterControl.getControl().print("Dictionary not found.",true);
		}
		else {
			try {
				configfile = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e1) {
				throw e1;
			}
			try {
				String line;
				while ((line = configfile.readLine()) != null) {
					if(line.equalsIgnoreCase("Notation=KeyNumber")) continue;
					try {
						parseline(line);
					} catch (Exception ex) {
						ConverterControl.getControl().print("Invalid dictionary setting for line: " + line,true);
					}
				}
				configfile.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			ConverterControl.getControl().print("Dictionary parsed successfully!",false);
			constructed = true;
		}
	}
	public void constructVelocities(File file) throws FileNotFoundException {
		velocities = new HashMap<String,Integer>();
		if(!file.exists()) {
			ConverterControl.getControl().print("Velocity dictionary not found.",true);
		}
		else {
			try {
				configfile = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e1) {
				throw e1;
			}
			try {
				String line;
				while ((line = configfile.readLine()) != null) {
					if(line.equalsIgnoreCase("Label:VelocityOrder")) continue;
					try {
						parsevelocityline(line);
					} catch (Exception ex) {
						ConverterControl.getControl().print("Invalid velocity dictionary setting for line: " + line,true);
					}
				}
				configfile.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			ConverterControl.getControl().print("Velocity dictionary parsed successfully!",false);
		}
	}
	/**
	 * valgorithms is cleared first, so each load replaces the algorithms held before.
	 */
	public void constructVelocityAlgorithm(File file) throws FileNotFoundException {
		valgorithms = new ArrayList<Algorithm>();
		if (file == null || !file.exists()) {
			ConverterControl.getControl().print("Velocity algorithm dictionary not found.",true);
		}
		else {
			try {
				configfile = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e1) {
				throw e1;
			}
			try {
				String line;
				while ((line = configfile.readLine()) != null) {
					if(line.equalsIgnoreCase("Index=MaxVelocity")) continue;
					try {
						readvelocityalgorithmline(line);
					} catch (Exception ex) {
						ConverterControl.getControl().print("Invalid velocity algorithm setting for line: " + line,true);
					}
				}
				configfile.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			ConverterControl.getControl().print("Velocity algorithm dictionary parsed successfully!",false);
		}
	}
	/**
	 * A "<algorithm>" line starts a new block, and every other line goes to the newest block.
	 * Lines before the first marker are dropped.
	 */
	public void readvelocityalgorithmline(String line) {
		if (line.equalsIgnoreCase("<algorithm>")) {
			valgorithms.add(new Algorithm());
		}
		else {
			if (valgorithms.size() > 0) valgorithms.get(valgorithms.size()-1).construct(line);
		}
	}
	/**
	 * One block of the velocity algorithm file, mapping each index to a maximum velocity.
	 */
	class Algorithm {
		HashMap<Integer,Integer>velocityalgorithm = new HashMap<Integer,Integer>();
		/**
		 * Counts the lines that parsevelocityalgorithmline accepted, and appropriate compares it
		 * with a sample count. A repeated index still adds one, though it replaces the earlier map
		 * entry.
		 */
		int count = 0;
		
		public Algorithm() {
			
		}
		/**
		 * Returns -1 for an index with no entry, and both algorithm getters treat -1 as missing.
		 */
		public int get(int i) {
			Integer result = velocityalgorithm.get(i);
			if (result != null) return result;
			else return -1;
		}
		public void construct(String line) {
			if(line.equalsIgnoreCase("<algorithm>")) return;
			if(line.equalsIgnoreCase("")) return;
			try {
				parsevelocityalgorithmline(line);
			} catch (Exception ex) {
				ConverterControl.getControl().print("Invalid velocity algorithm setting for line: " + line,true);
			}
		}
		public boolean appropriate(int c) {
			if (c == count) return true;
			else return false;
		}
		/**
		 * Accepts "index=maxvelocity" with both values from 0 to 127, such as "2=127". If either
		 * value is out of range or not an integer, the line throws and construct reports it.
		 */
		public void parsevelocityalgorithmline(String line) throws Exception {
			if(!line.contains("=")) throw new Exception();
			String[] params = line.split("=");
			if(params.length != 2) throw new Exception();
			String index = params[0];
			String maxvelocity = params[1];
			
			int indexi = -1;
			try {
				indexi = Integer.parseInt(index);
				if (indexi < 0 || indexi > 127) throw new Exception();
			} catch (NumberFormatException e) {
			} catch (Exception ex) {
				indexi = -1;
			}
			int maxvel = -1;
			try {
				maxvel = Integer.parseInt(maxvelocity);
				if (maxvel < 0 || maxvel > 127) throw new Exception();
			} catch (NumberFormatException e) {
			} catch (Exception ex) {
				maxvel = -1;
			}
			if (indexi < 0) throw new Exception();
			if (maxvel < 0) throw new Exception();
			velocityalgorithm.put(indexi,maxvel);
			count++;
		}
	}
}
