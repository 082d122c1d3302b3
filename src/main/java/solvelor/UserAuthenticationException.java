package solvelor;

/**
 * <p>Thrown when a user cannot be authenticated.</p>
 */
public class UserAuthenticationException extends SolvelorException {

    public UserAuthenticationException(String message) {
        super(message);
    }
}
