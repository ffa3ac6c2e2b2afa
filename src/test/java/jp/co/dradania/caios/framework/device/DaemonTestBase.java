/*
 * Gives each subclass test a daemon field that is started in @Before and stopped in @After, which
 * JUnit runs even when the test fails.
 */
package jp.co.dradania.caios.framework.device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceDaemonStandIn;

/** Runs the device daemon stand-in around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class DaemonTestBase {

    /**
     * Short name for the device mode every test opens with.
     */
    protected static final int COMMON = DeviceCommon.DEVICE_MODE_COMMON;
    protected DeviceDaemonStandIn daemon;

    @Before
    public void startDaemon() throws Exception {
        daemon = DeviceDaemonStandIn.start();
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.stop();
    }
}
