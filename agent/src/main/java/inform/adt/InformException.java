/*
 * Runtime error type of the agent that carries an optional detail line; wrap and detail(Throwable,
 * String) turn any Throwable into one, and toString prints the detail under the usual text.
 */
package inform.adt;

/**
 * An error of the agent with an optional detail text, which the log and the user see below the
 * message.
 */
public class InformException extends RuntimeException {
    private String detail;

    public InformException(String message) {
        super(message);
    }

    public InformException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Sets the detail text and returns this exception, to be thrown.
     */
    public InformException detail(String detail) {
        this.detail = detail;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The error itself when it is an InformException, else an InformException with its message
     * that carries it as the cause.
     */
    public static InformException wrap(Throwable e) {
        if (e instanceof InformException) {
            return (InformException) e;
        }
        // A Throwable without a message falls back to its toString, so a bare NullPointerException
        // gives its class name and the message is never null.
        return new InformException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /**
     * An InformException with the message that carries the error as the cause and its text as the
     * detail.
     */
    public static InformException detail(Throwable e, String message) {
        return new InformException(message, e).detail(e.toString());
    }

    @Override
    public String toString() {
        // The detail goes on its own line, after the class name and message that
        // Throwable.toString gives.
        return detail == null ? super.toString() : super.toString() + "\n" + detail;
    }
}
