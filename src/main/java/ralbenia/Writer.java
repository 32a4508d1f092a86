/*
 * Builds an SFZ instrument definition as an ordered list of text elements, then writes that list
 * to a file one element per line. The constructor and reset fill the list with the control and
 * global header, reading the sample path, attack and release from ConverterControl. extractData,
 * or the alternative extractDataExperiment, then appends group and region opcodes for each Results
 * entry. writeTo runs extractData followed by writeData on the shared list, so a second writeTo
 * without reset writes the earlier groups again.
 */
package ralbenia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ralbenia.Results.KeyEntry;

public class Writer {
	
	/**
	 * Kept as a field so that the finally block in writeData can close whatever writer the current
	 * call opened.
	 */
	BufferedWriter filewriter;
	/**
	 * Ordered output elements. writeData adds a line break after every element, so each "\n"
	 * element becomes a blank line in the file.
	 */
	List<String> validinput = new ArrayList<String>();
	
	/**
	 * A leading backslash is stripped from the relative path, so "\samples" is written as
	 * default_path=samples.
	 */
	public Writer(ConverterControl control){
		validinput.add("<control>");
		validinput.add("\n");
		String path=control.pathrelative;
		if(path.startsWith("\\")){path=path.substring(1);}
		validinput.add("default_path="+path);
		validinput.add("\n");
		validinput.add("<global>");
		validinput.add("\n");
		validinput.add("\n");
		validinput.add("ampeg_attack="+control.getAttack());
		validinput.add("\n");
		validinput.add("ampeg_release="+control.getRelease());
		validinput.add("\n");
		validinput.add("ampeg_dynamic=1");
		validinput.add("\n");
		validinput.add("\n");
		validinput.add("volume=0");
		validinput.add("\n");
		validinput.add("\n");
	}
	
	/**
	 * Discards every group added so far and rebuilds the same header, reading from
	 * ConverterControl.getControl() rather than a passed-in control. Call it before reusing this
	 * writer for another file.
	 */
	public void reset(){
		validinput=new ArrayList<String>();
		validinput.add("<control>");
		validinput.add("\n");
		String path=ConverterControl.getControl().pathrelative;
		if(path.startsWith("\\")){path=path.substring(1);}
		validinput.add("default_path="+path);
		validinput.add("\n");
		validinput.add("<global>");
		validinput.add("\n");
		validinput.add("\n");
		validinput.add("ampeg_attack="+ConverterControl.getControl().getAttack());
		validinput.add("\n");
		validinput.add("ampeg_release="+ConverterControl.getControl().getRelease());
		validinput.add("\n");
		validinput.add("ampeg_dynamic=1");
		validinput.add("\n");
		validinput.add("\n");
		validinput.add("volume=0");
		validinput.add("\n");
		validinput.add("\n");
	}
	
