/*
 * Tests user accounts on the database that LocalDatabaseTest creates before each test. Connecting
 * as a user checks the password and yields the very User object that was added, and a user name
 * can be taken only once. A commit that fails while adding a user is followed by an abort and a
 * SolvelorException, and the context stays usable afterwards.
 */
package solvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;

public class UserTest extends LocalDatabaseTest {

    @Test
    public void connectsAsAUserWithTheRightPassword() {
        User alice = ctx.addUser("alice", "secret");

        DataContext connected = Solvelor.connect(connectionFile, "alice", "secret");
        assertSame(alice, connected.currentAuthenticatedUser());
        // After connecting as alice, the federation must hold a database named OVUserDB_alice.
        assertTrue(connected.getFD().hasDB("OVUserDB_alice"));

        assertThrows(UserAuthenticationException.class, () -> Solvelor.connect(connectionFile, "alice", "wrong"));
        // A wrong password throws, and the context connected earlier for the same file is then
        // expected to be closed.
        assertTrue(connected.isClosed());
    }

    @Test
    public void refusesATakenUserName() {
        ctx.addUser("alice", "secret");
        assertThrows(SolvelorException.class, () -> ctx.addUser("alice", "other"));
    }

    @Test
    public void abortsWhenACommitFailsAndGoesOn() {
        final List<String> calls = new ArrayList<String>();
        // The replacement session fails only its first commit, so the first addUser meets the
        // failure and the second succeeds. The calls list records the order of commit and abort.
        ctx.setSession(new Session() {
            @Override
            public void commit() {
                calls.add("commit");
                if (calls.size() == 1) {
                    throw new ObjyRuntimeException("Commit failed");
                }
            }

            @Override
            public void abort() {
                calls.add("abort");
            }
        });
        assertThrows(SolvelorException.class, () -> ctx.addUser("alice", "secret"));
        // The list is [commit, abort] at this point: the failed commit must be followed by an
        // abort.
        assertEquals("abort", calls.get(1));

        // Adding the same name again must succeed after the failed attempt, and it must end with a
        // commit.
        ctx.addUser("alice", "secret");
        assertEquals("commit", calls.get(calls.size() - 1));
    }
}
