/*
 * Holds one sent command until its single outcome arrives, either complete() with a device
 * response or fail() with an exception, and both guard every state change with one shared lock.
 * Threads calling get() block on that lock until the outcome is set, while get(timeout) waits once
 * and throws TimeoutException if nothing arrived. run() is the command's timeout task: it removes
 * the command from the system's pending commands and fails it only if it was still there. On
 * completion the response is stamped with the elapsed milliseconds and the listener callback is
 * posted through the system's callback handler.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.AsyncResult;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Tracks a sent command and its asynchronous response; run() handles the
 * command's timeout.
 */
class CommandInfo implements AsyncResult<DmccResponse>, Runnable {
    /**
     * Supplies the logger, the callback handler and the pending-commands map, so it must be
     * non-null for logging, dispatch and run() to work.
     */
    private DataManSystem system;

    //region Properties
    private int commandNumber;
    private String commandName;
    private byte[] payload;
    private boolean responseExpected;
    private DmccResponse response;
    private Exception error;

    protected Date createdAt;
    private Date completedAt;
    private DataManSystem.OnResponseReceivedListener listener;
    private final Object lock = new Object();

    /**
     * Volatile so isCompleted() and the early check in run() can read it without the lock; it is
     * only written inside the lock.
     */
    private volatile boolean completed;
    private int timeout;
    //endregion

    //region Property getters / setters
    int getCommandNumber() {
        return commandNumber;
    }

    String getCommandName() {
        return commandName;
    }

    byte[] getPayload() {
        return payload;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    int getTimeout() {
        return timeout;
    }

    boolean getResponseExpected() {
        return responseExpected;
    }

    Exception getError() {
        return error;
    }
    //endregion

    //region Constructors
    CommandInfo(DataManSystem system, int commandNumber, String commandName, byte[] payload,
                int timeout, boolean responseExpected, DataManSystem.OnResponseReceivedListener listener) {
        this.system = system;
        this.commandNumber = commandNumber;
        this.commandName = commandName;
        this.payload = payload;
        this.timeout = timeout;
        this.responseExpected = responseExpected;
        this.listener = listener;
        createdAt = now();
    }

    /**
     * Both createdAt and completedAt come from here, and the response timestamp is their
     * difference.
     */
    protected Date now() {
        return new Date();
    }
    //endregion

    private void log(String tag, String message) {
        Logger logger = system.getLogger();
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, message);
        }
    }

    /**
     * The listener is not called on the completing thread; it runs later on the callback handler's
     * thread and reads the response that was set before posting.
     */
    private void dispatchResponse() {
        if (listener != null) {
            system.getCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    DataManSystem.OnResponseReceivedListener evt = listener;
                    if (evt != null) {
                        evt.onResponseReceived(system, response);
                    }
                }
            });
        }
    }

    /**
     * Only the first of complete() or fail() takes effect. The response must be non-null because
     * its timestamp is set, e.g. created at 1000 ms and completed at 1250 ms gives 250.
     */
    void complete(DmccResponse response) {
        synchronized (lock) {
            if (completed) {
                return;
            }
            log("CommandInfo.setComplete",
                    String.format("Command \"%s\" [#%d] completed successfully.", commandName, commandNumber));

            this.completedAt = now();
            this.response = response;
            this.response.setTimestamp(completedAt.getTime() - createdAt.getTime());
            this.completed = true;
            lock.notifyAll();
            dispatchResponse();
        }
    }

    /**
     * A failure still yields a DmccResponse wrapping the exception, so listeners and get() receive
     * a response object; getError() also returns the exception.
     */
    void fail(Exception ex) {
        synchronized (lock) {
            if (completed) {
                return;
            }
            log("CommandInfo.setError",
                    String.format("Command \"%s\" [#%d] completed with error.", commandName, commandNumber));
            this.completedAt = now();
            this.error = ex;

            this.response = new DmccResponse(ex);
            this.response.setTimestamp(completedAt.getTime() - createdAt.getTime());
            this.completed = true;
            lock.notifyAll();
            dispatchResponse();
        }
    }

    @Override
    public DmccResponse get() {
        synchronized (lock) {
            // Looping rechecks the flag after every wakeup, so only a real completion ends the
            // wait.
            while (!completed) {
                log("CommandInfo.get",
                        String.format("Waiting for command \"%s\" [#%d] to complete.", commandName, commandNumber));
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The checked InterruptedException is rethrown unchecked, since get() declares
                    // no checked exceptions.
                    throw sneakyThrow(e);
                }
            }
        }
        return response;
    }

    @Override
    public DmccResponse get(long timeout) {
        synchronized (lock) {
            if (!completed) {
                log("CommandInfo.get",
                        String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", commandName, commandNumber, timeout));
                try {
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                if (!completed) {
                    log("CommandInfo.get",
                            String.format("Waiting timed out for command \"%s\" [#%d]", commandName, commandNumber));
                    throw sneakyThrow(new TimeoutException());
                }
            }
        }
        return response;
    }

    @Override
    public void run() {
        if (completed) {
            return;
        }
        synchronized (lock) {
            // A null result means no pending entry exists under this number, so this timeout does
            // nothing.
            if (system.getPendingCommands().remove(commandNumber) == null) {
                return;
            }
        }
        log("CommandInfo.run",
                String.format("Command \"%s\" [#%d] timed out, removing from queue.", commandName, commandNumber));
        // fail() rechecks completion under the lock, so a response that arrives first is not
        // overwritten.
        fail(new TimeoutException());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged; the return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
