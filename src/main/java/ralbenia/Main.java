/*
 * Stores the command-line arguments in a static field, then creates the shared ConverterControl
 * instance.
 */
package ralbenia;

public class Main {
	
	public static String[] argfield;
	
	public static void main(String[] args) {
    	
    	argfield = args;
    	
    	ConverterControl.instance = new ConverterControl();
    }
}
