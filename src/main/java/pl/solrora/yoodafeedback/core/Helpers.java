/*
 * Stateless static helpers shared across the app: sorting and naming of model objects through
 * their public getName method, Monday-first weekday names, px/dp conversion, and decoding of motor
 * device state and commands. The motor helpers form a pair: getPercentRunningLightDimmerData packs
 * a flags byte, a percent byte and an angle byte, and getCommandPercent, getCommandAngle and
 * commandToString read them back, with angles stored offset by 90. Host counting relies on
 * HubVerifier to decide which hubs are accepted. Position reads return AdapterSDK's demo values
 * when demo mode is on.
 */
package pl.solrora.yoodafeedback.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;
import com.solmeno.data.HostBox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.device.GeneralDeviceType;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class Helpers {
    // Sorts the list in place by the locale-aware order of each element's getName result. The
    // method is looked up once on the first element's class and then invoked on every element, so
    // all elements are expected to share it. An empty list, or a first element without getName,
    // leaves the list untouched.
    public static void sortListByName(List list) {
        if (list.size() < 1) {
            return;
        }

        final Method methodGetName;

        try {
            methodGetName = list.get(0).getClass().getMethod("getName");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }

        // The locale is built from the language alone, so the country part of the default locale
        // does not affect collation.
        Locale currentLocale = new Locale(Locale.getDefault().getLanguage().toLowerCase());
        final Collator collator = Collator.getInstance(currentLocale);

        Collections.sort(list, new Comparator() {
            public int compare(Object object1, Object object2) {
                try {
                    return collator.compare(methodGetName.invoke(object1), methodGetName.invoke(object2));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // A reflection failure makes the two elements compare as equal, so the sort still
                // completes.
                return 0;
            }
        });
    }

    // Enum constants return their declared name. Any other object goes through a public getName
    // call by reflection, and "" is returned when that lookup or call fails.
    public static String getObjectName(Object object) {
        String result = "";

        if (object.getClass().isEnum()) {
            result = ((Enum)object).name();
            if (!result.isEmpty()) {
                return result;
            }
        }

        try {
            result = (String)object.getClass().getMethod("getName").invoke(object);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int getStringResourceId(Context context, String stringName) {
        // Searches the string resources of the app's own package by name; Android returns 0 when
        // no such resource exists.
        return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
    }

    // getShortWeekdays is indexed by Calendar day constants, from 1 for Sunday to 7 for Saturday,
    // and index 0 is unused. Copying indices 2..7 into 0..5 and index 1 into 6 gives a
    // Monday-first array: weekdays[0] is Monday's name and weekdays[6] is Sunday's.
    public static String[] weekdaysLocalNames() {
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        String[] weekdays = new String[7];

        for (byte i = 0; i < 6; i++) {
            weekdays[i] = shortWeekdays[i + 2];
        }

        weekdays[6] = shortWeekdays[1];

        return weekdays;
    }

    // Expects days in the same Monday-first order as weekdaysLocalNames, with at most seven
    // entries; 1 marks a selected day. With short names in an English locale, {1,0,0,0,0,0,1}
    // gives "Mon, Sun", and an input with no day selected gives an empty string.
    public static String daysSelectedToString (byte[] days, boolean shortNames) {
        DateFormatSymbols formatSymbols = new DateFormatSymbols();
        String[] localizedWeekdays = shortNames ? formatSymbols.getShortWeekdays() : formatSymbols.getWeekdays();
        ArrayList<String> selectedDays = new ArrayList<>();

        for (byte i = 0; i < days.length; i++) {
            if (days[i] == 1) {
                if (i == 6) {
                    selectedDays.add(localizedWeekdays[1]);
                } else {
                    selectedDays.add(localizedWeekdays[i + 2]);
                }
            }
        }

        return TextUtils.join(", ", selectedDays);
    }

    public static int pxToDp(Context context, float px) {
        // A null context falls back to the system resources, which still carry the device's
        // display density.
        Resources resources = (context == null ? Resources.getSystem() : context.getResources());
        // Adding 0.5 before the int cast rounds non-negative results to the nearest integer: at
        // density 2.0, 15 px gives 7.5 + 0.5, which becomes 8 dp.
        return (int)(px / resources.getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, int dp) {
        Resources resources = (context == null ? Resources.getSystem() : context.getResources());
        return (int)(dp * resources.getDisplayMetrics().density + 0.5f);
    }

    public static boolean isDeviceBidirectional(Constants.DeviceType deviceType) {
        return deviceType.name().endsWith("_X") || deviceType == Constants.DeviceType.LIGHT_COMM;
    }

    public static int getActiveHostsCount(ArrayList<HostBox> hosts) {
        int activeHostsCount = 0;

        for (HostBox host : hosts) {
            // A host counts only when its status is Control and its address is on HubVerifier's
            // list.
            activeHostsCount += (host.getHostStatus() == HostBox.HostStatus.Control && HubVerifier.isHubVerified(host)) ? 1 : 0;
        }

        return activeHostsCount;
    }

    public static int getDeviceMotorPercent(Device device, boolean includeCurrent2SetPercent) {
        // In demo mode the demo value stored for this device id is returned, and the device's own
        // fields are not read.
        if (AdapterSDK.getInstance().isDemoMode()) {
            return AdapterSDK.getInstance().getDemoDevicePercent(device.getDeviceId());
        }

        int percent = device.getMotoStatusXcPercent();
        int currentPercent = device.getMotoCurrentXcPercent();
        // Clamps the status percent to 0..100; -1 means no status, so the current percent is used.
        // While a parameter request is pending, the current percent is returned instead, unclamped.
        if (percent < -1) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        } else if (percent == -1) {
            percent = currentPercent;
        }

        // Worked cases: a status of 120 gives 100, a status of -5 gives 0, and a status of -1 with
        // a current value of 40 gives 40. While isRequestPara is true, the raw current percent
        // replaces any of these.
        return (device.isRequestPara()) ? currentPercent : percent;
    }

    public static int getDeviceMotorAngle(Device device, boolean includeCurrent2SetAngle) {
        if (AdapterSDK.getInstance().isDemoMode()) {
            return AdapterSDK.getInstance().getDemoDeviceAngle(device.getDeviceId());
        }

        int angle = device.getMotoStatusAngle();
        int currentAngle = device.getMotoCurrentAngle();

        // -1 marks a missing status angle, so the current angle takes its place. Unlike the
        // percent, the angle is not clamped to any range.
        if (angle == -1) {
            angle = currentAngle;
        }

        return (device.isRequestPara()) ? device.getMotoCurrentAngle() : angle;
    }

    // Byte 12 of the device info packs a flag in bit 7 and the position in bits 0..6. For 0x85 the
    // flag is set and the result is 5. When the flag is clear the result is 0, the same value that
    // a stored position of 0 gives.
    public static int getDeviceFavouritePosition(Device device) {
        byte[] data = device.getDeviceInfo();

        if (((data[12] >> 7) & 0x1) == 1) {
            return data[12] & 0x7F;
        }

        return 0;
    }

    public static boolean isDeviceFavouritePositionSet(Device device) {
        byte[] data = device.getDeviceInfo();
        // Bit 5 of byte 32 of the device info (for example a byte of 0x20) marks the favourite
        // position as set.
        return (((data[32] >> 5) & 0x1) == 1);
    }

    // Only the motor commands UP and DOWN map to arrow drawables; any other command or device type
    // returns 0, meaning no image.
    public static int getCmdImageRes(int cmd, Constants.DeviceType deviceType) {
        if (Constants.DeviceType.isMotor(deviceType)) {
            if (cmd == Constants.MotoCmd.UP.getCmd())
                return R.drawable.ic_arrow_drop_up_black_24dp;
            else if (cmd == Constants.MotoCmd.DOWN.getCmd())
                return R.drawable.ic_arrow_drop_down_black_24dp;
        }

        return 0;
    }

    // Non-motor types get an empty list. Motors get UP and DOWN, and bidirectional motors also get
    // the percent/angle command.
    public static ArrayList<Cmd> getDeviceSceneCommands(Constants.DeviceType deviceType) {
        ArrayList<Cmd> commandsArrayList = new ArrayList<>();
        if (Constants.DeviceType.isMotor(deviceType)) {
            commandsArrayList.add(Constants.MotoCmd.UP);
            commandsArrayList.add(Constants.MotoCmd.DOWN);

            if (isDeviceBidirectional(deviceType)) {
                commandsArrayList.add(Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER);
            }
        }

        return commandsArrayList;
    }

    public static boolean isDeviceCommandForScene(Constants.DeviceType deviceType, int command) {
        for (Cmd cmd : getDeviceSceneCommands(deviceType)) {
            if (cmd.getCmd() == command) {
                return true;
            }
        }

        return false;
    }

    // Only the percent/angle command gets a detail part, such as "50%" or "50% | 45°". With
    // fullString the detail follows the command name inside " [ ... ]". Otherwise the detail alone
    // is returned after a newline, and commands without detail return just their name.
    public static String commandToString(Context context, Cmd cmd, GeneralDeviceType deviceType, boolean fullString) {
        String result = "";

        if (cmd == Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER) {
            result = getCommandPercent(cmd) + "%";
            int angle = getCommandAngle(cmd);
            // The angle is appended whenever the command's angle flag (bit 0x02 of byte 0) is set,
            // negative angles included.
            if ((cmd.getData()[0] & 0x02) != 0) {
                result += " | " + angle + "°";
            }
        }

        if (fullString) {
            return deviceType.getCommandName(context, cmd, true) + (result.length() > 0 ? " [ " + result + " ]" : "");
        } else {
            return result.length() > 0 ? "\n[ " + result + " ]" : deviceType.getCommandName(context, cmd, true);
        }
    }

    public static int getCommandAngle(Cmd cmd) {
        if (cmd == Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER) {
            // Byte 2 is read as a signed byte, so masking a negative value with 0xFF restores the
            // range 0..255; then the 90 offset is subtracted. The byte (byte) 180 reads as -76, is
            // restored to 180 and gives 90; a stored 90 gives 0.
            int angle = cmd.getData()[2];

            angle = angle < 0 ? 0x0000ff & angle : angle;
            angle = angle - 90;
            return angle;
        }

        return -1;
    }

    public static int getCommandPercent(Cmd cmd) {
        // UP and DOWN map to the end positions 0 and 100, and commands without a known percent
        // give -1.
        if (cmd == Constants.MotoCmd.UP) {
            return 0;
        }

        if (cmd == Constants.MotoCmd.DOWN) {
            return 100;
        }

        if (cmd == Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER) {
            return cmd.getData()[1];
        }

        return -1;
    }

    // Builds the three-byte payload that the getters read back. Byte 0 holds flags: bit 0 for p2l,
    // and bit 1 for a relative angle, the bit commandToString checks before showing the angle.
    // Byte 1 is the percent clamped to 0..100, and byte 2 the angle clamped to 0..180. With both
    // flags set, percent 150 and angle 200, the result is {0x03, 100, (byte) 180}.
    public static byte[] getPercentRunningLightDimmerData(boolean p2l, boolean isAngleRelative, short percent, short angle) {
        byte isP2L = 0x00;
        byte isArc = 0x00;

        if (p2l) isP2L |= 0x01;
        if (isAngleRelative) isArc |= 0x02;

        if (percent > 100) percent = 100;
        if (percent < 0) percent = 0;
        if (angle > 180) angle = 180;
        if (angle < 0) angle = 0;

        return new byte[]{
                (byte) (isArc | isP2L),
                (byte) percent,
                (byte)angle
        };
    }

    // Applies the same 90 offset as getCommandAngle, so stored angles 0..180 map to -90..90.
    public static int angleTranslated(int angle) {
        return angle - 90;
    }
}
