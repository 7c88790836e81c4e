package pro.bradazo.carmonitor.ui.components;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pro.bradazo.carmonitor.helpers.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefixedEditTextTest {

    /** RegistrationFragment's reading of the field. */
    private static String read(PrefixedEditText field) {
        return (field.getPrefix() + field.getText().toString()).trim();
    }

    @Test
    public void typedPhoneIsReadWithItsPrefix() {
        PrefixedEditText email = new PrefixedEditText(RuntimeEnvironment.getApplication());
        email.setText("driver@mail.example ");
        assertEquals("driver@mail.example", read(email));

        PrefixedEditText phone = new PrefixedEditText(RuntimeEnvironment.getApplication());
        int paddingWithoutPrefix = phone.getCompoundPaddingLeft();
        phone.setPrefix("+7(9");     // as PhoneRegistrationFragment sets it
        phone.setText("12)345-67-89");

        assertEquals("+7(912)345-67-89", read(phone));
        assertTrue(Utils.checkIsValidRussianNumber(read(phone)));
        // The typed text starts after the drawn prefix.
        assertTrue(phone.getCompoundPaddingLeft() > paddingWithoutPrefix);
    }
}
