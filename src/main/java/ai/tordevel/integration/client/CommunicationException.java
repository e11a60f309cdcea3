package ai.tordevel.integration.client;

/**
 * Thrown when a call to the TORDEVEL service fails or is refused.
 */
@SuppressWarnings("serial")
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
