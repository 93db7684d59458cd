/*
 * Base for connectors that talk over a byte transport supplied by subclasses through beginConnect,
 * closeTransport, writeRaw and readRaw. open() moves the state from Closed to Opening under
 * stateLock, connects, logs in on the calling thread, and only then creates a single-thread writer
 * executor and a separate reader thread, ending in Open. Writes, commands and the final
 * DisconnectTask all run in queue order on that executor. Received data and errors go to the
 * connection handler as READ, WRITE_ERROR and DISCONNECTED messages. close() sets Closing and
 * queues the DisconnectTask behind pending writes; that task closes the transport, stops the
 * reader and sets Closed.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AbstractSystemConnector implements SystemConnector, Application.ActivityLifecycleCallbacks {

    /**
     * Guards state changes, replacing readerTask, each queued byte write and each READ post, so a
     * disconnect cannot run in the middle of any of them.
     */
    protected final Object stateLock = new Object();
    protected volatile SystemConnectorState state = SystemConnectorState.Closed;
    /**
     * Holds the epoch until a login succeeds or a read returns data.
     */
    private Date lastOperationTime = new Date(0);
    private ReaderTask readerTask;
    protected ExecutorService executor;
    private SystemConnectorMessageHandler<?> connectionHandler;
    protected Logger logger;
    /**
     * Tags traffic log lines for one open; taken from the logger when present, otherwise a local
     * counter.
     */
    protected int sessionId = 0;
    /**
     * Cleared at each open. While set, queued WriteBytesTasks skip their write, and the reader
     * stops posting READ and leaves its loop without calling close().
     */
    protected volatile AtomicBoolean discardWrites = new AtomicBoolean(false);

    @Override
    public SystemConnectorState getState() {
        return state;
    }

    @Override
    public Date getLastOperationTime() {
        return lastOperationTime;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void setConnectionHandler(SystemConnectorMessageHandler<?> connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void open(String name, String password) {
        // A timeout of 0 means no time limit for connect and login.
        open(name, password, 0);
    }

    @Override
    public void open(String name, String password, int timeOut) {
        try {
            discardWrites.set(false);
            synchronized (stateLock) {
                // A second open while Open or Opening returns at once, without using the given
                // name or password.
                if (state == SystemConnectorState.Open || state == SystemConnectorState.Opening) {
                    return;
                }

                state = SystemConnectorState.Opening;

                if (logger != null)
                    sessionId = logger.getNextUniqueSessionId();
                else
                    sessionId++;

                log("Connector.connect", String.format("Connecting, timeout = %s...", timeOut > 0 ? timeOut + "ms" : "infinite"));

                try {
                    // beginConnect reports the milliseconds it used, and login gets what is left:
                    // timeOut 3000 with duration 1200 leaves 1800 for login. An unlimited timeout
                    // of 0 is passed on as 0.
                    int duration = beginConnect(timeOut);

                    if (!login(name, password, timeOut == 0 ? 0 : timeOut - duration)) {
                        throw new LoginFailedException();
                    }

                    lastOperationTime = new Date();

                    // A new executor per open; login ran before this, so its writes go straight to
                    // the transport on the calling thread.
                    executor = Executors.newSingleThreadExecutor();
                    readerTask = new ReaderTask();
                    // The reader gets its own thread, so blocking reads never hold up the writer
                    // executor.
                    new Thread(readerTask).start();

                    state = SystemConnectorState.Open;
                    log("Connection.connect", "Connection succeeded.");

                } catch (Exception e) {
                    // A failed connect or login leaves the state Closed and the transport closed
                    // before the error is rethrown to the caller.
                    state = SystemConnectorState.Closed;
                    closeTransport();
                    log("Connector.connect", "Failed to connect.");

                    throw e;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original exception, checked or not, without wrapping it.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void close() {
        // Read before taking the lock, because the state is overwritten with Closing just below.
        SystemConnectorState prevState = state;

        synchronized (stateLock) {
            state = SystemConnectorState.Closing;
            log("Connector.disconnect", "Disconnecting...");
        }

        // Only a connector that was Open or Opening has a transport and reader to tear down; any
        // other state goes straight to Closed.
        if (prevState == SystemConnectorState.Open || prevState == SystemConnectorState.Opening) {
            if (executor != null && !executor.isShutdown()) {
                try {
                    // Queued behind any pending writes, so those are sent before the transport
                    // closes. A rejected task is ignored.
                    executor.execute(new DisconnectTask());
                } catch (RejectedExecutionException ignored) {
                }

                executor.shutdown();
                try {
                    // Waits at most 4900 ms for queued writes and the DisconnectTask; an interrupt
                    // ends the wait early and is swallowed.
                    executor.awaitTermination(4900, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            state = SystemConnectorState.Closed;
        }

        log("Connector.disconnect", "Disconnection succeeded.");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return read(buffer, offset, length, 0);
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) {
        // readRaw returns -1 at end of stream and 0 when nothing arrived; both are passed through.
        // Only a positive count updates lastOperationTime and logs inbound traffic.
        int bytesRead = readRaw(buffer, offset, length, timeout);

        if (bytesRead > 0) {
            lastOperationTime = new Date();
            logTraffic(true, buffer, offset, bytesRead);
        }

        return bytesRead;
    }

    @Override
    public void writeBytesOnExecutor(byte[] bytes) {
        // If there is no executor or it is shut down, the bytes are dropped and nothing is posted.
        if (executor != null && !executor.isShutdown()) {
            try {
                // A failure to queue the task, such as a rejection after shutdown, reaches the
                // handler as WRITE_ERROR carrying the exception.
                executor.execute(new WriteBytesTask(bytes, 0, bytes.length));
            } catch (Exception e) {
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
            }
        }
    }

    /**
     * Same queuing rule as writeBytesOnExecutor, but for any task, and the failure is also logged.
     */
    protected void executeOnWriter(Runnable runnable) {
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.execute(runnable);
            } catch (Exception e) {
                log("Connector.runOnWriterExecutor", "runOnWriterExecutor " + e.toString());
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
            }
        }
    }

    void sendCommand(CommandInfo commandInfo, String sessionName, Charset encoding, boolean binaryDataInStream, CommandHandledListener commandHandled) {
        // Commands are written on the writer thread in the order they were queued, between any
        // queued raw writes.
        executeOnWriter(new CommandWriterTask(commandInfo, sessionName, encoding, binaryDataInStream, commandHandled));
    }

    protected void writeString(String data) {
        // Characters outside ASCII become the charset's replacement byte, a question mark.
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        writeBytes(bytes, 0, bytes.length);
    }

    protected void writeBytes(byte[] data, int offset, int count) {
        try {
            // Traffic is logged before writeRaw, so the log also shows bytes whose write then
            // failed.
            logTraffic(false, data, offset, count);

            writeRaw(data, offset, count);
        } catch (Exception e) {
            log("Connector.write", "Exception occured: " + e.getMessage());

            throw e;
        }
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType type) {
        sendMessageToHandler(type, null);
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType type, Object data) {
        // With no handler set, messages are dropped. A null data value uses the one-argument form.
        if (connectionHandler != null) {
            if (data != null) {
                connectionHandler.sendMessageToHandler(type, data);
            } else {
                connectionHandler.sendMessageToHandler(type);
            }
        }
    }


    /**
     * Returns the milliseconds spent connecting; open() subtracts this from the login budget.
     */
    protected abstract int beginConnect(int timeout);

    protected abstract void closeTransport();

    //Writes data to the connected remote host
    protected abstract void writeRaw(byte[] data, int offset, int count);

    /**
     * As used here, returns -1 at end of stream, 0 when nothing arrived within the timeout,
     * otherwise the byte count.
     */
    protected abstract int readRaw(byte[] buffer, int offset, int length, int timeout);


    protected void log(String where, String msg) {
        if (logger != null && logger.isEnabled()) {
            logger.log(where, msg);
        }
    }

    /**
     * fromSensor is true for received bytes and false for sent ones.
     */
    protected void logTraffic(boolean fromSensor, byte[] data, int offset, int count) {
        if (logger != null && logger.isEnabled()) {
            logger.logTraffic(sessionId, fromSensor, data, offset, count);
        }
    }

    /**
     * Sends the name, the password and a fixed setup line, each ending in CRLF, then reads the
     * reply until the first newline. It returns false on end of stream, on a reply containing
     * "Login failed", or when the time runs out. Reads go through read(), so they update
     * lastOperationTime and the traffic log.
     */
    protected boolean login(String name, String password, int timeout) {
        try {
            byte[] buffer = new byte[1024];

            StringBuilder message = new StringBuilder();

            try {
                writeString(name + "\r\n");
            } catch (Exception e) {
                throw new IOException("Failed to write to stream", e);
            }

            try {
                writeString(password + "\r\n");
                writeString("||;1>SET DATA.RESULT-TYPE 0\r\n");
            } catch (Exception e) {
                throw new IOException("Failed to write to stream", e);
            }

            int readBytes;

            Date loginStarted = new Date();

            // Each read can block up to 5000 ms, so the loop can overrun its budget by that much:
            // with 1800 ms left, one silent read ends after 5000 ms and the loop stops.
            while (timeout == 0 || loginStarted.getTime() + timeout - new Date().getTime() > 0) {
                readBytes = read(buffer, 0, buffer.length, 5000);
                if (readBytes == 0)
                    continue;
                else if (readBytes == -1)
                    return false;

                // Server message received
                for (int i = 0; i < readBytes; i++) {
                    // Each byte is cast to a char, and text is kept across reads until a newline
                    // completes a line.
                    message.append((char) buffer[i]);
                    if (buffer[i] == '\n') {
                        String finalMessage = message.toString();

                        // The text up to the first newline decides the result; any line that is
                        // neither failure nor success also counts as a successful login.
                        if (finalMessage.contains("Login failed")) {
                            return false;
                        } else if (finalMessage.contains("Login succeeded")) {
                            // The scan starts at index i, which holds the newline just found, so
                            // this returns true at once.
                            for (int j = i; j < readBytes; j++) {
                                if (buffer[j] == '\n')
                                    return true;
                            }

                            while (timeout == 0 || loginStarted.getTime() + timeout - new Date().getTime() > 0) {

                                readBytes = read(buffer, 0, buffer.length, 5000);
                                if (readBytes == 0)
                                    continue;
                                else if (readBytes == -1)
                                    return false;
                                else if (readBytes != 1)
                                    return false;

                                for (int j = 0; j < readBytes; j++) {
                                    if (buffer[j] == '\n')
                                        return true;
                                }
                            }
                        } else {
                            return true;
                        }
                    }
                }
            }

            // The time ran out before a full line arrived.
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The lifecycle callbacks do nothing here; subclasses can override them.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
        // sees the method end.
        throw (T) thrown;
    }


    /**
     * Called once per command after its write attempt, whether or not the write succeeded.
     */
    interface CommandHandledListener {
        void onCommandInfoHandled(CommandInfo cmdInfo);
    }

    protected class DisconnectTask implements Runnable {
        @Override
        public void run() {
            // If the connector was reopened or already closed by the time this runs, the task does
            // nothing.
            synchronized (stateLock) {
                if (state != SystemConnectorState.Closing)
                    return;

                log("Connection.disconnect", "Disconnecting...");

                try {
                    closeTransport();
                } catch (Exception e1) {
                    log("Connection.disconnect", "Exception occurred: " + e1.getMessage());
                }
                // Clearing readerTask lets the old reader see at end of stream that it is no
                // longer current, so it does not call close().
                if (readerTask != null && readerTask.isRunning()) {
                    readerTask.stop();
                    readerTask = null;
                }

                state = SystemConnectorState.Closed;

                // DISCONNECTED is posted while stateLock is still held, after the state is already
                // Closed.
                sendMessageToHandler(SystemConnectorMessageType.DISCONNECTED);
            }

            log("Connection.disconnect", "Disconnection succeeded.");
        }

    }

    private class WriteBytesTask implements Runnable {
        private final byte[] data;
        private final int offset;
        private final int length;

        WriteBytesTask(byte[] data, int offset, int length) {
            this.data = data;

            this.offset = offset;
            this.length = length;
        }

        @Override
        public void run() {
            // The lock keeps this write from overlapping the DisconnectTask. A failure is posted
            // as WRITE_ERROR instead of escaping on the executor thread.
            synchronized (stateLock) {
                if(!discardWrites.get()) {
                    try {
                        writeBytes(data, offset, length);
                    } catch (Exception e) {
                        sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, e);
                    }
                }
            }
        }
    }

    private class CommandWriterTask implements Runnable {
        private final CommandInfo command;
        private final String prefix;
        private final Charset charset;
        private final boolean streamBinary;
        /**
         * A weak reference, so a queued command does not keep the listener alive; if the listener
         * has been collected, no callback is made.
         */
        private final WeakReference<CommandHandledListener> commandHandler;

        private CommandWriterTask(CommandInfo command, String prefix, Charset encoding, boolean binaryDataInStream, CommandHandledListener commandHandledListener) {
            this.command = command;
            this.prefix = prefix;
            this.charset = encoding;
            this.streamBinary = binaryDataInStream;
            commandHandler = new WeakReference<>(commandHandledListener);
        }

        private void writeCommand() throws IOException {
            // With prefix "abc", command number 7 and name NAME this produces
            // "||0:7;1;abc>NAME\r\n"; a null or empty prefix gives "||0:7;1>NAME\r\n".
            String finalPrefix = prefix != null && !prefix.isEmpty() ? ";" + prefix : "";
            String commandString = String.format("||0:%s;1%s>%s\r\n", command.getCommandNumber(), finalPrefix, command.getCommandName());

            log("WriterTask.writeCommand", String.format(Locale.getDefault(),"Sending command [#%d] to wire: ", command.getCommandNumber()) + commandString.replace("\r\n", ""));

            writeText(commandString);
            // The text line always goes first, then the payload, and each passes through
            // writeBytes and is logged.
            writeBinary(command.getPayload());
        }

        private void writeText(String commandString) throws IOException {
            // Uses the caller's charset, unlike the ASCII that login uses.
            byte[] bytes = commandString.getBytes(charset);
            try {
                writeBytes(bytes, 0, bytes.length);
            } catch (Exception e) {
                // Any write failure becomes an IOException, so run() marks the command failed.
                throw new IOException("Command write has failed");
            }
        }

        private void writeBinary(byte[] payload) throws IOException {
            if (payload != null) {
                if (streamBinary) {
                    // Streaming sends the payload in chunks of at most
                    // DataManSystem.WRITE_CHUNK_SIZE. With a chunk size of 4096, a 10000-byte
                    // payload goes out as 4096, 4096 and 1808 bytes.
                    byte[] buffer = new byte[DataManSystem.WRITE_CHUNK_SIZE];

                    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(payload)) {
                        int length;
                        // The stream returns -1 at its end, which stops the loop; an empty payload
                        // writes nothing.
                        while ((length = inputStream.read(buffer)) > 0) {
                            writeBytes(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        throw new IOException("Command binary data write has failed", e);
                    }
                } else {
                    try {
                        writeBytes(payload, 0, payload.length);
                    } catch (Exception e) {
                        throw new IOException("Command binary data write has failed", e);
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                writeCommand();
            } catch (Exception e) {
                log("WriterTask.run", String.format(Locale.getDefault(), "Command \"%s\" [#%d] could not be sent.", command.getCommandName(), command.getCommandNumber()));
                command.fail(e);
            }

            CommandHandledListener listener = commandHandler.get();

            if (listener != null)
                listener.onCommandInfoHandled(command);
        }
    }

    /**
     * Reads into a reused 16 KiB buffer and posts each chunk as READ. End of stream calls close()
     * unless this reader's session was already closed.
     * A set discardWrites ends the loop without closing.
     */
    private class ReaderTask implements Runnable {
        /**
         * Volatile because stop() is called from the writer thread while the reader loop checks
         * this flag.
         */
        private volatile boolean running = false;

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;

            log("ReaderThread.run", "Starting main loop...");

            final int bufferLen = 16 * 1024;
            byte[] buffer = new byte[bufferLen];

            while (running) {
                // Thread.interrupted() clears the interrupt flag as it checks it.
                if (Thread.interrupted()) {
                    break;
                }
                int bytesRead = read(buffer, 0, bufferLen);
                if (bytesRead == -1) {
                    log("ReaderThread.run", "Stream closed");
                    // A reader that DisconnectTask has already dropped leaves the connector, which
                    // may be open again by now, alone.
                    synchronized (stateLock) {
                        if (readerTask != this) break;
                    }
                    // Cleared before close(), which queues the DisconnectTask and may wait up to
                    // 4900 ms on this reader thread.
                    running = false;
                    close();
                    break;
                } else if (bytesRead == 0) {
                    log("ReaderThread.run", "0 bytes read");
                    continue;
                }
                synchronized (stateLock) {
                    if (!discardWrites.get()) {
                        // A copy of exactly bytesRead bytes, so the next read into the shared
                        // buffer cannot change data already posted.
                        byte[] data = Arrays.copyOf(buffer, bytesRead);
                        sendMessageToHandler(SystemConnectorMessageType.READ, data);
                    } else
                        running = false;
                }
            }
        }

        void stop() {
            // The loop only sees this after the current read returns.
            running = false;
        }
    }
}
