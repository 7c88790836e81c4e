/*
 * Runs EmailRegistrationPresenter against the Backend test helper, with a view that records each
 * callback in order. The same address is registered twice: the first call must succeed and leave
 * the email, a token and a positive user id in Config; the second must fail with the server's
 * error code.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.api.entity.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmailRegistrationPresenterTest {

    @Test
    public void registersOnceAndKeepsTheAccount() {
        // Successes and failures share one list, so its size shows how many callbacks arrived and
        // its order shows which came first.
        List<Object> results = new ArrayList<>();
        RegistrationView view = new RegistrationView() {
            @Override
            public void onRegisterSuccess() {
                results.add("registered");
            }

            @Override
            public void onRegisterFail(Response<?> response) {
                results.add(response);
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        };
        EmailRegistrationPresenter presenter = new EmailRegistrationPresenter(view, RuntimeEnvironment.getApplication());
        presenter.register("ann@mail.example", "Ann", "Ann", null, "secret1", null, null);
        // Waits for exactly the first callback before Config is checked.
        Backend.await(() -> results.size() == 1);

        Config config = BradazoApp.getConfig();
        assertEquals("registered", results.get(0));
        assertEquals("ann@mail.example", config.loadUserEmail());
        assertTrue(config.hasToken());
        assertTrue(config.loadUserID() > 0);

        // the address is taken now: the server's code 4 reaches the view
        presenter.register("ann@mail.example", "Ann", "Ann2", null, "secret2", null, null);
        // A second success would also grow the list to two, and the cast below would then fail
        // instead of passing.
        Backend.await(() -> results.size() == 2);
        assertEquals(4, ((Response<?>) results.get(1)).getError().getCode());
    }
}
