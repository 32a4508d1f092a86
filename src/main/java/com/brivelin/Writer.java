/*
 * Turns Results into lines of sample-map text and writes them to a file. reset builds the header
 * from the control's current settings, extractData appends one group per round robin with one
 * region per entry, and writeTo runs extraction and then writing. validinput carries the lines
 * between these calls, so reset must come before extractData for each new map. Condensed mode puts
 * each header, group and region on one line; otherwise each opcode gets its own line.
 */
package com.brivelin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Writer
{
	BufferedWriter filewriter;
	/**
	 * Lines waiting to be written, in output order; writeData puts a line break after each
	 * element.
	 */
	List<String> validinput = new ArrayList<String>();

	static final boolean originalspacing = false;

	/**
	 * Condensed mode starts the list with the control header and the path without its leading
	 * backslash; the other mode adds only the bare header. reset replaces the list in both modes.
	 */
	public Writer ( ConverterControl control )
	{
		String path;

		if (ConverterControl.condensedmode) {
			path = control.pathrelative;
			if(path.startsWith("\\")) path = path.substring(1);
			validinput.add("<control> default_path=" + path);
		} else {
			validinput.add("<control>");

			path = control.pathrelative;

			if(path.startsWith("\\")) path = path.substring(1);
		}
	}

	/**
	 * Replaces validinput with a fresh header. amp_veltrack and pitch_keytrack appear only when
	 * not 100, and offset, volume and tune only when not 0, so default values are left out.
	 */
	public void reset()
	{
		int av = ConverterControl.getControl().getAmpVeltrack();
		int pk = ConverterControl.getControl().getPitchKeytrack();
		long off = ConverterControl.getControl().getOffset();
		double parentvolume = ConverterControl.getControl().getParentVolume();
		int parenttune = ConverterControl.getControl().getParentTune();

		if (ConverterControl.condensedmode) {
			String path;
			path = ConverterControl.getControl().getCurrentPathRelative();
			if(path.startsWith("\\")) path = path.substring(1); //remove leading backslash so path isn't absolute
		
			validinput = new ArrayList<String>();
			validinput.add("<control> default_path=" + path);
			validinput.add(ConverterControl.getControl().getGlobalStringBrackets() + " ampeg_attack=" + ConverterControl.getControl().getAttack()
					+ " ampeg_release=" + ConverterControl.getControl().getRelease()
					+ (av==100?"":" amp_veltrack=" + av)
					+ (pk==100?"":" pitch_keytrack=" + pk)
					+ (off==0?"":" offset=" + off)
					+ (parentvolume==0?"":" " + ConverterControl.getControl().getGlobalString() + "_volume=" + parentvolume)
					+ (parenttune==0?"":" " + ConverterControl.getControl().getGlobalString() + "_tune=" + parenttune));
			// This newline element plus the line break writeData adds leaves a blank line after
			// the header.
			validinput.add("\n");
		} else {
			validinput = new ArrayList<String>();
			
			validinput.add("<control>");

			String path = ConverterControl.getControl().getCurrentPathRelative();
			
			
			if(path.startsWith("\\")) path = path.substring(1); //remove leading backslash so path isn't absolute
			validinput.add("default_path=" + path);

			validinput.add(ConverterControl.getControl().getGlobalStringBrackets());

			validinput.add("ampeg_attack=" + ConverterControl.getControl().getAttack());

			validinput.add("ampeg_release=" + ConverterControl.getControl().getRelease());

			if(av != 100){
				validinput.add("amp_veltrack=" + av);
			}

			if(pk != 100){
				validinput.add("pitch_keytrack=" + pk);
			}

			if(off != 0){
				validinput.add("offset=" + off);
			}

			if(parentvolume != 0){
				validinput.add(ConverterControl.getControl().getGlobalString() + "_volume=" + parentvolume);
			}

			if(parenttune != 0){
				validinput.add(ConverterControl.getControl().getGlobalString() + "_tune=" + parenttune);
			}
			validinput.add("\n");
		}
	}

	/**
	 * Appends to whatever reset left in validinput. With maxrand 0 all entries go into one group;
	 * otherwise group m holds the entries whose rand is m, for m from 1 to maxrand, so entries
	 * with rand 0 are not written.
	 */
	public void extractData ( Results results )
	{
		if (ConverterControl.condensedmode) {
			int m, i;

			if(results.maxrand == 0)
			{
				validinput.add("<group>");
				for(m = 0; m < results.entries.size(); m ++)
				{
					Results.KeyEntry entry = results.entries.get(m);
					// lovel 0 and hivel 127 cover the full range and are left out, and volume
					// appears only when normalization is nonzero.
					validinput.add("<region> sample=" + entry.name
							+ " lokey=" + entry.lokey
							+ " hikey=" + entry.hikey
							+ " pitch_keycenter=" + entry.key + " "
							+ (ConverterControl.getControl().velocityused?
									(entry.lovel==0?"":"lovel=" + entry.lovel + " ") + (entry.hivel==127?"":"hivel=" + entry.hivel + " ")
									:
									" ")
							+ (ConverterControl.getControl().getDoubleNormalization()==0?"":"volume=" + entry.volume + " "));
				}
			}
			else for(m = 1; m <= results.maxrand; m ++)
			{				
				if(results.maxrand > 1)
				{
					if(ConverterControl.getControl().roundmode) {
						// Round mode plays the groups in turn; otherwise each group gets an equal
						// random slice.
						validinput.add("<group> seq_length=" + results.maxrand + " seq_position=" + m + " group_label=rr" + m);
					}
					else {
						double lo, hi;
						// With maxrand 4, group 2 gets 0.25 to 0.5; the first and last edges are
						// pinned to 0 and 1.0.
						lo = (double)(m-1)/results.maxrand;
						hi = (double)m/results.maxrand;
						if(m==1) lo = 0;
						if(m==results.maxrand) hi = 1.000;

						validinput.add("<group> lorand=" + lo + " hirand=" + hi + " group_label=rr" + m);

					}

				}
				else
				{
					// A maxrand of 1 gives one plain group.
					validinput.add("<group>");
				}
				for(i = 0; i < results.entries.size(); i ++)
				{
					Results.KeyEntry entry = results.entries.get(i);
					if(entry.rand == m)
					{
						validinput.add("<region> sample=" + entry.name
								+ " lokey=" + entry.lokey
								+ " hikey=" + entry.hikey
								+ " pitch_keycenter=" + entry.key + " "
								+ (ConverterControl.getControl().velocityused?
										(entry.lovel==0?"":"lovel=" + entry.lovel + " ") + (entry.hivel==127?"":"hivel=" + entry.hivel + " ")
										:
										" ")
								+ (ConverterControl.getControl().getDoubleNormalization()==0?"":"volume=" + entry.volume + " "));
					}
				}
			}

		} else {
		int m, i;

		if(results.maxrand == 0)
		{
			// Same structure as condensed mode, with one opcode per line and a newline element
			// after each header and region.
			validinput.add("<group> //Begin Group for entire instrument");
			validinput.add("\n");

			for(m = 0; m < results.entries.size(); m ++)
			{
				Results.KeyEntry entry = results.entries.get(m);
				validinput.add("<region>");
				validinput.add("sample=" + entry.name);
				validinput.add("lokey=" + entry.lokey);
				validinput.add("hikey=" + entry.hikey);
				validinput.add("pitch_keycenter=" + entry.key);
				if(ConverterControl.getControl().velocityused)
				{
					if(entry.lovel != 0) validinput.add("lovel=" + entry.lovel);
					if(entry.hivel != 127) validinput.add("hivel=" + entry.hivel);
				}
				if(ConverterControl.getControl().getDoubleNormalization() != 0) validinput.add("volume=" + entry.volume);
				validinput.add("\n");
			}
		}
		else for(m = 1; m <= results.maxrand; m ++)
		{
			validinput.add("<group> //Begin Group " + m);
			validinput.add("\n");

			if(results.maxrand > 1)
			{
				if(ConverterControl.getControl().roundmode) {
					validinput.add("seq_length=" + results.maxrand);
					validinput.add("\n");

					validinput.add("seq_position=" + m);
					validinput.add("\n");

					validinput.add("group_label=rr" + m);
					validinput.add("\n");
				}
				else {
					double lo, hi;
					lo = (double)(m-1)/results.maxrand;
					hi = (double)m/results.maxrand;
					if(m==1) lo = 0;
					if(m==results.maxrand) hi = 1.000;

					validinput.add("lorand=" + lo + " hirand=" + hi);
					validinput.add("\n");

					validinput.add("group_label=rr" + m);
					validinput.add("\n");
				}

				validinput.add("\n");
			}
			for(i = 0; i < results.entries.size(); i ++)
			{
				Results.KeyEntry entry = results.entries.get(i);
				if(entry.rand == m)
				{
					validinput.add("<region>");
					validinput.add("sample=" + entry.name);
					validinput.add("lokey=" + entry.lokey);
					validinput.add("hikey=" + entry.hikey);
					validinput.add("pitch_keycenter=" + entry.key);
					if(ConverterControl.getControl().velocityused)
					{
						if(entry.lovel != 0) validinput.add("lovel=" + entry.lovel);
						if(entry.hivel != 127) validinput.add("hivel=" + entry.hivel);
					}
					if(ConverterControl.getControl().getDoubleNormalization() != 0) validinput.add("volume=" + entry.volume);
					validinput.add("\n");
				}
			}
		}
		}
	}

	public void writeTo( Results results, File write ) throws IOException
	{
		// Lines accumulate in validinput, so calling this twice without reset writes the first map
		// again.
		extractData ( results );
		writeData ( write, validinput );
	}

	/**
	 * A file that cannot be opened or written is thrown back to the caller, and the writer is
	 * closed either way.
	 */
	public void writeData ( File write, List<String> input ) throws IOException
	{
		// A creation failure is only printed; opening the writer below then throws if the file
		// still can't be used.
		if(write.exists() == false)
		{
			try {
				write.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// FileWriter truncates an existing file, so earlier content is replaced.
			filewriter = new BufferedWriter(new FileWriter(write.getCanonicalPath() ) );
		} catch (FileNotFoundException e1) {
			try {
				write.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			throw e1;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}

		try {

			for(int i = 0; i < input.size(); i ++)
			{
				try {
					String currentline = input.get(i);
					// Writing stops at the first null or empty string and later lines are skipped;
					// the finally block still closes the writer.
					if(currentline != null && currentline.equalsIgnoreCase("") == false)
					{
						filewriter.write(currentline);
						filewriter.newLine();
					}
					else return;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			filewriter.flush();

			filewriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			filewriter.close();
		}
	}
}
