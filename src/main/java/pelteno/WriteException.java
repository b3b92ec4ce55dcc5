/*
 * An unchecked error, with or without a cause; AvroOutput throws it for bad hex input.
 */
package pelteno;

public class WriteException extends RuntimeException {
    public WriteException(String message) {
        super(message);
    }

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
