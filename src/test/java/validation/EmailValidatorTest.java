/*
 * Checks that EmailValidator.isValidEmail accepts one well-formed address and refuses null, empty,
 * no domain after the @, and no @ at all.
 */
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
        assertTrue(EmailValidator.isValidEmail("walker@tours.example"));
        // A null input must give false rather than throw.
        assertFalse(EmailValidator.isValidEmail(null));
        assertFalse(EmailValidator.isValidEmail(""));
        assertFalse(EmailValidator.isValidEmail("walker@"));
        assertFalse(EmailValidator.isValidEmail("walker tours.example"));
    }
}
