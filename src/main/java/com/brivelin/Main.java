/*
 * Stores the command-line arguments in argfield, then creates the ConverterControl instance.
 */
package com.brivelin;

public class Main {
	public static String[] argfield;//quick access

	public static void main(String[] args) {
		argfield = args;
		ConverterControl.instance = new ConverterControl();
	}

}
