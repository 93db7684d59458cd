/*
 * Drives a DataManSystem built by TestHarness.overStandIn against a StandInReader, covering login
 * and the connect sequence, synchronous and asynchronous commands, error statuses, a refused login
 * and a reader that stops answering. JUnit makes a new instance per test, so each test gets its
 * own reader and its own system. tearDown disconnects the system before it closes the reader.
 * Reader behaviour set through failWith, setRefuseLogin and setSilent shapes the replies the
 * system sees, so each test sets it before the command or connect that should meet it.
 */
package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.TestHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.exceptions.IncorrectChecksumException;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;
import com.solvilio.cmbsdk.exceptions.UnknownErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInReader;

/** A DataManSystem session with a network reader (the stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkReaderSessionTest {
    /**
     * A new reader per test instance, so the command list from getCommands holds only what this
     * test's system sent.
     */
    private final StandInReader reader = new StandInReader();
    private DataManSystem system;

    @Before
    public void setUp() throws Exception {
        system = TestHarness.overStandIn(reader);
    }

    @After
    public void tearDown() throws Exception {
        system.disconnect();
        reader.close();
    }

    @Test
    public void sessionLogsInRunsTheConnectSequenceAnswersCommandsAndDisconnects() throws Exception {
        AtomicReference<Object> event = new AtomicReference<>();
        system.setOnConnectedListener(s -> event.set("connected"));
        system.setOnDisconnectedListener(s -> event.set("disconnected"));
        // Set before connect because the connect sequence sends the result-type setting, and the
        // exact command list asserted below includes it.
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE));

        assertTrue(system.connect());
        // connect returns true at once while the state is still Connecting; the connected listener
        // fires later, hence the await.
        assertEquals(ConnectionState.Connecting, system.getConnectionState());
        await(() -> event.get() != null);
        assertEquals("connected", event.get());
        assertTrue(system.isConnected());
        assertEquals(DataManDeviceClass.Network, system.getDeviceClass());
        // The login's own setting, then the connect sequence with the chosen result types.
        assertEquals(Arrays.asList("SET DATA.RESULT-TYPE 0", "SET COM.DMCC-RESPONSE 1", "SET COM.DMCC-HEADER 1",
                "SET DATA.RESULT-TYPE 11", "SET COM.DMCC-EVENT 255", "COM.BUFFER-START-SEND"), reader.getCommands());

        AtomicReference<DmccResponse> reply = new AtomicReference<>();
        // The reply only arrives through the listener, so the test waits on the reference before
        // reading the payload.
        system.sendCommand("GET BATTERY.CHARGE", (s, r) -> reply.set(r));
        await(() -> reply.get() != null);
        assertEquals("85", reply.get().getPayLoad());
        assertNull(reply.get().getError());

        // A SET followed by a GET of the same setting shows the reader kept the value it was
        // given.
        sync("SET LIGHT.INTERNAL-ENABLE OFF", 5000);
        assertEquals("OFF", ((DmccResponse) sync("GET LIGHT.INTERNAL-ENABLE", 5000)).getPayLoad());

        // Clearing the reference first makes the await below wait for the disconnected callback
        // rather than pass on the old connected value.
        event.set(null);
        system.disconnect();
        await(() -> event.get() != null);
        assertEquals("disconnected", event.get());
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void refusedLoginReachesConnectionErrorAsLoginFailed() throws Exception {
        // Set before connect so the reader refuses the login step of the connect sequence.
        reader.setRefuseLogin(true);
        AtomicReference<Exception> error = new AtomicReference<>();
        system.setOnConnectionErrorListener((s, e) -> error.set(e));

        system.connect();
        await(() -> error.get() != null);
        // The exact class is compared, so a subclass of LoginFailedException would not pass.
        assertEquals(LoginFailedException.class, error.get().getClass());
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void errorStatusesAndTimeoutsReachTheCallerAsTheirExceptions() throws Exception {
        TestHarness.connect(system);

        Class<?>[] expected = {UnknownErrorException.class, InvalidCommandException.class, InvalidParameterException.class,
                IncorrectChecksumException.class, ParameterRejectedException.class, SystemOfflineException.class};
        // Statuses 100 through 105 index expected by status minus 100; for example status 103
        // gives index 3, IncorrectChecksumException.
        for (int status = 100; status <= 105; status++) {
            reader.failWith("FAIL " + status, status);
            assertEquals(expected[status - 100], sync("FAIL " + status, 5000).getClass());
        }
        // An unknown status code, and a command the reader does not know.
        reader.failWith("FAIL 199", 199);
        // Status 199 lies outside 100 to 105 and still maps to UnknownErrorException.
        assertEquals(UnknownErrorException.class, sync("FAIL 199", 5000).getClass());
        // NO.SUCH-COMMAND is not set up with failWith; the reader's own rejection of an unknown
        // command comes back as InvalidCommandException.
        assertEquals(InvalidCommandException.class, sync("NO.SUCH-COMMAND", 5000).getClass());

        // The asynchronous listener gets the same exception on the response.
        AtomicReference<DmccResponse> reply = new AtomicReference<>();
        system.sendCommand("FAIL 104", (s, r) -> reply.set(r));
        await(() -> reply.get() != null);
        assertEquals(ParameterRejectedException.class, reply.get().getError().getClass());

        reader.setSilent(true);
        // With the reader silent no reply comes, so the 300 ms limit of sync ends in a
        // TimeoutException.
        assertEquals(TimeoutException.class, sync("GET DEVICE.TYPE", 300).getClass());
    }

    /** Runs sendCommandSync on a worker thread; returns its response or what it threw. */
    private Object sync(String command, int timeoutMs) throws Exception {
        try {
            // A failing command surfaces as an ExecutionException; returning its cause lets the
            // tests compare the error class like any other result.
            return TestHarness.sendSync(system, command, null, timeoutMs);
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }
}
