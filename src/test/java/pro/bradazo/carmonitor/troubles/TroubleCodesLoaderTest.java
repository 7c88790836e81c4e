package pro.bradazo.carmonitor.troubles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.TroublesResult;
import pro.bradazo.carmonitor.models.TroubleCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TroubleCodesLoaderTest {

    @Test
    public void codesComeBackDescribedWithThePendingOnesLast() {
        Backend.signUp("cid@mail.example", "Cid");
        Response<TroublesResult> response = new TroubleCodesLoader(RuntimeEnvironment.getApplication(),
                Arrays.asList("P0300", "P1234"), Collections.singletonList("P0420")).loadInBackground();

        assertEquals(RequestResult.SUCCESS, response.getRequestResult());
        List<TroubleCode> codes = response.getTypedAnswer().getTroubleCodes();
        assertEquals(3, codes.size());
        assertEquals("Random/Multiple Cylinder Misfire Detected", codes.get(0).getTitle());
        assertFalse(codes.get(0).isPendingCode());
        // a code the server knows only by its group
        assertEquals("Powertrain, manufacturer-specific code", codes.get(1).getTitle());
        assertEquals("P0420", codes.get(2).getCode());
        assertTrue(codes.get(2).isPendingCode());
    }
}
