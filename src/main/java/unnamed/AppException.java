package unnamed;

/**
 * Unchecked exception with an optional message, so callers need not declare it.
 */
public final class AppException extends RuntimeException {
    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }
}
