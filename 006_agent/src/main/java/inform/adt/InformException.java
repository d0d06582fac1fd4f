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

    @Override
    public String toString() {
        return detail == null ? super.toString() : super.toString() + "\n" + detail;
    }
}
