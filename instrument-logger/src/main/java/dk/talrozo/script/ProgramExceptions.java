/*
 * Defines the unchecked exceptions that scripts raise. They share one base class that adds a view
 * of the source text around the current read position to every message. Each subclass only passes
 * its arguments on to the base constructors, so callers tell errors apart by type while every
 * message carries the same context.
 */
package dk.talrozo.script;

import dk.talrozo.vars.Var;

public class ProgramExceptions {
	
	@SuppressWarnings("serial")
	public static class ScriptException extends RuntimeException {

		/**
		 * The message is the given text, a newline, then the program's extract taken at
		 * construction time. The extract is up to 120 characters on each side of the read index
		 * with a marker between them, or an empty string once the program has been compiled into
		 * tokens.
		 */
		ScriptException(Script script, String msg) {
			super(msg +'\n'+script.program.getExtract());
		}
		
		/**
		 * Uses the same message layout, but also records the cause so it shows in the stack trace.
		 */
		ScriptException(Script script, String msg, Throwable cause) {
			super(msg +'\n'+script.program.getExtract(), cause);
		}
		
	}

	@SuppressWarnings("serial")
	public static class UnexpectedEofException extends ScriptException {
		UnexpectedEofException(Script script, String msg) {
			super(script, msg);
		}
	}
	

	@SuppressWarnings("serial")
	public static class ExpectedException extends ScriptException {
		ExpectedException(Script script, String msg) {
			super(script, msg);
		}
	}

	@SuppressWarnings("serial")
	public static class ValueOutOfRangeException extends ScriptException {
		ValueOutOfRangeException(Script script, String msg) {
			super(script, msg);
		}
	}

	@SuppressWarnings("serial")
	public static class InvalidException extends ScriptException {
		InvalidException(Script script, String msg) {
			super(script, msg);
		}
	}

	@SuppressWarnings("serial")
	public static class OperationNotSupportedForDataTypeException extends ScriptException {
		OperationNotSupportedForDataTypeException(Script script, String msg, Var v1, Var v2) {
			super(script, msg);
		}
		OperationNotSupportedForDataTypeException(Script script, String msg, Var v1) {
			super(script, msg);
		}
	}

	@SuppressWarnings("serial")
	public static class UnknownException extends ScriptException {
		public UnknownException(Script script, String msg) {
			super(script, msg);
		}
		public UnknownException(Script script, Throwable e) {
			// Reuses the cause's message as the text, which may be null, and initCause is legal
			// next because the message-only base constructor leaves the cause unset; a second call
			// would throw.
			super(script, e.getMessage());
			initCause(e);
		}
	}
	
	@SuppressWarnings("serial")
	public static class SyntaxException extends ScriptException {
		public SyntaxException(Script script, String msg) {
			super(script, msg);
		}
	}
	
	@SuppressWarnings("serial")
	public static class UnknownFunctionException extends ScriptException {
		public UnknownFunctionException(Script script, String msg) {
			super(script, msg);
		}
	}
	
	@SuppressWarnings("serial")
	public static class InvalidNumberOfParamsException extends ScriptException {
		public InvalidNumberOfParamsException(Script script, String msg) {
			super(script, msg);
		}
	}
	
	@SuppressWarnings("serial")
	public static class UnknownValueException extends ScriptException {
		public UnknownValueException(Script script, String msg) {
			super(script, msg);
		}
	}
	
	@SuppressWarnings("serial")
	public static class FileErrorException extends ScriptException {
		public FileErrorException(Script script, String msg) {
			super(script, msg);
		}

		/**
		 * Keeps the lower-level exception as the cause alongside the context message.
		 */
		public FileErrorException(Script script, String msg, Throwable cause) {
			super(script, msg, cause);
		}
	}
	
	@SuppressWarnings("serial")
	public static class DateTimeErrorException extends ScriptException {
		public DateTimeErrorException(Script script, String msg) {
			super(script, msg);
		}

		public DateTimeErrorException(Script script, String msg, Throwable cause) {
			super(script, msg, cause);
		}
	}
	
}
