/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class FileAccessException extends Exception {
    public FileAccessException(String message) {
        super(message);
    }
}
