/*
 * Rings up one sale with the DeviceDaemonStandIn running. A LinePrinter on a BuildinEx840 prints
 * three receipt lines, a Drawer opens drawer 1 and reads its state back, and a LineDisplay shows
 * the total. The captured paper, drawer state and display lines are then written to standard
 * output. Each device is opened, used and closed before the next one is opened.
 */
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.Drawer;
import jp.co.dradania.caios.framework.device.LineDisplay;
import jp.co.dradania.caios.framework.device.LinePrinter;
import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;
import standin.DeviceDaemonStandIn;

/**
 * A sale as a POS app rings it up: a receipt on the built-in printer, the cash drawer opened and
 * the total on the customer display. The device daemon stand-in plays the terminal's hardware.
 * Run it with: mvn -q test -Dtest=ReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void ringUpASale() throws Exception {
        DeviceDaemonStandIn daemon = DeviceDaemonStandIn.start();
        // The finally block stops the daemon even when a device call throws, so a failed run
        // doesn't leave it running.
        try {
            LinePrinter printer = new LinePrinter();
            printer.open(new BuildinEx840());
            printer.printNormal("COFFEE            3.00\r\n");
            printer.printNormal("CAKE              4.50\r\n");
            printer.printNormal("TOTAL             7.50\r\n\u001b|fP");
            printer.close();

            Drawer drawer = new Drawer();
            drawer.open(DeviceCommon.DEVICE_MODE_COMMON, null);
            drawer.setOpen(Drawer.DEVICE_DRAWER_NO1);
            boolean open = drawer.getStatus(Drawer.DEVICE_DRAWER_NO1);
            drawer.close();

            LineDisplay display = new LineDisplay();
            display.open(DeviceCommon.DEVICE_MODE_COMMON, null);
            display.setText("TOTAL".getBytes(StandardCharsets.US_ASCII),
                    "                7.50".getBytes(StandardCharsets.US_ASCII), LineDisplay.LCD_CONTROL_NORMAL);
            display.close();

            System.out.println("Receipt printed:");
            // Decoding as ISO-8859-1 turns each paper byte into one character. Everything except
            // newline and printable ASCII from space to tilde, such as the ESC command bytes, is
            // shown as a dot.
            System.out.println(daemon.paper.toString(StandardCharsets.ISO_8859_1.name()).replaceAll("[^\\n -~]", "."));
            System.out.println("Drawer 1 open: " + open);
            System.out.println("Display: [" + daemon.displayLine1 + "]");
            System.out.println("         [" + daemon.displayLine2 + "]");
        } finally {
            daemon.stop();
        }
    }
}
