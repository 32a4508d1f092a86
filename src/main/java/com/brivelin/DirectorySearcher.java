package com.brivelin;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the leaf folders under the input folder and pairs each with an output file named after it.
 */
public class DirectorySearcher {
	File basefolder;
	File baseoutputfile;
	public List<DirectoryFile> validfolders; 
	int currentindex = 0;
	
	public void setup(File inputfolder, File outputfile) {
		validfolders = new ArrayList<DirectoryFile>();
		currentindex = 0;
		basefolder = inputfolder;
		baseoutputfile = outputfile;
		constructFiles();
	}
	void constructFiles() {
		directorySearch(basefolder);
	}
	/**
	 * Path is made relative to the output file itself. Its separators are written as backslashes,
	 * a backslash is appended, and the leading "..\" that the file adds is then removed. The path
	 * is only logged, so a failed folder's message stays on the status label.
	 */
	public String getCurrentFolderRelative() {
		Path pathAbsolute = Paths.get(currentFile().getFolder().getAbsolutePath());
		Path pathBase = Paths.get(baseoutputfile.getAbsolutePath());
		Path pathRelative = pathBase.relativize(pathAbsolute);
		
		String p = (pathRelative +"\\").replace(File.separator, "\\");
		p = p.substring(3);
		ConverterControl.getControl().print("Folder Path: " + p,false,false);
		return p;
	}
	
	/**
	 * Only folders without subfolders are recorded, so files next to subfolders are not picked up.
	 * An input folder with no subfolders is recorded itself.
	 */
	void directorySearch(File folder) {
	    File[] filesInDir = folder.listFiles();
	    boolean directoriesfound = false;
	    for (File target: filesInDir) {
	        if (target.isDirectory()) {
	        	directorySearch(target);
	        	directoriesfound = true;
	        }
	    }
	    if(!directoriesfound) {
	    	File sfzfile = getSFZFile(folder);
	    	if(sfzfile != null) {
	    		validfolders.add(new DirectoryFile(folder, sfzfile));
	    	}
	    }
	}
	/**
	 * With base "C:\in", folder "C:\in\str\vln" and output "C:\out\lib.sfz", the result is
	 * "C:\out\lib_str_vln.sfz". The platform's separators become underscores. An output without
	 * an extension gets the relative path at its end.
	 */
	File getSFZFile(File folder) {
		String relativePath = folder.toString().substring(basefolder.toString().length());
		
		String filestring = baseoutputfile.toString();
		String convertedunderscores = relativePath.replace(File.separator, "_");
		// insert the folder's relative path just before the output file's extension
		int extensionindex = filestring.lastIndexOf(".");
		if (extensionindex < 0) extensionindex = filestring.length();
		filestring = filestring.substring(0, extensionindex) + convertedunderscores + filestring.substring(extensionindex);
		
		return new File(filestring);
	}
	public boolean hasNext() {
		if(currentindex < validfolders.size()) {
			return true;
		}
		else return false;
	}
	/**
	 * Returns the current entry without advancing; completeFile() moves to the next one.
	 */
	public DirectoryFile currentFile() {
		return validfolders.get(currentindex);
	}
	public void completeFile() {
		currentindex++;
	}
	public class DirectoryFile {
		File folder;
		File output;
		public DirectoryFile(File folderfile, File outputfile){
			folder = folderfile;
			output = outputfile;
		}
		public File getFolder() { return folder; }
		public File getOutputSFZ() { return output; }
	}
}
