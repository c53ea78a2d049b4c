package zenvizo.util;

/**
 * Debug output to System.err.
 */
public class Utility {

	public static void PrintErrln() {
		System.err.println();
	}

	public static void PrintErrln(String s) {
		System.err.println(s);
	}
}
