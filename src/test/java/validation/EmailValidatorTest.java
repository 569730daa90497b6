package validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the rule needs no app start
public class EmailValidatorTest {
    @Test
    public void acceptsAddressesAndRefusesEmptyOrMalformedOnes() {
        assertTrue(EmailValidatorKt.isValidEmail("walker@tours.example"));
        assertFalse(EmailValidatorKt.isValidEmail(null));
        assertFalse(EmailValidatorKt.isValidEmail(""));
        assertFalse(EmailValidatorKt.isValidEmail("walker@"));
        assertFalse(EmailValidatorKt.isValidEmail("walker tours.example"));
    }
}
