/*
 * An Exception that holds a main message, an optional appended message and an optional wrapped
 * Exception. A debug level string decides how much of these goes into plain text or into main,
 * append and trace tags. The trace is built from the wrapped Exception when one is set, and
 * otherwise from this exception's own cause chain or stack frames.
 */
package com.norvono.dirigible.gear.exception;

public class BaseException extends Exception {
	private static final long serialVersionUID = 8796305844582034686L;
	
	public static final String MAIN = "main";
	public static final String APPEND = "append";
	public static final String TRACE = "trace";
	
	private Exception exception = null;
	private String appendMessage = null;
	
	
	public BaseException() {
		super();
	}
	
	public BaseException(String mainMessage) {
		super(mainMessage);
	}
	
	public BaseException(String mainMessage, String appendMessage) {
		super(mainMessage);
		setAppendMessage(appendMessage);
	}
	
	/**
	 * With only an Exception given, the main message is left as an empty string.
	 */
	public BaseException(Exception e) {
		super(new String());
		setException(e);
	}
	
	public BaseException(String mainMessage, Exception e) {
		super(mainMessage);
		setException(e);
	}
	
	public BaseException(String mainMessage, String appendMessage, Exception e) {
		super(mainMessage);
		setAppendMessage(appendMessage);
		setException(e);
	}
	
	public void setException(Exception e) {
		exception = e;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public void setAppendMessage(String appendMessage) {
		this.appendMessage = appendMessage;
	}
	
	public String getAppendMessage() {
		return appendMessage;
	}
	
	public String getMessage(String debugLevel) {
		int level = 0;
		// Text that is not a number, null included, becomes level 9, the fullest output. Level 0
		// gives the class and main message, 1 adds the appended message, and 2 or more adds the
		// trace.
		try { level = Integer.parseInt(debugLevel); } 
		catch(NumberFormatException nfe) { level=9; }
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(getClass().getName() + "\r\n" + getMessage() + "\r\n");
		if(level > 0)
			buffer.append(getAppendMessage() + "\r\n");
		if(level > 1)
			buffer.append(getTraceMessage("\r\n"));
		
		return buffer.toString();
	}
	
	public String getXMLMessage(String debugLevel) {
		int level = 0;
		try { level = Integer.parseInt(debugLevel); } 
		catch(NumberFormatException nfe) { level=9; }
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<" + MAIN + ">");
		buffer.append(getClass().getName() + ", " + getMessage());
		buffer.append("</" + MAIN + ">");
		
		// The append tag is skipped when the appended message is null or empty.
		if(getAppendMessage()!=null && getAppendMessage().length()>0 && level>0) {
			buffer.append("<" + APPEND + ">");
			buffer.append(getAppendMessage());
			buffer.append("</" + APPEND + ">");
		}
		
		String traceMessage = getTraceMessage(", ");
		// getTraceMessage always ends with the end marker and so is never empty; the level alone
		// decides whether the trace tag is written.
		if(traceMessage.length()>0 && level>1) {
			buffer.append("<" + TRACE + ">");
			buffer.append(traceMessage);
			buffer.append("</" + TRACE + ">");
		}
		
		return buffer.toString();
	}
	
	public String getTraceMessage(String token) {
		StringBuffer exceptionMessage = new StringBuffer();
		Throwable cause = null;
		// A wrapped Exception supplies the opening class name and message, and its cause chain is
		// walked in place of this exception's. Its own stack frames are listed only when it has no
		// cause.
		if(exception != null) {
			exceptionMessage = new StringBuffer(exception.getClass().getName()
					+ token + exception.getMessage());
			cause = exception.getCause();
		}
		else
			cause = getCause();
		if(cause != null) {
			// For each cause in the chain, its Class text (for example "class
			// java.io.IOException"), its message and each of its stack frames are added, each with
			// token in front.
			exceptionMessage.append(token + cause.getClass());
			exceptionMessage.append(token + cause.getMessage());
			StackTraceElement[] stackTrace = cause.getStackTrace();
			if(stackTrace != null)
				for(int i = 0; i < stackTrace.length; i++)
					exceptionMessage.append(token + stackTrace[i]);
			while((cause = cause.getCause()) != null) {
				exceptionMessage.append(token + cause.getClass());
				exceptionMessage.append(token + cause.getMessage());
				stackTrace = cause.getStackTrace();
				if(stackTrace != null)
					for(int i = 0; i < stackTrace.length; i++)
						exceptionMessage.append(token + stackTrace[i]);
			}
		}
		else {			
			StackTraceElement[] stackTrace = null;

			if(exception != null){
				stackTrace = exception.getStackTrace();
			}else{
				stackTrace = getStackTrace();
			}
			if(stackTrace != null)
				for(int i = 0; i < stackTrace.length; i++)
					exceptionMessage.append(token + stackTrace[i]);
		}
		// The end marker gets token in front of it, so with token "\r\n" it stands on its own
		// line.
		exceptionMessage.append(token + ".END.");
		return exceptionMessage.toString();
	}
	
}