	/**
	 * With maxrand of 1 or less, every entry goes into one group. Otherwise each entry whose rand
	 * is 1 opens its own group and becomes sequence position 1. Then, for each position n from 2
	 * to maxrand, a matching entry is searched for in slot n first and then in the following
	 * slots, wrapping round. For example, with maxrand 3 and n=3, the slots are tried in the order
	 * 3, 1, 2.
	 */
	public void extractDataExperiment(Results results) {
		if(results.maxrand<=1){
			validinput.add("<group> //Begin Group for entire instrument");
			validinput.add("\n");
			validinput.add("\n");
			for(int i=0;i<results.entries.size();i++){
				KeyEntry entry=results.entries.get(i);
				validinput.add("<region>");
				validinput.add("sample="+entry.name);
				validinput.add("lokey="+entry.lokey);
				validinput.add("hikey="+entry.hikey);
				validinput.add("pitch_keycenter="+entry.key);
				validinput.add("lovel="+entry.lovel);
				validinput.add("hivel="+entry.hivel);
				validinput.add("volume="+entry.volume);
				validinput.add("\n");
			}
			return;
		}
		for(int i=0;i<results.entries.size();i++){
			KeyEntry entry=results.entries.get(i);
			if(entry.rand==1){
				validinput.add("<group> //Begin Group");
				validinput.add("\n");
				validinput.add("key="+entry.key);
				validinput.add("<region>");
				validinput.add("sample="+entry.name);
				validinput.add("lokey="+entry.lokey);
				validinput.add("hikey="+entry.hikey);
				validinput.add("pitch_keycenter="+entry.key);
				validinput.add("lovel="+entry.lovel);
				validinput.add("hivel="+entry.hivel);
				validinput.add("volume="+entry.volume);
				double lorand = (0)/(double)results.maxrand;
				double hirand = (1)/(double)results.maxrand;
				lorand=0;
				if(1==results.maxrand){
					hirand=1;
				}
				validinput.add("lorand="+lorand+" hirand="+hirand);
				validinput.add("seq_length="+results.maxrand);
				validinput.add("seq_position="+1);
				validinput.add("\n");
				for(int n=2;n<=results.maxrand;n++){
					int m=n;
					boolean found=false;
					// look for a matching entry in slot m, moving on to the next slot (wrapping) if none exists
					for(int c=1;c<=results.maxrand&&!found;){
						if(!found){
							if(c>1){
								m++;
								if(m>results.maxrand){ m=1; }
							}
							c++;
							for(int x=0;x<results.entries.size()&&!found;x++){
								KeyEntry otherentry=results.entries.get(x);
								if(otherentry.rand==m&&otherentry.matches(entry)){
									validinput.add("<region>");
									validinput.add("sample="+otherentry.name);
									validinput.add("lokey="+otherentry.lokey);
									validinput.add("hikey="+otherentry.hikey);
									validinput.add("pitch_keycenter="+otherentry.key);
									validinput.add("lovel="+otherentry.lovel);
									validinput.add("hivel="+otherentry.hivel);
									validinput.add("volume="+otherentry.volume);
									// The unit random range is split evenly by position. With
									// maxrand 4 and m=2, this gives lorand=0.25 and hirand=0.5.
									// The first and last slots are pinned to exact 0 and 1, so
									// rounding cannot leave gaps at the ends.
									double lorand2 = (double)(m-1)/results.maxrand;
									double hirand2 = (double)m/results.maxrand;
									if(m==1){lorand2=0;}
									if(m==results.maxrand){hirand2=1;}
									validinput.add("lorand="+lorand2+" hirand="+hirand2);
									validinput.add("seq_length="+results.maxrand);
									validinput.add("seq_position="+m);
									validinput.add("\n");
									found=true;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * maxrand 0 means there are no variants, so all entries share one group. Otherwise one group
	 * is written per position m from 1 to maxrand, and it holds only the entries whose rand equals
	 * m. Entries with rand outside that range are not written at all.
	 */
	public void extractData(Results results){
		if(results.maxrand==0){
			validinput.add("<group> //Begin Group for entire instrument");
			validinput.add("\n");
			validinput.add("\n");
			for(int i=0;i<results.entries.size();i++){
				KeyEntry entry=results.entries.get(i);
				validinput.add("<region>");
				validinput.add("sample="+entry.name);
				validinput.add("lokey="+entry.lokey);
				validinput.add("hikey="+entry.hikey);
				validinput.add("pitch_keycenter="+entry.key);
				validinput.add("lovel="+entry.lovel);
				validinput.add("hivel="+entry.hivel);
				validinput.add("volume="+entry.volume);
				validinput.add("\n");
			}
			return;
		}
		for(int m=1;m<=results.maxrand;m++){
			validinput.add("<group> //Begin Group "+m);
			validinput.add("\n");
			validinput.add("\n");
			// Without round mode, each group owns a slice of the random range. With maxrand 3 and
			// m=2, this gives lorand 0.333... and hirand 0.666.... In round mode, the groups
			// instead play in turn by seq_position.
			if(!ConverterControl.getControl().roundmode){
				double lorand = (double)(m-1)/results.maxrand;
				double hirand = (double)m/results.maxrand;
				if(m==1){lorand=0;}
				if(m==results.maxrand){hirand=1;}
				validinput.add("lorand="+lorand+" hirand="+hirand);
				validinput.add("\n");
				validinput.add("group_label=gr_"+m);
				validinput.add("\n");
			}
			else{
				validinput.add("seq_length="+results.maxrand);
				validinput.add("\n");
				validinput.add("seq_position="+m);
				validinput.add("\n");
				validinput.add("group_label=gr_"+m);
				validinput.add("\n");
			}
			validinput.add("\n");
			validinput.add("\n");
			for(int i=0;i<results.entries.size();i++){
				KeyEntry entry=results.entries.get(i);
				if(entry.rand==m){
					validinput.add("<region>");
					validinput.add("sample="+entry.name);
					validinput.add("lokey="+entry.lokey);
					validinput.add("hikey="+entry.hikey);
					validinput.add("pitch_keycenter="+entry.key);
					validinput.add("lovel="+entry.lovel);
					validinput.add("hivel="+entry.hivel);
					validinput.add("volume="+entry.volume);
					validinput.add("\n");
				}
			}
			
		}
	
	}
	
	/**
	 * Appends to the list this writer already holds, so the output also contains whatever was
	 * built before this call.
	 */
	public void writeTo(Results results, File outputfile) throws IOException {
		extractData(results);
		writeData(outputfile,validinput);
	}
	
	/**
	 * Each element is written followed by a line break, so a "\n" element produces a blank line. A
	 * file that cannot be opened or written is thrown back to the caller, and the writer is closed
	 * either way.
	 */
	public void writeData(File outputfile, List<String> validinput) throws IOException {
		// If creating the file fails, the stack trace is printed and execution continues; opening
		// the FileWriter below then reports the failure.
		if(!outputfile.exists()){
			try {
				outputfile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			filewriter=new BufferedWriter(new FileWriter(outputfile.getCanonicalPath()));
		} catch (FileNotFoundException e) {
			try {
				outputfile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		try{
			for(int i=0;i<validinput.size();i++){
				try {
					String currentline=validinput.get(i);
					// A null or empty element ends the write early, and any later elements are
					// dropped. The finally block still closes the writer, which flushes the lines
					// already written.
					if(currentline==null||currentline.equalsIgnoreCase("")){return;}
					filewriter.write(currentline);
					filewriter.newLine();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			filewriter.flush();
			filewriter.close();
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}finally{
			filewriter.close();
		}
	}
}
