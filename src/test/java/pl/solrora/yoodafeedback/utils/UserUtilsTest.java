/*
 * Robolectric unit tests for UserUtils in three areas: which strings pass as an email address,
 * when a password and its repetition count as valid, and how login status and user info survive a
 * store and restore through an Android Context.
 */
package pl.solrora.yoodafeedback.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    @Test
    public void emailMustBeNameAtDomainDotTld() {
        assertTrue(UserUtils.isEmail("a.b+c@mail.example.com"));
        assertFalse(UserUtils.isEmail(null));
        assertFalse(UserUtils.isEmail("ab@example"));
        assertFalse(UserUtils.isEmail("a b@example.com"));
        // A leading space makes the address invalid, so isEmail checks the string as given.
        assertFalse(UserUtils.isEmail(" ab@example.com"));
        assertFalse(UserUtils.isEmail("@example.com"));
        assertFalse(UserUtils.isEmail("ab@example.c"));
        assertTrue(UserUtils.checkEmail("ab@example.com"));
        assertFalse(UserUtils.checkEmail("  "));
        assertFalse(UserUtils.checkEmail("ab"));
    }

    @Test
    public void passwordMustBeGivenAndRepeatedExactly() {
        assertTrue(UserUtils.checkPassword("pw1", "pw1"));
        // Passwords must match character for character, so a trailing space in the repetition
        // fails.
        assertFalse(UserUtils.checkPassword("pw1", "pw1 "));
        assertFalse(UserUtils.checkPassword("pw1", null));
        // Whitespace-only input counts as missing, as isEmptyOrNull below shows for a space and a
        // tab.
        assertFalse(UserUtils.checkPassword(" ", " "));
        assertFalse(UserUtils.checkPassword(null, null));
        assertTrue(UserUtils.isEmptyOrNull(null));
        assertTrue(UserUtils.isEmptyOrNull(" \t"));
        assertFalse(UserUtils.isEmptyOrNull(" x "));
    }

    @Test
    public void storedStatusAndInfoRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(UserUtils.restoreLoginedStatus(context));
        // Before anything is stored, restoring writes null into every slot, so these placeholders
        // must be gone.
        String[] none = {"x", "y", "z"};
        UserUtils.restoreLoginedUserInfo(context, none);
        assertArrayEquals(new String[3], none);

        UserUtils.storeLoginedStatus(context, true);
        UserUtils.storeLoginedUserInfo(context, "a@b.cd", "pw", "tok");
        assertTrue(UserUtils.restoreLoginedStatus(context));
        // Restore fills only as many slots as the array holds: two slots get email and password,
        // and with four slots the fourth stays null.
        String[] two = new String[2];
        UserUtils.restoreLoginedUserInfo(context, two);
        assertArrayEquals(new String[]{"a@b.cd", "pw"}, two);
        String[] four = new String[4];
        UserUtils.restoreLoginedUserInfo(context, four);
        assertArrayEquals(new String[]{"a@b.cd", "pw", "tok", null}, four);

        UserUtils.storeLoginedStatus(context, false);
        assertFalse(UserUtils.restoreLoginedStatus(context));
    }
}
