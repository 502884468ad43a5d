package it.custom.printer.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void setThenGetGivesEachValueBackAndRefusesBadOnes() throws Exception {
        CustomAndroidAPI api = new CustomAndroidAPI();
        api.SetVariable("PRINT_IMAGE_SYNC", true);
        api.SetVariable("PRINT_BARCODE_SYNC", true);
        api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 25);
        assertEquals(true, api.GetVariable("PRINT_IMAGE_SYNC"));
        assertEquals(true, api.GetVariable("PRINT_BARCODE_SYNC"));
        assertEquals(25, api.GetVariable("SLEEP_MS_AFTER_OPEN_PORT"));

        assertError(() -> api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", "long"));
        assertEquals(25, api.GetVariable("SLEEP_MS_AFTER_OPEN_PORT"));
        assertError(() -> api.SetVariable("NO_SUCH_SETTING", 1));
        assertError(() -> api.GetVariable("NO_SUCH_SETTING"));

        api.SetVariable("PRINT_IMAGE_SYNC", false);
        api.SetVariable("PRINT_BARCODE_SYNC", false);
        api.SetVariable("SLEEP_MS_AFTER_OPEN_PORT", 0);
    }

    interface Call {
        void run() throws Exception;
    }

    static void assertError(Call call) throws Exception {
        try {
            call.run();
            fail("no error");
        } catch (CustomException e) {
            assertEquals(CustomException.ERR_WRONGPARAMETERVALUE, e.GetErrorCode());
        }
    }
}
