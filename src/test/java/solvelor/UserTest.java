package solvelor;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest extends LocalDatabaseTest {

    @Test
    public void connectsAsAUserWithTheRightPassword() {
        User alice = ctx.addUser("alice", "secret");

        DataContext connected = Solvelor.connect(connectionFile, "alice", "secret");
        assertSame(alice, connected.currentAuthenticatedUser());
        assertTrue(connected.getFD().hasDB("OVUserDB_alice"));

        assertThrows(UserAuthenticationException.class, () -> Solvelor.connect(connectionFile, "alice", "wrong"));
        assertTrue(connected.isClosed());
    }

    @Test
    public void refusesATakenUserName() {
        ctx.addUser("alice", "secret");
        assertThrows(SolvelorException.class, () -> ctx.addUser("alice", "other"));
    }
}
