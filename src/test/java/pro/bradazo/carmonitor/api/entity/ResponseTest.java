package pro.bradazo.carmonitor.api.entity;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pro.bradazo.carmonitor.api.results.LoginResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseTest {

    @Test
    public void serverErrorIsReadFromTheEnvelope() {
        Response<LoginResult> response = new Gson().fromJson(
                "{\"error\":{\"code\":401,\"text\":\"Wrong password\",\"details\":\"\"}}",
                new TypeToken<Response<LoginResult>>() {}.getType());

        assertTrue(response.hasError());
        assertEquals(401, response.getError().getCode());
        assertEquals("Wrong password", response.getError().getText());
        assertNull(response.getTypedAnswer());

        Response<LoginResult> ok = new Gson().fromJson("{\"result\":{}}",
                new TypeToken<Response<LoginResult>>() {}.getType());
        assertFalse(ok.hasError());
        assertNotNull(ok.getTypedAnswer());
    }
}
