/*
 * Drives each daemon-backed device class through its public calls and checks both the returned
 * codes and what the DeviceDaemonStandIn recorded, such as paper bytes, display lines and
 * counters. Tests change the daemon's state between calls (shutting a drawer, swiping a card,
 * setting paper end) to show that status calls ask the daemon each time. The last test covers
 * calls before open, bad arguments and a stopped daemon, where each class returns its own error
 * code.
 */
package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;


/** Jobs 1-8: the daemon devices, called as a POS app calls them. */
public class DeviceJobsTest extends DaemonTestBase {


    @Test
    public void drawerOpensAndReportsWhichDrawerIsOpen() {
        Drawer drawer = new Drawer();
        assertEquals(0, drawer.open(COMMON, null));
        assertEquals(0, drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        assertEquals(1, daemon.drawers);
        // setOpen reached the daemon once. Drawer 1 now reads open, while drawer 2, never opened,
        // reads closed.
        assertTrue(drawer.getStatus(Drawer.DEVICE_DRAWER_NO1));
        assertFalse(drawer.getStatus(Drawer.DEVICE_DRAWER_NO2));
        // Shutting the drawer on the daemon side turns the status false, so getStatus asks the
        // daemon each time rather than remembering setOpen.
        daemon.shutDrawer(1);
        assertFalse(drawer.getStatus(Drawer.DEVICE_DRAWER_NO1));
        assertEquals(0, drawer.close());
    }

    @Test
    public void lineDisplayShowsClearsAndKeepsItsSettings() {
        LineDisplay display = new LineDisplay();
        assertEquals(0, display.open(COMMON, "localhost"));
        byte[] total = "TOTAL          12.50".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, display.setText("THANK YOU".getBytes(StandardCharsets.US_ASCII), total,
                LineDisplay.LCD_CONTROL_HEIGHT | LineDisplay.LCD_CONTROL_REVERSE));
        // The nine-character first line arrives padded with spaces to twenty characters, the width
        // of the already full second line.
        assertEquals("THANK YOU           ", daemon.displayLine1);
        assertEquals("TOTAL          12.50", daemon.displayLine2);
        // Height and reverse together give the daemon a control value of 1 in each of its two
        // bytes. clear below puts both back to 0 and blanks the text.
        assertArrayEquals(new byte[] { 1, 1 }, daemon.displayControl);
        assertEquals(0, display.clear());
        assertEquals("                    ", daemon.displayLine2);
        assertArrayEquals(new byte[] { 0, 0 }, daemon.displayControl);

        assertEquals(0, display.setBacklight(LineDisplay.LCD_BACKLIGHT_WHITE));
        assertEquals(0, display.setContrast(300));
        assertEquals(0, display.setPowerDefault(3, 1, 3));
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_ON));
        // The daemon receives converted values, not the arguments: white backlight arrives as 2,
        // contrast 300 as 44 and sleep on as 2. The power default triple passes through unchanged.
        assertEquals(2, daemon.backlight);
        assertEquals(44, daemon.contrast);
        assertArrayEquals(new int[] { 3, 1, 3 }, daemon.powerDefault);
        assertEquals(2, daemon.sleep);
        assertEquals(0, display.close());
    }

    @Test
    public void lineDisplayCodePageFollowsTheDefaultLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // setCurrentCodepage works on a LineDisplay that was never opened. It picks the power
            // default triple from the default locale at the time of the call.
            assertEquals(0, new LineDisplay().setCurrentCodepage());
            assertArrayEquals(new int[] { 2, 9, 2 }, daemon.powerDefault);
            Locale.setDefault(Locale.US);
            assertEquals(0, new LineDisplay().setCurrentCodepage());
            assertArrayEquals(new int[] { 1, 1, 3 }, daemon.powerDefault);
            Locale.setDefault(new Locale("th", "TH"));
            assertEquals(0, new LineDisplay().setCurrentCodepage());
            assertArrayEquals(new int[] { 1, 1, 5 }, daemon.powerDefault);
            Locale.setDefault(Locale.KOREA);
            assertEquals(0, new LineDisplay().setCurrentCodepage());
            assertArrayEquals(new int[] { 3, 1, 3 }, daemon.powerDefault);
        } finally {
            // The default locale is JVM-wide, so it is restored even on failure to keep it from
            // leaking into later tests.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void cardReaderReadsTheThreeTracksOfASwipedCardOnce() {
        Mcr mcr = new Mcr();
        assertEquals(0, mcr.open(COMMON, null));
        byte[] track1 = new byte[Mcr.MCR_LEN_TRACK1];
        byte[] track2 = new byte[Mcr.MCR_LEN_TRACK2];
        byte[] track3 = new byte[Mcr.MCR_LEN_TRACK3];
        // With nothing swiped, readData returns false.
        assertFalse(mcr.readData(track1, track2, track3));
        daemon.swipe("B4111111111111111^TEST/CARD^2912", "4111111111111111=2912", "01234");
        assertTrue(mcr.readData(track1, track2, track3));
        // Each track is copied from offset 0, and the byte after track 3's five characters is
        // still 0.
        assertEquals("B4111111111111111^TEST/CARD^2912", new String(track1, 0, 32, StandardCharsets.US_ASCII));
        assertEquals("4111111111111111=2912", new String(track2, 0, 21, StandardCharsets.US_ASCII));
        assertEquals("01234", new String(track3, 0, 5, StandardCharsets.US_ASCII));
        assertEquals(0, track3[5]);
        // A swipe is handed out once, so a second read without a new swipe returns false.
        assertFalse(mcr.readData(track1, track2, track3));
        assertEquals(0, mcr.close());
    }

    @Test
    public void iButtonReadsATouchedKey() {
        IButton reader = new IButton();
        assertEquals(0, reader.open(COMMON, null));
        byte[] data = new byte[IButton.IBUTTON_LEN_DATA];
        assertFalse(reader.readData(data));
        daemon.touch(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF });
        assertTrue(reader.readData(data));
        // The buffer receives a 1 followed by the eight key bytes in the order touched, so it must
        // hold one byte more than the key.
        assertArrayEquals(new byte[] { 1, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF },
                data);
        assertEquals(0, reader.close());
    }

    @Test
    public void builtinPrinterPrintsSendsGraphicsWholeAndReportsStatus() {
        BuildinPrinter printer = new BuildinPrinter();
        assertEquals(0, printer.open(COMMON, null));
        byte[] text = "RECEIPT\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, printer.print(text, 100));
        assertArrayEquals(text, daemon.paper.toByteArray());

        byte[] image = new byte[2500];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // Both images reach the daemon as single graphics equal to what was passed, 2500 and 1080
        // bytes alike, so writeGraphic delivers an image whole.
        assertEquals(0, printer.writeGraphic(image, image.length));
        assertEquals(1, daemon.graphics.size());
        assertArrayEquals(image, daemon.graphics.get(0));
        byte[] logo = Arrays.copyOf(image, 1080);
        assertEquals(0, printer.writeGraphic(logo, logo.length));
        assertEquals(2, daemon.graphics.size());
        assertArrayEquals(logo, daemon.graphics.get(1));

        byte[] status = new byte[4];
        assertEquals(0, printer.getStatus(status));
        assertArrayEquals(new byte[4], status);
        // With no fault set, all four status bytes are 0. Setting paper end and cover open makes
        // getEndStatus report 0x01 in byte 1 and 0x02 in byte 2.
        daemon.paperEnd = true;
        daemon.coverOpen = true;
        assertEquals(0, printer.getEndStatus(status));
        assertArrayEquals(new byte[] { 0, 0x01, 0x02, 0 }, status);

        // Together, initPrint and initCutter leave the daemon with one buffer clear and one
        // printer init counted.
        assertEquals(0, printer.initPrint());
        assertEquals(0, printer.initCutter());
        assertEquals(1, daemon.bufferClears);
        assertEquals(1, daemon.printerInits);
        assertEquals(0, printer.close());
    }

    @Test
    public void iocDownloadsFirmwareAndAnswersItsQueries() {
        IocService ioc = new IocService();
        assertEquals(0, ioc.open(COMMON, null));
        byte[] firmware = new byte[12000]; // ten chunks: the eighth one ends a block of 1168
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        // Each download is compared byte for byte with the image the daemon assembled from the
        // pieces it received. The varying byte patterns make a misplaced piece show as a mismatch.
        assertEquals(0, ioc.writeIOC(firmware, firmware.length));
        assertArrayEquals(firmware, daemon.iocImage);
        byte[] font = new byte[21000]; // more than ten chunks: a second block
        for (int i = 0; i < font.length; i++) {
            font[i] = (byte) (i * 11);
        }
        assertEquals(0, ioc.writeCG(font, font.length));
        assertArrayEquals(font, daemon.cgImage);
        byte[] booter = Arrays.copyOf(font, 3000);
        assertEquals(0, ioc.writeBOOTER(booter, booter.length));
        assertArrayEquals(booter, daemon.booterImage);
        // After the three downloads the daemon has counted one IOC reset; resetIOC below raises it
        // to 2.
        assertEquals(1, daemon.iocResets);
        assertEquals(0, ioc.initIPL());
        assertEquals(0, ioc.writeIPL(IocService.DEVICE_IOC_IPLTYPE_CG));
        assertEquals(Arrays.asList(2), daemon.iplWrites);
        assertEquals(1, daemon.iplInits);

        // checkIPL returns 0 for a good image, and -2 once the daemon reports the CG image
        // degraded.
        assertEquals(0, ioc.checkIPL(IocService.DEVICE_IOC_IPLTYPE_IOC));
        daemon.cgDegraded = true;
        assertEquals(-2, ioc.checkIPL(IocService.DEVICE_IOC_IPLTYPE_CG));

        assertEquals(0, ioc.setPowerMode());
        assertEquals(1, daemon.powerMode);
        assertEquals(0, ioc.resetPowerMode());
        assertEquals(0, daemon.powerMode);
        assertEquals(0, ioc.getPowerMode(null));

        byte[] version = new byte[30];
        assertEquals(0, ioc.getVersion(version));
        // The 30 version bytes are three ten-character fields, each a four-digit code followed by
        // a six-character version. The next test sees them split as 0100 and 01.02A and so on.
        assertEquals("010001.02A020002.01B030003.00C", new String(version, StandardCharsets.US_ASCII));
        daemon.paper58mm = true;
        byte[] status = new byte[17];
        assertEquals(0, ioc.getStatus(status));
        // With 58 mm paper set in the daemon, byte 2 of the 17-byte status is 0x08.
        assertEquals(0x08, status[2]);

        daemon.indication[0] = 3;
        byte[] indication = new byte[5];
        assertEquals(0, ioc.getIndication(indication));
        assertEquals(3, indication[0]);
        assertEquals(0, ioc.resetIndication(new byte[] { 1, 2, 3, 4, 5 }));
        assertEquals(0, ioc.maskIndication(new byte[] { 5, 4, 3, 2, 1 }));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, daemon.indicationReset);
        assertArrayEquals(new byte[] { 5, 4, 3, 2, 1 }, daemon.indicationMask);
        assertEquals(0, ioc.resetIOC());
        assertEquals(2, daemon.iocResets);

        byte[] text = new byte[40];
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_VERSION, IocService.IOCD_DATA_NORMAL, text));
        // String.trim removes every character up to space, NUL bytes included, so it drops the
        // padding after the version text.
        assertEquals(daemon.iocdVersion, new String(text, StandardCharsets.US_ASCII).trim());
        daemon.contrast = 12;
        byte[] contrast = new byte[1];
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_CONTRAST, IocService.IOCD_DATA_NORMAL, contrast));
        assertEquals(12, contrast[0]);
        // For the log level and log size types, the second argument is the value itself and no
        // buffer is needed; the daemon stores it unchanged.
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_LOGLEVEL, IocService.IOCD_LOGLEVEL_WARNING, null));
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_LOGSIZE, IocService.IOCD_LOGSIZE_5M, null));
        assertEquals(0, ioc.iocdControl(IocService.IOCD_TYPE_STOP, IocService.IOCD_DATA_NORMAL, null));
        assertEquals(IocService.IOCD_LOGLEVEL_WARNING, daemon.logLevel);
        assertEquals(IocService.IOCD_LOGSIZE_5M, daemon.logSize);
        assertTrue(daemon.iocdStopped);
        assertEquals(0, ioc.close());
    }

    @Test
    public void iocVersionStringsAreSplitFromOneRead() {
        // readVersion fetches the version once into static state, and every getter below slices
        // that one read. getIocSoftwareCodeInt parses the code 0100 as the decimal 100.
        GetIocVersion.readVersion();
        assertEquals("0100", GetIocVersion.getIocSoftwareCode());
        assertEquals(100, GetIocVersion.getIocSoftwareCodeInt());
        assertEquals("01.02A", GetIocVersion.getIocSoftwareVersion());
        assertEquals("0200", GetIocVersion.getIocFontCode());
        assertEquals("02.01B", GetIocVersion.getIocFontVersion());
        assertEquals("0300", GetIocVersion.getIocBooterCode());
        assertEquals("03.00C", GetIocVersion.getIocBooterVersion());
    }

    @Test
    public void callsBeforeOpenBadArgumentsAndNoDaemonGiveTheCodesOwnErrors() throws Exception {
        Drawer drawer = new Drawer();
        // Before open each class fails in its own way: the drawer gives DEVICE_STAT_OPEN, the
        // display, printer and IOC give -3, and the readers just return false.
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, drawer.setOpen(1));
        assertFalse(drawer.getStatus(1));
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, drawer.close());
        assertEquals(-3, new LineDisplay().setText(new byte[0], new byte[0], 0));
        assertFalse(new Mcr().readData(new byte[78], new byte[39], new byte[71]));
        assertFalse(new IButton().readData(new byte[9]));
        assertEquals(-3, new BuildinPrinter().writeGraphic(new byte[1], 1));
        assertEquals(-3, new IocService().getVersion(new byte[30]));
        assertEquals(-3, new IocService().checkIPL(IocService.DEVICE_IOC_IPLTYPE_IOC));

        assertEquals(0, drawer.open(COMMON, null));
        // Drawer 3 is refused with DEVICE_STAT_PARAMETER, and nothing reaches the daemon, whose
        // drawer count stays 0.
        assertEquals(DeviceCommon.DEVICE_STAT_PARAMETER, drawer.setOpen(Drawer.DEVICE_DRAWER_NO3));
        assertFalse(drawer.getStatus(Drawer.DEVICE_DRAWER_NO3));
        assertEquals(0, daemon.drawers);
        LineDisplay display = new LineDisplay();
        display.open(COMMON, null);
        assertEquals(-1, display.setBacklight(9));
        assertEquals(-1, display.setPowerDefault(0, 12, 0));
        assertEquals(-1, display.setSleep(0));
        // The rejected calls return -1 without reaching the daemon: its backlight still reads -1,
        // and below its log level stays 0.
        assertEquals(-1, daemon.backlight);
        IocService ioc = new IocService();
        ioc.open(COMMON, null);
        assertEquals(-1, ioc.checkIPL(IocService.DEVICE_IOC_IPLTYPE_BOOTER));
        assertEquals(-1, ioc.writeIPL(4));
        assertEquals(-1, ioc.iocdControl(IocService.IOCD_TYPE_LOGLEVEL, 9, null));
        assertEquals(-1, ioc.iocdControl(IocService.IOCD_TYPE_LOGSIZE, 9, null));
        assertEquals(0, daemon.logLevel);

        // With the daemon stopped, a device opened earlier gets DEVICE_STAT_SYSTEM from its next
        // call.
        daemon.stop();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, drawer.setOpen(1));
        // a failed open leaves the device unopened
        Drawer drawerNotOpened = new Drawer();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, drawerNotOpened.open(COMMON, null));
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, drawerNotOpened.setOpen(1));
        Mcr mcr = new Mcr();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, mcr.open(COMMON, null));
        // After the same failed open, Mcr.close returns -3 but IButton.close returns
        // DEVICE_STAT_OPEN, so each class's unopened code has to be checked separately.
        assertEquals(-3, mcr.close());
        IButton reader = new IButton();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, reader.open(COMMON, null));
        assertEquals(DeviceCommon.DEVICE_STAT_OPEN, reader.close());
        LineDisplay displayNotOpened = new LineDisplay();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, displayNotOpened.open(COMMON, null));
        assertEquals(-3, displayNotOpened.clear());
        IocService iocNotOpened = new IocService();
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, iocNotOpened.open(COMMON, null));
        // The IOC whose open failed gets -3, the unopened code, while the one opened while the
        // daemon ran gets DEVICE_STAT_SYSTEM.
        assertEquals(-3, iocNotOpened.getVersion(new byte[30]));
        assertEquals(DeviceCommon.DEVICE_STAT_SYSTEM, ioc.getVersion(new byte[30]));
        GetIocVersion.readVersion();
        assertEquals("", GetIocVersion.getIocSoftwareCode());
        assertNull(daemon.iocImage);
    }
}
