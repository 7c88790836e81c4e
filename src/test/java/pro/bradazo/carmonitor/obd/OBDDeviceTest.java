package pro.bradazo.carmonitor.obd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.exceptions.NoDataException;
import pro.bradazo.carmonitor.connection.exceptions.SevenFException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class OBDDeviceTest {

    @Test
    public void classifiesRepliesLineByLine() throws Exception {
        // a reply of several lines fails only when all of them do: the frames of a long reply pass
        OBDDevice.validateResponse("014\r0:490201314D38\r1:47444D3941584B\r2:50303432373838\r");
        assertThrows(NoDataException.class, () -> OBDDevice.validateResponse("NODATA\rNODATA\r"));
        assertThrows(ConnectionException.class, () -> OBDDevice.validateResponse("CANERROR"));
        // a negative reply: 7F, the service, then the reason
        SevenFException refused = assertThrows(SevenFException.class, () -> OBDDevice.validateResponse("7F0422"));
        assertEquals(SevenFException.Type.ConditionsError, refused.getType());
    }
}
