/*
 * Stand-in for a LAN receipt printer: a TCP server on a loopback port that feeds what it is sent
 * to an ESC/POS printer stand-in and sends back that printer's replies.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class LanPrinterStandIn {

    private final ServerSocket mServer;
    public final EscPosPrinterStandIn printer;

    /** Serves the printer on a free loopback port. */
    public LanPrinterStandIn(EscPosPrinterStandIn printer) throws IOException {
        this.printer = printer;
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "LAN printer stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public void stop() throws IOException {
        mServer.close();
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[4096];
                for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                    out.write(printer.receive(Arrays.copyOf(buffer, len)));
                    out.flush();
                }
            } catch (IOException e) {
                // a closed server ends the loop; a closed connection waits for the next
            }
        }
    }
}
