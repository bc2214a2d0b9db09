package javax.microedition.b;

/**
 * Thrown when the application cannot change its state.
 */
public class b extends Exception {
}
