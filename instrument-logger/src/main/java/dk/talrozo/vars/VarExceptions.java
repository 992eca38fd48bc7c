/*
 * Groups the unchecked exception types thrown by the vars code. Each is a RuntimeException with an
 * optional message, so callers need not declare them. Support, for example, reports text it cannot
 * parse with ConversionException.
 */
package dk.talrozo.vars;

public class VarExceptions {
    
    
    public static class RangeCheckException extends RuntimeException {
        public RangeCheckException() { super(); };
        public RangeCheckException(String err) { super(err); };
    }
    
    /**
     * Thrown by the Support converters when text cannot be parsed or a parsed long does not fit an
     * int. The message quotes the input.
     */
    public static class ConversionException extends RuntimeException {
        public ConversionException() { super(); };
        public ConversionException(String err) { super(err); };
    }

    public static class ReadOnlyException extends RuntimeException {
        public ReadOnlyException() { super(); };
        public ReadOnlyException(String err) { super(err); };
    }
    
    public static class ValueException extends RuntimeException {
        public ValueException() { super(); };
        public ValueException(String err) { super(err); };
    }

    public static class IndexException extends RuntimeException {
        public IndexException() { super(); };
        public IndexException(String err) { super(err); };
    }

    public static class NameException extends RuntimeException {
        public NameException() { super(); };
        public NameException(String err) { super(err); };
    }

    public static class SyntaxException extends RuntimeException {
        public SyntaxException() { super(); };
        public SyntaxException(String err) { super(err); };
    }

    public static class FunctionException extends RuntimeException {
        public FunctionException() { super(); };
        public FunctionException(String err) { super(err); };
    }

    
    
}
