/*
 * An Error that holds a main message, an optional appended message and an optional wrapped Error.
 * It renders them as plain text or inside main, append and trace tags, and a debug level string
 * decides how much is shown. The trace comes from the wrapped Error when one is set, and otherwise
 * from this error's own cause chain or stack.
 */
package com.norvono.dirigible.gear.exception;

public class BaseError extends Error {
	private static final long serialVersionUID = 8630903720828173396L;
	
	public static final String MAIN = "main";
	public static final String APPEND = "append";
	public static final String TRACE = "trace";
	
	private Error error = null;
	private String appendMessage = null;
	
	
	public BaseError() {
		super();
	}
	
	public BaseError(String mainMessage) {
		super(mainMessage);
	}
	
	public BaseError(String mainMessage, String appendMessage) {
		super(mainMessage);
		setAppendMessage(appendMessage);
	}
	
	/**
	 * Only an Error is given here, so the main message is an empty string.
	 */
	public BaseError(Error e) {
		super(new String());
		setError(e);
	}
	
	public BaseError(String mainMessage, Error e) {
		super(mainMessage);
		setError(e);
	}
	
	public BaseError(String mainMessage, String appendMessage, Error e) {
		super(mainMessage);
		setAppendMessage(appendMessage);
		setError(e);
	}
	
	public void setError(Error e) {
		error = e;
	}
	
	public Error getError() {
		return error;
	}
	
	public void setAppendMessage(String appendMessage) {
		this.appendMessage = appendMessage;
	}
	
	public String getAppendMessage() {
		return appendMessage;
	}
	
	public String getMessage(String debugLevel) {
		int level = 0;
		// A level that does not parse, null included, becomes 9, which gives full output. Level 0
		// shows the class and main message, 1 adds the appended message, and 2 or more adds the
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
		
		// The append tag is written only when the appended message is not empty.
		if(getAppendMessage()!=null && getAppendMessage().length()>0 && level>0) {
			buffer.append("<" + APPEND + ">");
			buffer.append(getAppendMessage());
			buffer.append("</" + APPEND + ">");
		}
		
		String traceMessage = getTraceMessage(", ");
		// The trace always ends with .END., so it is never empty; only the level decides whether
		// this tag appears.
		if(traceMessage.length()>0 && level>1) {
			buffer.append("<" + TRACE + ">");
			buffer.append(traceMessage);
			buffer.append("</" + TRACE + ">");
		}
		
		return buffer.toString();
	}
	
	public String getTraceMessage(String token) {
		StringBuffer errorMessage = new StringBuffer();
		Throwable cause = null;
		// When an Error is wrapped, its class name and message come first and its cause chain is
		// walked instead of this error's. Its own stack frames appear only if it has no cause.
		if(error != null) {
			errorMessage = new StringBuffer(error.getClass().getName()
					+ token + error.getMessage());
			cause = error.getCause();
		}
		else
			cause = getCause();
		if(cause != null) {
			// Each cause adds its Class text, such as "class java.lang.IllegalStateException",
			// then its message and every stack frame, each with token in front.
			errorMessage.append(token + cause.getClass());
			errorMessage.append(token + cause.getMessage());
			StackTraceElement[] stackTrace = cause.getStackTrace();
			if(stackTrace != null)
				for(int i = 0; i < stackTrace.length; i++)
					errorMessage.append(token + stackTrace[i]);
			while((cause = cause.getCause()) != null) {
				errorMessage.append(token + cause.getClass());
				errorMessage.append(token + cause.getMessage());
				stackTrace = cause.getStackTrace();
				if(stackTrace != null)
					for(int i = 0; i < stackTrace.length; i++)
						errorMessage.append(token + stackTrace[i]);
			}
		}
		else {			
			StackTraceElement[] stackTrace = null;

			if(error != null){
				stackTrace = error.getStackTrace();
			}else{
				stackTrace = getStackTrace();
			}
			if(stackTrace != null)
				for(int i = 0; i < stackTrace.length; i++)
					errorMessage.append(token + stackTrace[i]);
		}
		// No token is placed before the end marker, so it is joined directly to the last frame.
		errorMessage.append(".END.");
		return errorMessage.toString();
	}
	
}
