/*
 * Stand-in for the MX Connect service (another app): a Messenger service for Robolectric's
 * setComponentNameAndServiceForBindService. On register (100) it logs in to a
 * stand-in reader on 127.0.0.1 and answers ready (1001), or failed (1005) when the reader refuses
 * or cannot be reached. It relays DMCC bytes (102) both ways, keeps every message it gets (battery
 * 103, disconnect 101 included), closes the reader link on 101, and tells the client 1002 when the
 * reader drops the link.
 */
package standin;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMxConnectService extends Handler {
    /** The component the SDK binds to. */
    public static final ComponentName COMPONENT =
            new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");

    private final int readerPort;
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private volatile Messenger client;
    private volatile Socket link;

    /** Serves on a thread of its own; the reader is the stand-in listening on the port. */
    public StandInMxConnectService(int readerPort) {
        super(startThread());
        this.readerPort = readerPort;
    }

    private static android.os.Looper startThread() {
        HandlerThread thread = new HandlerThread("stand-in MX Connect");
        thread.start();
        return thread.getLooper();
    }

    /** The binder a bound client wraps in a Messenger. */
    public android.os.IBinder binder() {
        return new Messenger(this).getBinder();
    }

    /** Copies of the messages received with this code, in order. */
    public List<Message> received(int what) {
        List<Message> list = new ArrayList<>();
        for (Message m : received) {
            if (m.what == what) list.add(m);
        }
        return list;
    }

    @Override
    public void handleMessage(Message msg) {
        // Kept as a copy: the looper recycles msg after this returns.
        received.add(Message.obtain(msg));
        try {
            if (msg.what == 100) {
                client = msg.replyTo;
                tell(openLink() ? 1001 : 1005, null);
            } else if (msg.what == 102 && link != null) {
                link.getOutputStream().write(msg.getData().getByteArray("data"));
                link.getOutputStream().flush();
            } else if (msg.what == 101) {
                closeLink();
            }
        } catch (IOException e) {
            closeLink();
            tell(1002, null);
        }
    }

    /** Logs in to the reader and starts relaying its bytes; false if it refuses or is away. */
    private boolean openLink() {
        Socket s = null;
        try {
            s = new Socket(InetAddress.getLoopbackAddress(), readerPort);
            s.getOutputStream().write("admin\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) throw new IOException("reader closed the link");
                line.append((char) b);
            }
            if (line.toString().contains("Login failed")) throw new IOException("login refused");
            link = s;
            Socket relayed = s;
            Thread relay = new Thread(() -> relay(relayed, in), "stand-in MX relay");
            relay.setDaemon(true);
            relay.start();
            return true;
        } catch (IOException e) {
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
                // already closed
            }
            return false;
        }
    }

    private void relay(Socket s, InputStream in) {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                tell(102, Arrays.copyOf(buffer, n));
            }
        } catch (IOException ignored) {
            // the link was closed
        }
        // Only a link the client did not close itself is reported as dropped.
        if (link == s) {
            closeLink();
            tell(1002, null);
        }
    }

    private void closeLink() {
        Socket s = link;
        link = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void tell(int what, byte[] data) {
        Message m = Message.obtain(null, what);
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            m.setData(bundle);
        }
        try {
            if (client != null) client.send(m);
        } catch (RemoteException ignored) {
            // the client is gone
        }
    }
}
