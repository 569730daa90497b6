package validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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
