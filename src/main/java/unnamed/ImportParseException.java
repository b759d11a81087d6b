/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class ImportParseException extends Exception {
    public ImportParseException(String message) {
        super(message);
    }
}
