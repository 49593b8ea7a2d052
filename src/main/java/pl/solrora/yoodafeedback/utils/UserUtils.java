package pl.solrora.yoodafeedback.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

/**
 * The signed-in user as kept in the "user_info" preferences (logged-in flag, email, password,
 * token), and the checks the sign-in, sign-up and reset-password screens run on what was typed.
 */
public class UserUtils {

    private static final String PREFERENCES_NAME = "user_info";
    private static final String KEY_LOGINED = "is_logined";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private UserUtils() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void storeLoginedStatus(Context context, boolean logined) {
        getPreferences(context).edit().putBoolean(KEY_LOGINED, logined).commit();
    }

    /**
     * False until a sign-in stored true, and again after any store of false.
     */
    public static boolean restoreLoginedStatus(Context context) {
        return getPreferences(context).getBoolean(KEY_LOGINED, false);
    }

    public static void storeLoginedUserInfo(Context context, String email, String password, String token) {
        getPreferences(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_TOKEN, token)
                .commit();
    }

    /**
     * Fills userInfo with email, password and token, in this order, as far as the array reaches;
     * a value never stored is null.
     */
    public static void restoreLoginedUserInfo(Context context, String[] userInfo) {
        SharedPreferences preferences = getPreferences(context);
        String[] values = {
                preferences.getString(KEY_EMAIL, null),
                preferences.getString(KEY_PASSWORD, null),
                preferences.getString(KEY_TOKEN, null)
        };
        for (int i = 0; i < userInfo.length && i < values.length; i++) {
            userInfo[i] = values[i];
        }
    }

    /**
     * True for text of the form name@domain.tld, with no spaces.
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * The sign-up check: present and an email address.
     */
    public static boolean checkEmail(String email) {
        return !isEmptyOrNull(email) && isEmail(email);
    }

    /**
     * The sign-up check: a password was given and the confirmation repeats it exactly.
     */
    public static boolean checkPassword(String password, String confirm) {
        return !isEmptyOrNull(password) && password.equals(confirm);
    }

    /**
     * True for null, empty or blank text.
     */
    public static boolean isEmptyOrNull(String text) {
        return text == null || text.trim().length() == 0;
    }
}
