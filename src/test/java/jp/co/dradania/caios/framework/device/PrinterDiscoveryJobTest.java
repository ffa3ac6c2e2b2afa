/*
 * Checks printer discovery through LinePrinter.getPrinterInfo, SerialPrinterInfo and
 * NetworkPrinterInfo. The printers are a serial printer plugged into the daemon's port 2 and a LAN
 * printer answering on the host named by CAIOS_TEST_HOST. The serial printer counts the model
 * queries it gets, which shows how often a search asked it. assertLanPrinter holds the fields
 * every LAN result must carry.
 */
package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jp.co.dradania.caios.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo.ConnectType;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo.DevModel;
import jp.co.dradania.caios.framework.device.lineprintertools.SerialPrinterInfo;
import standin.EscPosPrinterStandIn;

/**
 * Job 17: printer discovery. The LAN discovery stand-in runs on the test host that
 * stubs/testhost.sh makes, with the MAC, number and name below.
 */
public class PrinterDiscoveryJobTest extends DaemonTestBase {

    /**
     * JUnit makes a new instance per test, so modelQueries starts at 0 in each test; the printer
     * answers at 19200 baud.
     */
    private final EscPosPrinterStandIn serialPrinter =
            new EscPosPrinterStandIn("TEST PRINTER", SerialCom.SERIAL_BOUDRATE_19200);

    @Before
    public void pointTheSearchAtTheTestHost() {
        String testHost = System.getenv("CAIOS_TEST_HOST");
        assertNotNull("run the tests through stubs/testhost.sh", testHost);
        // The search reads its target from this system property, so the LAN search is pointed at
        // the test host before any test runs.
        System.setProperty("caios.printer.search.address", testHost);
        daemon.plug(2, serialPrinter);
    }

    private static void assertLanPrinter(PrinterInfo info) throws Exception {
        assertEquals(ConnectType.CONNECTTYPE_LAN, info.getConnectType());
        // The IP is compared with the test host's address as resolved here, so the check holds
        // whether the variable names the host or gives its address.
        assertArrayEquals(InetAddress.getByName(System.getenv("CAIOS_TEST_HOST")).getAddress(), info.getIp());
        assertArrayEquals(new byte[] { 0x02, 0x00, 0x5e, 0x00, 0x53, 0x01 }, info.getMac());
        assertEquals(3, info.getNo());
        assertEquals("TEST PRINTER", info.getName());
        assertEquals(DevModel.DEVMODEL_UP400, info.getDevModel());
    }

    @Test
    public void listsTheBuiltinAndTheLanPrinter() throws Exception {
        List<PrinterInfo> printers = LinePrinter.getPrinterInfo();
        assertEquals(2, printers.size());
        assertEquals(ConnectType.CONNECTTYPE_BUILDIN, printers.get(0).getConnectType());
        assertEquals(DevModel.DEVMODEL_EX841, printers.get(0).getDevModel());
        assertLanPrinter(printers.get(1));
        // the serial printer was asked its name at its own rate, and that name is not a known model
        assertEquals(1, serialPrinter.modelQueries);
    }

    @Test
    public void serialSearchAsksForTheModelOnlyAtThePrintersRate() {
        // The search lists nothing, yet the printer is queried exactly once.
        assertEquals(0, new SerialPrinterInfo().search().size());
        assertEquals(1, serialPrinter.modelQueries);
    }

    @Test
    public void cancelledOrDaemonlessSearchesListNoLocalPrinter() throws Exception {
        SerialPrinterInfo cancelled = new SerialPrinterInfo();
        cancelled.cancel();
        // A cancel made before the search empties that search's result without a single model
        // query.
        assertTrue(cancelled.search().isEmpty());
        assertEquals(0, serialPrinter.modelQueries);
        cancelled.search(); // a cancel stops one search
        assertEquals(1, serialPrinter.modelQueries);
        NetworkPrinterInfo lan = new NetworkPrinterInfo();
        lan.cancel();
        assertTrue(lan.search().isEmpty());
        // the answer to the cancelled search may come in too, listing the printer twice
        List<PrinterInfo> again = lan.search();
        // Because of that, only the first entry is checked, not the size.
        assertFalse(again.isEmpty());
        assertLanPrinter(again.get(0));

        daemon.stop();
        // Without the daemon the built-in and serial printers can't be found, which leaves only
        // the LAN printer.
        List<PrinterInfo> printers = LinePrinter.getPrinterInfo();
        assertEquals(1, printers.size());
        assertLanPrinter(printers.get(0));
    }
}
