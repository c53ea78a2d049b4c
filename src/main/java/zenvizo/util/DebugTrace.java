package zenvizo.util;

/**
 * Debug output to System.err, off unless debugOn / timeOn is set.
 */
public class DebugTrace {

	/** Prints the methods that call method(). */
	public static boolean debugOn;
	/** Prints the time checkpoints. */
	public static boolean timeOn;

	static ThreadLocal lastTime = new ThreadLocal();

	/**
	 * Prints the label with the milliseconds elapsed since the previous checkpoint of the same
	 * thread.
	 */
	public static void time(String label) {
		if (!timeOn)
			return;
		long now = System.currentTimeMillis();
		Long last = (Long) lastTime.get();
		lastTime.set(Long.valueOf(now));
		StringBuilder sb = new StringBuilder("TIME ");
		sb.append(Thread.currentThread().getName()).append(' ').append(label);
		if (last != null)
			sb.append(" +").append(now - last.longValue()).append(" ms");
		System.err.println(sb.toString());
	}

	/** Prints the class and name of the calling method. */
	public static void method() {
		if (debugOn)
			print(null);
	}

	/** Prints the class and name of the calling method, with arg. */
	public static void method(String arg) {
		if (debugOn)
			print(arg);
	}

	private static void print(String arg) {
		StackTraceElement[] ste = new Throwable().getStackTrace();
		// [0] is print, [1] method, [2] its caller
		StringBuilder sb = new StringBuilder("DEBUG ");
		sb.append(Thread.currentThread().getName()).append(' ');
		if (ste.length > 2)
			sb.append(ste[2].getClassName()).append('.').append(ste[2].getMethodName());
		sb.append('(');
		if (arg != null)
			sb.append(arg);
		sb.append(')');
		System.err.println(sb.toString());
	}
}
