/*
 * Stand-in for the terminal's device daemon. On the real terminal it is another program, which
 * nothing in this library starts. This one listens on localhost:61582
 * (DeviceClient.DEVICE_PORT_IOCD) and takes one framed command per connection, as DeviceClient
 * sends it. It answers from the state the commands build: cash drawers, line display, card
 * reader, iButton, built-in printer, IOC, and COM1-COM6 with the devices a test plugs into them.
 * Tests and the example start and stop it.
 */
package standin;

import static jp.co.dradania.caios.framework.device.DeviceCommon.*;

import jp.co.dradania.caios.framework.device.IocService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class DeviceDaemonStandIn {

    /** A device on a COM port: it gets what is written to the port and gives back its reply. */
    public interface SerialDevice {
        /** The SerialCom rate code it runs at; at any other rate it hears only noise. */
        int baudRate();

        byte[] receive(byte[] data);
    }

    /** One COM port. */
    public static class Port {
        public SerialDevice device;
        public boolean connected;
        public int baudRate, bitLen, parity, stopBit;
        /** DTR and RTS: both raised by CONNECT, then as IOWRITE sets them. */
        public int control;
        public boolean lineError;
        /** CONNECT fails, as for settings the port can't take. */
        public boolean connectRefused;
        private final ByteArrayOutputStream fromDevice = new ByteArrayOutputStream();
    }

    private static final int HEADER = 12;
    private static final int DTR = 0x01, DSR = 0x02, RTS = 0x08;

    private ServerSocket mServer;
    private Thread mThread;
    private int mNextFd = 1;
    /** open fd to the device group of its open command (COM: the open command itself) */
    private final Map<Integer, Integer> mFds = new HashMap<>();

    // Cash drawers: bit n-1 is set while drawer n is open.
    public int drawers;

    // Line display
    public final byte[] displayControl = new byte[2];
    public String displayLine1 = "", displayLine2 = "";
    public int backlight = -1, contrast = -1, sleep = -1;
    public int[] powerDefault;

    // Card reader and iButton
    private byte[] mCard;
    private byte[] mKey;

    // Built-in printer
    public final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    public final List<byte[]> graphics = new ArrayList<>();
    public boolean paperEnd, paperNearEnd, headHot, coverOpen, cutterError, paper58mm;
    public int bufferClears, printerInits;
    private boolean mPrinterExclusive;
    private ByteArrayOutputStream mGraphic;

    // IOC
    public byte[] iocImage, cgImage, booterImage;
    public boolean iocDegraded, cgDegraded;
    public int iplInits, iocResets, powerMode;
    public final List<Integer> iplWrites = new ArrayList<>();
    public String softwareCode = "0100", softwareVersion = "01.02A", fontCode = "0200",
            fontVersion = "02.01B", booterCode = "0300", booterVersion = "03.00C";
    public final byte[] indication = new byte[5];
    public byte[] indicationReset, indicationMask;
    public int logLevel, logSize;
    public String iocdVersion = "iocd stand-in 1.0";
    public boolean iocdStopped;
    private boolean mIocExclusive;
    private final ByteArrayOutputStream[] mFirmware = new ByteArrayOutputStream[3];

    private final Port[] mPorts = new Port[7];

    /** Each reply goes out as its header and, a moment later, its payload, as a busy daemon's may. */
    public volatile boolean splitReplies;

    public DeviceDaemonStandIn() {
        for (int i = 1; i < mPorts.length; i++) {
            mPorts[i] = new Port();
        }
    }

    public static DeviceDaemonStandIn start() throws IOException {
        DeviceDaemonStandIn daemon = new DeviceDaemonStandIn();
        daemon.mServer = new ServerSocket();
        daemon.mServer.setReuseAddress(true);
        daemon.mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 61582));
        daemon.mThread = new Thread(daemon::serve, "device daemon stand-in");
        daemon.mThread.setDaemon(true);
        daemon.mThread.start();
        return daemon;
    }

    /** Returns once the port is closed. */
    public void stop() throws IOException, InterruptedException {
        mServer.close();
        mThread.join();
    }

    public Port port(int comNo) {
        return mPorts[comNo];
    }

    /** Whether COM port comNo is open, i.e. held by a client. */
    public synchronized boolean held(int comNo) {
        return mFds.containsValue(DEVICE_CMD_COM_COM1_OPEN + comNo - 1);
    }

    public synchronized void plug(int comNo, SerialDevice device) {
        mPorts[comNo].device = device;
    }

    /** A person pushes drawer n shut. */
    public synchronized void shutDrawer(int no) {
        drawers &= ~(1 << (no - 1));
    }

    /** A card is swiped; the next read gets its tracks once. */
    public synchronized void swipe(String track1, String track2, String track3) {
        mCard = new byte[78 + 39 + 71];
        put(mCard, 0, track1, 78);
        put(mCard, 78, track2, 39);
        put(mCard, 117, track3, 71);
    }

    /** A key is touched to the iButton reader; the next read gets its 8 id bytes once. */
    public synchronized void touch(byte[] id) {
        mKey = id.clone();
    }

    private static void put(byte[] to, int at, String text, int max) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, to, at, Math.min(b.length, max));
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[HEADER];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] data = new byte[h.getInt(8)];
                in.readFully(data);
                int fd = h.getInt(4);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int status = handle(header[1] & 0xFF, header[3], fd, data, reply);
                // only an open comes with fd 0; its reply carries the fd it was given
                if (status == DEVICE_STAT_SUCCESS && fd == 0) {
                    fd = mNextFd - 1;
                }
                ByteBuffer out = ByteBuffer.allocate(HEADER + reply.size()).order(ByteOrder.LITTLE_ENDIAN);
                out.put((byte) 1).put(header[1]).put((byte) status).put(header[3]);
                out.putInt(fd).putInt(reply.size()).put(reply.toByteArray());
                OutputStream os = socket.getOutputStream();
                if (splitReplies) {
                    socket.setTcpNoDelay(true);
                    os.write(out.array(), 0, HEADER);
                    os.flush();
                    LockSupport.parkNanos(50_000_000L);
                    os.write(out.array(), HEADER, reply.size());
                } else {
                    os.write(out.array());
                }
                os.flush();
            } catch (IOException e) {
                // a closed server ends the loop; a broken client is dropped
            }
        }
    }

    private static int group(int cmd) {
        if (cmd == DEVICE_CMD_IOCD_CONTROL || (cmd >= DEVICE_CMD_IOC_IPLBOOTER && cmd <= DEVICE_CMD_IOC_IPLWRITE)) {
            return DEVICE_CMD_IOC_OPEN;
        }
        return cmd & 0xF0;
    }

    private synchronized int handle(int cmd, int flag, int fd, byte[] data, ByteArrayOutputStream reply) {
        switch (cmd) {
        case DEVICE_CMD_DRAWER_OPEN: case DEVICE_CMD_LCD_OPEN: case DEVICE_CMD_MCR_OPEN:
        case DEVICE_CMD_IBUTTON_OPEN: case DEVICE_CMD_PRINT_OPEN: case DEVICE_CMD_IOC_OPEN:
        case DEVICE_CMD_COM_COM1_OPEN: case DEVICE_CMD_COM_COM2_OPEN: case DEVICE_CMD_COM_COM3_OPEN:
        case DEVICE_CMD_COM_COM4_OPEN: case DEVICE_CMD_COM_COM5_OPEN: case DEVICE_CMD_COM_COM6_OPEN:
            mFds.put(mNextFd++, cmd);
            return DEVICE_STAT_SUCCESS;
        default:
            break;
        }
        Integer opened = mFds.get(fd);
        if (opened == null || group(opened) != group(cmd)) {
            return DEVICE_STAT_OPEN;
        }
        switch (group(cmd)) {
        case DEVICE_CMD_DRAWER_OPEN:
            return drawer(cmd, fd, data, reply);
        case DEVICE_CMD_LCD_OPEN:
            return display(cmd, fd, data);
        case DEVICE_CMD_MCR_OPEN:
        case DEVICE_CMD_IBUTTON_OPEN:
            return reader(cmd, fd, reply);
        case DEVICE_CMD_PRINT_OPEN:
            return printer(cmd, flag, fd, data, reply);
        case DEVICE_CMD_IOC_OPEN:
            return ioc(cmd, flag, fd, data, reply);
        default:
            return com(cmd, fd, mPorts[opened - DEVICE_CMD_COM_COM1_OPEN + 1], data, reply);
        }
    }

    private int drawer(int cmd, int fd, byte[] data, ByteArrayOutputStream reply) {
        switch (cmd) {
        case DEVICE_CMD_DRAWER_CLOSE:
            mFds.remove(fd);
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_DRAWER_SET:
            drawers |= 1 << (data[0] - 1);
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_DRAWER_STATUS:
            reply.write(drawers);
            return DEVICE_STAT_SUCCESS;
        default:
            return DEVICE_STAT_PARAMETER;
        }
    }

    private int display(int cmd, int fd, byte[] data) {
        switch (cmd) {
        case DEVICE_CMD_LCD_CLOSE:
            mFds.remove(fd);
            break;
        case DEVICE_CMD_LCD_DISPLAY:
            displayControl[0] = data[0];
            displayControl[1] = data[1];
            displayLine1 = new String(data, 2, 20, StandardCharsets.ISO_8859_1);
            displayLine2 = new String(data, 22, 20, StandardCharsets.ISO_8859_1);
            break;
        case DEVICE_CMD_LCD_BACKLIGHT:
            backlight = data[0];
            break;
        case DEVICE_CMD_LCD_CONTRAST:
            contrast = data[0] & 0xFF;
            break;
        case DEVICE_CMD_LCD_POWERDEFAULT:
            powerDefault = new int[] { data[0], data[1], data[2] };
            break;
        case DEVICE_CMD_LCD_SLEEP:
            sleep = data[0];
            break;
        default:
            return DEVICE_STAT_PARAMETER;
        }
        return DEVICE_STAT_SUCCESS;
    }

    private int reader(int cmd, int fd, ByteArrayOutputStream reply) {
        switch (cmd) {
        case DEVICE_CMD_MCR_CLOSE:
        case DEVICE_CMD_IBUTTON_CLOSE:
            mFds.remove(fd);
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_MCR_DATAREAD:
            if (mCard == null) {
                return DEVICE_STAT_TIMEOUT;
            }
            reply.writeBytes(mCard);
            mCard = null;
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_IBUTTON_DATAREAD:
            reply.write(mKey == null ? 0 : 1);
            if (mKey != null) {
                reply.writeBytes(mKey);
                mKey = null;
            }
            return DEVICE_STAT_SUCCESS;
        default:
            return DEVICE_STAT_PARAMETER;
        }
    }

    private int printer(int cmd, int flag, int fd, byte[] data, ByteArrayOutputStream reply) {
        switch (cmd) {
        case DEVICE_CMD_PRINT_CLOSE:
            mFds.remove(fd);
            break;
        case DEVICE_CMD_PRINT_PRINT:
            paper.writeBytes(data);
            break;
        case DEVICE_CMD_PRINT_EXCLUSION:
            mPrinterExclusive = data[0] == 1;
            break;
        case DEVICE_CMD_PRINT_GRAPHIC:
            if (!mPrinterExclusive) {
                return DEVICE_STAT_PARAMETER;
            }
            mGraphic = join(mGraphic, flag, data);
            if (mGraphic == null) {
                return DEVICE_STAT_PARAMETER;
            }
            if (flag == 2 || flag == 3) {
                graphics.add(mGraphic.toByteArray());
                mGraphic = null;
            }
            break;
        case DEVICE_CMD_PRINT_STATUS:
        case DEVICE_CMD_PRINT_ENDSTATUS:
            reply.write(0);
            reply.write((headHot ? 0x04 : 0) | (paperNearEnd ? 0x02 : 0) | (paperEnd ? 0x01 : 0)
                    | (paper58mm ? 0x08 : 0));
            reply.write((coverOpen ? 0x02 : 0) | (cutterError ? 0x01 : 0));
            reply.write(0);
            break;
        case DEVICE_CMD_PRINT_BUFCLEAR:
            bufferClears++;
            break;
        case DEVICE_CMD_PRINT_INIT:
            printerInits++;
            break;
        default:
            return DEVICE_STAT_PARAMETER;
        }
        return DEVICE_STAT_SUCCESS;
    }

    /** Chunk flags: 3 alone, 1 first, 0 middle, 2 last (or the end of a block that more follow). */
    private static ByteArrayOutputStream join(ByteArrayOutputStream image, int flag, byte[] data) {
        if (flag == 1 || flag == 3) {
            image = new ByteArrayOutputStream();
        }
        if (image != null) {
            image.writeBytes(data);
        }
        return image;
    }

    private int ioc(int cmd, int flag, int fd, byte[] data, ByteArrayOutputStream reply) {
        switch (cmd) {
        case DEVICE_CMD_IOC_CLOSE:
            mFds.remove(fd);
            break;
        case DEVICE_CMD_IOC_EXCLUSION:
            mIocExclusive = data[0] == 1;
            break;
        case DEVICE_CMD_IOC_IPLINIT:
            iplInits++;
            break;
        case DEVICE_CMD_IOC_IPLIOC:
        case DEVICE_CMD_IOC_IPLCG:
        case DEVICE_CMD_IOC_IPLBOOTER:
            int kind = cmd == DEVICE_CMD_IOC_IPLIOC ? 0 : cmd == DEVICE_CMD_IOC_IPLCG ? 1 : 2;
            mFirmware[kind] = mIocExclusive ? join(mFirmware[kind], flag, data) : null;
            if (mFirmware[kind] == null) {
                return DEVICE_STAT_PARAMETER;
            }
            if (flag == 2 || flag == 3) {
                byte[] image = mFirmware[kind].toByteArray();
                if (kind == 0) {
                    iocImage = image;
                } else if (kind == 1) {
                    cgImage = image;
                } else {
                    booterImage = image;
                }
            }
            break;
        case DEVICE_CMD_IOC_IPLWRITE:
            if (!mIocExclusive) {
                return DEVICE_STAT_PARAMETER;
            }
            iplWrites.add((int) data[0]);
            break;
        case DEVICE_CMD_IOC_IOCRESET:
            iocResets++;
            break;
        case DEVICE_CMD_IOC_CHECKIOC:
        case DEVICE_CMD_IOC_CHECKCG:
            boolean degraded = cmd == DEVICE_CMD_IOC_CHECKIOC ? iocDegraded : cgDegraded;
            reply.write(degraded ? 1 : 0);
            reply.write(0);
            break;
        case DEVICE_CMD_IOC_SETPOWER:
            powerMode = 1;
            break;
        case DEVICE_CMD_IOC_RESETPOWER:
            powerMode = 0;
            break;
        case DEVICE_CMD_IOC_GETPOWER:
            reply.write(powerMode);
            break;
        case DEVICE_CMD_IOC_VERSION:
            String text = softwareCode + softwareVersion + fontCode + fontVersion + booterCode + booterVersion;
            reply.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
            break;
        case DEVICE_CMD_IOC_STATUS:
            byte[] status = new byte[17];
            status[2] = (byte) (paper58mm ? 0x08 : 0);
            reply.writeBytes(status);
            break;
        case DEVICE_CMD_IOC_GETINDICATION:
            reply.writeBytes(indication);
            break;
        case DEVICE_CMD_IOC_RESETINDICATION:
            indicationReset = Arrays.copyOf(data, 5);
            break;
        case DEVICE_CMD_IOC_MASKINDICATION:
            indicationMask = Arrays.copyOf(data, 5);
            break;
        case DEVICE_CMD_IOCD_CONTROL:
            return iocd(data[0], data[1], reply);
        default:
            return DEVICE_STAT_PARAMETER;
        }
        return DEVICE_STAT_SUCCESS;
    }

    private int iocd(int type, int value, ByteArrayOutputStream reply) {
        switch (type) {
        case IocService.IOCD_TYPE_STOP:
            iocdStopped = true;
            break;
        case IocService.IOCD_TYPE_VERSION:
            byte[] text = iocdVersion.getBytes(StandardCharsets.US_ASCII);
            reply.write(text.length);
            reply.writeBytes(text);
            break;
        case IocService.IOCD_TYPE_LOGLEVEL:
            logLevel = value;
            break;
        case IocService.IOCD_TYPE_LOGSIZE:
            logSize = value;
            break;
        case IocService.IOCD_TYPE_CONTRAST: // the line display's
            reply.write(contrast);
            break;
        default:
            return DEVICE_STAT_PARAMETER;
        }
        return DEVICE_STAT_SUCCESS;
    }

    private int com(int cmd, int fd, Port port, byte[] data, ByteArrayOutputStream reply) {
        switch (cmd) {
        case DEVICE_CMD_COM_CLOSE:
            mFds.remove(fd);
            port.connected = false;
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_COM_CONNECT:
            if (port.connectRefused) {
                return DEVICE_STAT_SERIAL;
            }
            port.connected = true;
            port.baudRate = data[5] & 0xFF;
            port.bitLen = data[6];
            port.parity = data[7];
            port.stopBit = data[8];
            port.control = DTR | RTS; // raised as a serial port is opened
            port.fromDevice.reset();
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_COM_IOWRITE:
            port.control = data[1];
            return DEVICE_STAT_SUCCESS;
        case DEVICE_CMD_COM_IOREAD:
            reply.writeBytes(new byte[4]);
            reply.write(port.control | (port.device != null && (port.control & DTR) != 0 ? DSR : 0));
            return DEVICE_STAT_SUCCESS;
        default:
            break;
        }
        if (!port.connected) {
            return DEVICE_STAT_SERIAL;
        }
        switch (cmd) {
        case DEVICE_CMD_COM_DISCONNECT:
            port.connected = false;
            break;
        case DEVICE_CMD_COM_DATAWRITE:
            byte[] bytes = Arrays.copyOfRange(data, 3, 3 + ((data[1] & 0xFF) << 8 | (data[2] & 0xFF)));
            if (port.device != null && port.device.baudRate() == port.baudRate) {
                port.fromDevice.writeBytes(port.device.receive(bytes));
            }
            break;
        case DEVICE_CMD_COM_DATAREAD:
            byte[] all = port.fromDevice.toByteArray();
            int len = Math.min(all.length, 1280);
            reply.write(len >> 8);
            reply.write(len);
            reply.write(all, 0, len);
            port.fromDevice.reset();
            port.fromDevice.write(all, len, all.length - len);
            break;
        case DEVICE_CMD_COM_ENDSTATUS:
            break;
        case DEVICE_CMD_COM_STATUS:
            reply.writeBytes(new byte[] { (byte) port.baudRate, (byte) port.bitLen, (byte) port.parity,
                    (byte) port.stopBit, 0, (byte) (port.lineError ? 1 : 0) });
            break;
        default:
            return DEVICE_STAT_PARAMETER;
        }
        return DEVICE_STAT_SUCCESS;
    }
}
