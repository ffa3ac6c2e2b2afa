/*
 * Stand-in for a LAN receipt printer's discovery service, run on a test host of its own
 * (testhost.sh starts it there): java LanDiscoveryStandIn.java MAC NUMBER NAME
 * Bound to UDP port 3289, it answers the 14-byte search request with a 68-byte reply that carries
 * its MAC at 54..59. It answers the 148-byte information request for its MAC with a 147-byte
 * reply that carries its number at 16 and its name from 19.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LanDiscoveryStandIn {

    private static final byte[] HEADER = { 'T', 'H', 'P', 'R', 'N' };

    public static void main(String[] args) throws Exception {
        byte[] mac = new byte[6];
        String[] parts = args[0].split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        int number = Integer.parseInt(args[1]);
        byte[] name = args[2].getBytes(StandardCharsets.US_ASCII);

        try (DatagramSocket socket = new DatagramSocket(3289)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] in = Arrays.copyOf(buffer, request.getLength());
                if (!Arrays.equals(HEADER, Arrays.copyOf(in, 5))) {
                    continue;
                }
                byte[] reply;
                if (in.length == 14 && in[5] == 'P') {
                    reply = new byte[68];
                    reply[5] = 'p';
                    System.arraycopy(mac, 0, reply, 54, 6);
                } else if (in.length == 148 && in[5] == 'Q' && Arrays.equals(mac, Arrays.copyOfRange(in, 14, 20))) {
                    reply = new byte[147];
                    reply[5] = 'q';
                    reply[16] = (byte) number;
                    System.arraycopy(name, 0, reply, 19, Math.min(name.length, 128));
                } else {
                    continue;
                }
                System.arraycopy(HEADER, 0, reply, 0, 5);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        }
    }
}
