/*
 * Turns a Throwable into one comma-separated string and logs it with Logger.e under the
 * "Exception" tag. getDescription passes the held application and the prefix "unhandle" to the
 * static path. getNormalStackTrace returns the standard printed trace instead.
 */
package vn.lanlevia.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import vn.lanlevia.android.BApplication;

public class MyExceptionParser {
	
	private BApplication mApp;
	
	public MyExceptionParser(BApplication app){
		mApp = app;
	}
	public String getDescription(String name, Throwable th) {
		return getThrowableDescription(mApp, name, "unhandle", th);
	}
	
	public static String getThrowableDescription(BApplication app, String name, String prefix, Throwable ex) {
		String body = prefix + ">" + getCombinedStackTrace(ex);
		Logger.e("Exception", body);
		return body;
	}
	
	
	public static String getNormalStackTrace(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	// The first frame and all app frames go to the main part; other frames are collected in the tail.
	public static String getCombinedStackTrace(Throwable ex) {
		StringBuilder result = new StringBuilder();
		// A null message is appended as the text "null".
		result.append(ex.getMessage()).append(',');
		StringBuilder tail = new StringBuilder();
		boolean isHead = true;
		for (StackTraceElement element : ex.getStackTrace()) {
			String line = element.toString();
			if(isHead || line.contains("lanlevia") || line.contains("Caused by")){
				result.append(line).append(",");
				isHead = false;
			} else {
				tail.append(line).append(",");
			}
		}
		// Only the direct cause is walked; deeper causes are not included.
		if(ex.getCause()!=null){
			ex = ex.getCause();
			result.append("Cause:,"+ex.getMessage()).append(",");
			tail.append("Cause Tail:,");
			// Reset so the cause's first frame also lands in the main part.
			isHead = true;
			for (StackTraceElement element : ex.getStackTrace()) {
				String line = element.toString();
				if(isHead || line.contains("lanlevia") || line.contains("Caused by")){
					result.append(line).append(",");
					isHead = false;
				} else {
					tail.append(line).append(",");
				}
			}
		}
		// Example: message "m" with frames A, B, lanlevia.X gives "m,A,lanlevia.X,Tail:,B,".
		result.append("Tail:,").append(tail.toString());
		return result.toString();
	}
	
}
