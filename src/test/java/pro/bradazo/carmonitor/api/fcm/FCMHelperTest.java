package pro.bradazo.carmonitor.api.fcm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FCMHelperTest {

    @Test
    public void registeredPushTokenBringsTheMissingAccountDetails() {
        // FCMHelper keeps the ConfigManager of the app it first met: start from a new one
        ReflectionHelpers.setStaticField(FCMHelper.class, "instance", null);
        Backend.signUp("ben@mail.example", "Ben");
        Config config = BradazoApp.getConfig();
        assertEquals("", config.loadUserEmail());

        // once the push server has the token, the account's email and login are fetched
        FCMHelper.getInstance().register();
        Backend.await(() -> !config.loadUserEmail().isEmpty());
        assertEquals("ben@mail.example", config.loadUserEmail());
        assertEquals("Ben", config.loadUsername());
    }
}
