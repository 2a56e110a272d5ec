// Stand-in for the device's own adbd, which AdbManager reaches on 127.0.0.1:5555; there is no
// device here. Start: java stubs/Adbd.java [PORT]   (default 5555)
// It speaks the ADB wire protocol as adblib 1.3 does, with authentication off (CNXN is answered
// with CNXN). A "shell:" stream is a /bin/sh fed by the stream's writes; "shell:CMD" runs
// sh -c CMD and closes when it ends. Output goes back on the stream, so commands run on this
// machine as they would on the device.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Adbd {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Adbd listening on 127.0.0.1:" + port);
            while (true) {
                Adbd connection = new Adbd(server.accept());
                new Thread(connection::serve).start();
            }
        }
    }

    private final Socket socket;
    private final Map<Integer, Process> streams = new ConcurrentHashMap<>();
    private OutputStream out;
    private int nextId = 1;

    Adbd(Socket socket) {
        this.socket = socket;
    }

    void serve() {
        try (socket) {
            socket.setTcpNoDelay(true);
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[24];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
                byte[] payload = new byte[h.getInt()];
                in.readFully(payload);
                if (command == CNXN) {
                    send(CNXN, 0x01000000, 4096, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN) {
                    open(arg0, new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
                } else if (command == WRTE && streams.containsKey(arg1)) {
                    OutputStream stdin = streams.get(arg1).getOutputStream();
                    stdin.write(payload);
                    stdin.flush();
                    send(OKAY, arg1, arg0, new byte[0]);
                } else if (command == CLSE && streams.containsKey(arg1)) {
                    end(streams.remove(arg1));
                }
            }
        } catch (IOException e) {
            // The host closed the connection: end every stream it opened.
            streams.values().forEach(Adbd::end);
        }
    }

    private void open(int remoteId, String service) throws IOException {
        if (!service.startsWith("shell:")) {
            send(CLSE, 0, remoteId, new byte[0]);
            return;
        }
        String cmd = service.substring("shell:".length());
        ProcessBuilder builder = cmd.isEmpty() ? new ProcessBuilder("/bin/sh") : new ProcessBuilder("/bin/sh", "-c", cmd);
        Process process = builder.redirectErrorStream(true).start();
        int localId = nextId++;
        streams.put(localId, process);
        send(OKAY, localId, remoteId, new byte[0]);
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream output = process.getInputStream()) {
                for (int n; (n = output.read(buffer)) > 0; ) {
                    send(WRTE, localId, remoteId, Arrays.copyOf(buffer, n));
                }
                // adblib can lose the last chunk when CLSE follows it at once.
                Thread.sleep(50);
                if (streams.remove(localId) != null) send(CLSE, localId, remoteId, new byte[0]);
            } catch (IOException | InterruptedException e) {
                // The connection is gone; serve ends the process.
            }
        }).start();
    }

    private static void end(Process process) {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }

    private void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
        int checksum = 0;
        for (byte b : payload) checksum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum).putInt(~command).put(payload);
        synchronized (this) {
            out.write(message.array());
            out.flush();
        }
    }
}
