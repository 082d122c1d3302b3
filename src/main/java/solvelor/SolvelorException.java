package solvelor;

/**
 * <p>The error that the Solvelor API reports.</p>
 */
public class SolvelorException extends RuntimeException {

    public SolvelorException(String message) {
        super(message);
    }

    public SolvelorException(String message, Throwable cause) {
        super(message, cause);
    }
}
