package cz.drabevex.libs.logging;

/**
 * Helpers for log messages.
 */
public final class LogUtils {

	/**
	 * Names the nearest caller outside LogUtils and outside the class that called it, e.g.
	 * "(called from com.x.App.start:42)"; empty when there is none.
	 */
	public static String calledFrom() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String caller = null;
		for (StackTraceElement element : stack) {
			String className = element.getClassName();
			if (className.equals(LogUtils.class.getName())) {
				continue;
			}
			if (caller == null) {
				caller = className;
			} else if (!className.equals(caller)) {
				return "(called from " + className + "." + element.getMethodName() + ":" + element.getLineNumber() + ")";
			}
		}
		return "";
	}

	private LogUtils() {
		throw new AssertionError(); // class shall not be instantiated
	}
}
