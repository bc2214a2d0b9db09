package javax.microedition.midlet;

/**
 * Thrown when the application cannot change its state.
 */
public class MIDletStateChangeException extends Exception {
}
