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
	List<String> validinput = new ArrayList<String>();

	static final boolean originalspacing = false;

	/**
	 * The leading backslash is stripped so default_path stays relative to the output file.
	 */
	public Writer ( ConverterControl control )
	{
		String path;

		if (ConverterControl.condensedmode) {
			path = control.pathrelative;
			if(path.startsWith("\\")) path = path.substring(1);
			validinput.add(new StringBuilder("<control> default_path=").append(path).toString());
		} else {
			validinput.add("<control>");

			path = control.pathrelative;

			if(path.startsWith("\\")) path = path.substring(1);
		}
	}

	/**
	 * Builds the header from the current settings. Opcodes at their default (veltrack and keytrack
	 * 100, offset, volume and tune 0) are left out.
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
		
			// Replaces the buffer so lines from an earlier instrument are not written again.
			validinput = new ArrayList<String>();
			validinput.add(new StringBuilder("<control> default_path=").append(path).toString());
			validinput.add(new StringBuilder(String.valueOf(ConverterControl.getControl().getGlobalStringBrackets())).append(" ").append("ampeg_attack=").append(ConverterControl.getControl().getAttack()).append(" ")
					.append("ampeg_release=").append(ConverterControl.getControl().getRelease())
					.append(av==100?"":new StringBuilder(" amp_veltrack=").append(av).toString())
					.append(pk==100?"":new StringBuilder(" pitch_keytrack=").append(pk).toString())
					.append(off==0?"":new StringBuilder(" offset=").append(off).toString())
					.append(parentvolume==0?"":new StringBuilder(" ").append(ConverterControl.getControl().getGlobalString()).append("_volume=").append(parentvolume).toString())
					.append(parenttune==0?"":new StringBuilder(" ").append(ConverterControl.getControl().getGlobalString()).append("_tune=").append(parenttune).toString())
					.toString()
					);
			validinput.add("\n");
		} else {
			validinput = new ArrayList<String>();
			
			validinput.add("<control>");

			String path = ConverterControl.getControl().getCurrentPathRelative();
			
			
			if(path.startsWith("\\")) path = path.substring(1); //remove leading backslash so path isn't absolute
			validinput.add(new StringBuilder("default_path=").append(path).toString());

			validinput.add(ConverterControl.getControl().getGlobalStringBrackets());

			validinput.add(new StringBuilder("ampeg_attack=").append(ConverterControl.getControl().getAttack()).toString());

			validinput.add(new StringBuilder("ampeg_release=").append(ConverterControl.getControl().getRelease()).toString());

			if(av != 100){
				validinput.add(new StringBuilder("amp_veltrack=").append(av).toString());
			}

			if(pk != 100){
				validinput.add(new StringBuilder("pitch_keytrack=").append(pk).toString());
			}

			if(off != 0){
				validinput.add(new StringBuilder("offset=").append(off).toString());
			}

			if(parentvolume != 0){
				validinput.add(new StringBuilder(String.valueOf(ConverterControl.getControl().getGlobalString())).append("_volume=").append(parentvolume).toString());
			}

			if(parenttune != 0){
				validinput.add(new StringBuilder(String.valueOf(ConverterControl.getControl().getGlobalString())).append("_tune=").append(parenttune).toString());
			}
			validinput.add("\n");
		}
	}

	public void extractData ( Results results )
	{
		if (ConverterControl.condensedmode) {
			int m, i;

			// A maxrand of 0 means no name carried a rand, so all entries go into one group.
			if(results.maxrand == 0)
			{
				validinput.add("<group>");
				for(m = 0; m < results.entries.size(); m ++)
				{
					Results.KeyEntry entry = results.entries.get(m);
					validinput.add(new StringBuilder("<region> sample=").append(entry.name).append(" ")
							.append("lokey=").append(entry.lokey).append(" ")
							.append("hikey=").append(entry.hikey).append(" ")
							.append("pitch_keycenter=").append(entry.key).append(" ")
							.append(	(ConverterControl.getControl().velocityused?
									new StringBuilder(																		
										(entry.lovel==0?"":new StringBuilder("lovel=").append(entry.lovel).append(" ").toString())).append((entry.hivel==127?"":new StringBuilder("hivel=").append(entry.hivel).append(" ").toString())).toString()
									:
									" ")
							)
							.append(	(ConverterControl.getControl().getDoubleNormalization()==0?"":new StringBuilder("volume=").append(entry.volume).append(" ").toString())	)
							.toString());
				}
			}
			else for(m = 1; m <= results.maxrand; m ++)
			{				
				// Round mode cycles groups in sequence. Otherwise each group takes an equal random
				// slice: with maxrand 4, group 2 gets lorand=0.25 and hirand=0.5.
				if(results.maxrand > 1)
				{
					if(ConverterControl.getControl().roundmode) {
						validinput.add(new StringBuilder("<group> seq_length=").append(results.maxrand).append(" ").append("seq_position=").append(m).append(" ").append("group_label=rr").append(m).toString());
					}
					else {
						double lo, hi;
						lo = ((double)(m-1))/((double)results.maxrand);
						hi = ((double)m)/((double)results.maxrand);
						// The ends are pinned to exactly 0 and 1 so the slices always cover the
						// whole random range.
						if(m==1) lo = 0;
						if(m==results.maxrand) hi = 1.000;

						validinput.add(new StringBuilder("<group> lorand=").append(lo).append(" hirand=").append(hi).append(" ")
						.append("group_label=rr").append(m).toString());

					}

				}
				else
				{
					validinput.add("<group>");
				}
				for(i = 0; i < results.entries.size(); i ++)
				{
					Results.KeyEntry entry = results.entries.get(i);
					// Entries with rand 0 are not written when maxrand is above 0.
					if(entry.rand == m)
					{
						validinput.add(new StringBuilder("<region> sample=").append(entry.name).append(" ")
								.append("lokey=").append(entry.lokey).append(" ")
								.append("hikey=").append(entry.hikey).append(" ")
								.append("pitch_keycenter=").append(entry.key).append(" ")
								.append(	(ConverterControl.getControl().velocityused?
										new StringBuilder(																		
											(entry.lovel==0?"":new StringBuilder("lovel=").append(entry.lovel).append(" ").toString())).append((entry.hivel==127?"":new StringBuilder("hivel=").append(entry.hivel).append(" ").toString())).toString()
										:
										" ")
								)
								.append(	(ConverterControl.getControl().getDoubleNormalization()==0?"":new StringBuilder("volume=").append(entry.volume).append(" ").toString())	)
								.toString());											
					}
				}
			}

		} else {
		int m, i;

		if(results.maxrand == 0)
		{
			validinput.add("<group> //Begin Group for entire instrument");
			validinput.add("\n");

			for(m = 0; m < results.entries.size(); m ++)
			{
				Results.KeyEntry entry = results.entries.get(m);
				validinput.add("<region>");
				validinput.add(new StringBuilder("sample=").append(entry.name).toString());
				validinput.add(new StringBuilder("lokey=").append(entry.lokey).toString());
				validinput.add(new StringBuilder("hikey=").append(entry.hikey).toString());
				validinput.add(new StringBuilder("pitch_keycenter=").append(entry.key).toString());
				// Bounds equal to 0 or 127 are omitted because they already cover the full
				// velocity span.
				if(ConverterControl.getControl().velocityused)
				{
					if(entry.lovel != 0) validinput.add(new StringBuilder("lovel=").append(entry.lovel).toString());
					if(entry.hivel != 127) validinput.add(new StringBuilder("hivel=").append(entry.hivel).toString());
				}
				if(ConverterControl.getControl().getDoubleNormalization() != 0) validinput.add(new StringBuilder("volume=").append(entry.volume).toString());
				validinput.add("\n");
			}
		}
		else for(m = 1; m <= results.maxrand; m ++)
		{
			validinput.add(new StringBuilder("<group> //Begin Group ").append(m).toString());
			validinput.add("\n");

			if(results.maxrand > 1)
			{
				if(ConverterControl.getControl().roundmode) {
					validinput.add(new StringBuilder("seq_length=").append(results.maxrand).toString());
					validinput.add("\n");

					validinput.add(new StringBuilder("seq_position=").append(m).toString());
					validinput.add("\n");

					validinput.add(new StringBuilder("group_label=rr").append(m).toString());
					validinput.add("\n");
				}
				else {
					double lo, hi;
					lo = ((double)(m-1))/((double)results.maxrand);
					hi = ((double)m)/((double)results.maxrand);
					if(m==1) lo = 0;
					if(m==results.maxrand) hi = 1.000;

					validinput.add(new StringBuilder("lorand=").append(lo).append(" hirand=").append(hi).toString());
					validinput.add("\n");

					validinput.add(new StringBuilder("group_label=rr").append(m).toString());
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
					validinput.add(new StringBuilder("sample=").append(entry.name).toString());
					validinput.add(new StringBuilder("lokey=").append(entry.lokey).toString());
					validinput.add(new StringBuilder("hikey=").append(entry.hikey).toString());
					validinput.add(new StringBuilder("pitch_keycenter=").append(entry.key).toString());
					if(ConverterControl.getControl().velocityused)
					{
						if(entry.lovel != 0) validinput.add(new StringBuilder("lovel=").append(entry.lovel).toString());
						if(entry.hivel != 127) validinput.add(new StringBuilder("hivel=").append(entry.hivel).toString());
					}
					if(ConverterControl.getControl().getDoubleNormalization() != 0) validinput.add(new StringBuilder("volume=").append(entry.volume).toString());
					validinput.add("\n");
				}
			}
		}
		}
	}

	/**
	 * Regions are appended to the header built by reset, so reset must run first.
	 */
	public void writeTo( Results results, File write ) throws IOException
	{
		extractData ( results );
		writeData ( write, validinput );
	}

	/**
	 * A file that cannot be opened or written is thrown back to the caller, and the writer is
	 * closed either way.
	 */
	public void writeData ( File write, List<String> input ) throws IOException
	{
		if(write.exists() == false)
		{
			try {
				// Creation failures are only printed. The FileWriter below still overwrites any
				// existing content.
				write.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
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
					// Each list item is written as its own line, so "\n" items produce blank
					// lines. A null or empty item ends output, and nothing after it is written.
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
