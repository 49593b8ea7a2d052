/*
 * Enumerates the device kinds, keyed by the integer stored as a Device's picture number. It maps
 * each kind to its images, background, control icons, localized name, scene commands, default
 * command and command labels. fromInt turns a stored number back into a constant, and getAll and
 * getAllBidirectional build name-sorted pick lists. Both list methods write each constant's
 * localized name with setName before sorting, so the sort reads the names just set.
 */
package pl.solrora.yoodafeedback.core.device;

import android.content.Context;

import com.solmeno.data.Cmd;
import com.solmeno.data.Constants;
import com.solmeno.data.Device;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solrora.yoodafeedback.R;
import pl.solrora.yoodafeedback.core.Helpers;

public enum GeneralDeviceType {
    /**
     * Codes 9 and 10 have no constant, so fromInt maps them to UNKNOWN.
     */
    UNKNOWN(0),
    CURTAIN_RIGHT(1),
    AWNING(2),
    ROLLER_BLIND(3),
    ROLLER_SHUTTER(4),
    RADIO_RECEIVER(5),
    CURTAIN(6),
    VENETIAN_BLIND(7),
    ROMAN_BLIND(8),
    GATE_ROLLED(11),
    GATE(12),
    LIGHT(13),
    SOCKET(14),
    /**
     * MAX_VALUE acts as the exclusive upper bound of the getAll loop; fromInt never returns it.
     */
    MAX_VALUE(15);

    private int value;
    /**
     * Enum constants are single shared instances, so this name is process-wide state, and the last
     * setName call wins.
     */
    private String localizedName;

    private GeneralDeviceType(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return this.value;
    }

    public String getName() {
        return this.localizedName;
    }

    public void setName(String name) {
        this.localizedName = name;
    }

    public String toString(Context context) {
        if (context == null) {
            return "Unknown";
        }
        if (this == UNKNOWN) {
            return "Unknown";
        }
        // The string array is indexed by code minus one; for example, ROLLER_SHUTTER (4) reads
        // index 3.
        return context.getResources().getStringArray(R.array.devices_types)[getIntValue() - 1];
    }

    public int getImageResource() {
        // RADIO_RECEIVER shares the outer shutter image, while CURTAIN_RIGHT, AWNING, UNKNOWN and
        // MAX_VALUE fall to unknown_device.
        switch (this) {
            case GATE: {
                return R.drawable.device_gate;
            }
            case LIGHT: {
                return R.drawable.device_light;
            }
            case SOCKET: {
                return R.drawable.device_socket;
            }
            case ROLLER_SHUTTER:
            case RADIO_RECEIVER: {
                return R.drawable.device_shutter_outer;
            }
            case ROLLER_BLIND: {
                return R.drawable.device_shutter_inner;
            }
            case ROMAN_BLIND: {
                return R.drawable.device_roman_blind;
            }
            case CURTAIN: {
                return R.drawable.device_curtain;
            }
            case VENETIAN_BLIND: {
                return R.drawable.device_jalousie;
            }
            case GATE_ROLLED: {
                return R.drawable.device_gate_rolled;
            }
            default: {
                return R.drawable.unknown_device;
            }
        }
    }

    public int getBackgroundResource() {
        switch (this) {
            case GATE: {
                return R.drawable.device_bkg_gate;
            }
            case LIGHT: {
                return R.drawable.device_bkg_light;
            }
            case SOCKET: {
                return R.drawable.device_bkg_socket;
            }
            case ROLLER_SHUTTER: {
                return R.drawable.device_bkg_shutter_outer;
            }
            // ROLLER_BLIND and ROMAN_BLIND share the inner shutter background.
            case ROLLER_BLIND:
            case ROMAN_BLIND: {
                return R.drawable.device_bkg_shutter_inner;
            }
            case CURTAIN: {
                return R.drawable.device_bkg_curtain;
            }
            case VENETIAN_BLIND: {
                return R.drawable.device_bkg_jalousie;
            }
            case GATE_ROLLED: {
                return R.drawable.device_bkg_gate_rolled;
            }
        }
        // Every type not listed above, RADIO_RECEIVER included, gets the unknown_device drawable
        // as its background.
        return R.drawable.unknown_device;
    }

    public HashMap<String, Integer> getControlIcons() {
        // A fresh map is built on each call and is never null. RADIO_RECEIVER and the unlisted
        // types get it empty, so callers must handle missing keys.
        HashMap<String, Integer> icons = new HashMap<String, Integer>();
        switch (this) {
            case ROLLER_SHUTTER: {
                // Up/down devices use the keys "UP", "STOP" and "DOWN", GATE uses "TOGGLE", and
                // LIGHT and SOCKET use "ON" and "OFF".
                icons.put("UP", R.drawable.device_control_shutter_outer_up);
                icons.put("STOP", R.drawable.device_control_shutter_outer_stop);
                icons.put("DOWN", R.drawable.device_control_shutter_outer_down);
                break;
            }
            case RADIO_RECEIVER: {
                break;
            }
            case ROLLER_BLIND:
            case ROMAN_BLIND: {
                icons.put("UP", R.drawable.device_control_shutter_inner_up);
                icons.put("STOP", R.drawable.device_control_shutter_inner_stop);
                icons.put("DOWN", R.drawable.device_control_shutter_inner_down);
                break;
            }
            case CURTAIN: {
                icons.put("UP", R.drawable.device_control_curtain_open);
                icons.put("STOP", R.drawable.device_control_curtain_stop);
                icons.put("DOWN", R.drawable.device_control_curtain_close);
                break;
            }
            case VENETIAN_BLIND: {
                icons.put("UP", R.drawable.device_control_jalousie_up);
                icons.put("STOP", R.drawable.device_control_jalousie_stop);
                icons.put("DOWN", R.drawable.device_control_jalousie_down);
                break;
            }
            case GATE_ROLLED: {
                icons.put("UP", R.drawable.device_control_gate_up);
                icons.put("STOP", R.drawable.device_control_gate_stop);
                icons.put("DOWN", R.drawable.device_control_gate_down);
                break;
            }
            case GATE: {
                icons.put("TOGGLE", R.drawable.device_control_gate_toggle);
                break;
            }
            case LIGHT: {
                icons.put("ON", R.drawable.device_control_light_on);
                icons.put("OFF", R.drawable.device_control_light_off);
                break;
            }
            case SOCKET: {
                icons.put("ON", R.drawable.device_control_socket_on);
                icons.put("OFF", R.drawable.device_control_socket_off);
                break;
            }
            default: {
                break;
            }
        }
        return icons;
    }

    public boolean isActive() {
        // Only AWNING, CURTAIN_RIGHT and RADIO_RECEIVER are inactive, and getAll leaves them out.
        switch (this) {
            case AWNING:
            case CURTAIN_RIGHT:
            case RADIO_RECEIVER: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    public static GeneralDeviceType fromInt(int n) {
        // Any number without a constant (0, 9, 10, 15 or a negative) gives UNKNOWN, so fromInt
        // inverts getIntValue for every constant except MAX_VALUE.
        switch (n) {
            case 11: {
                return GATE_ROLLED;
            }
            case 1: {
                return CURTAIN_RIGHT;
            }
            case 2: {
                return AWNING;
            }
            case 3: {
                return ROLLER_BLIND;
            }
            case 4: {
                return ROLLER_SHUTTER;
            }
            case 5: {
                return RADIO_RECEIVER;
            }
            case 6: {
                return CURTAIN;
            }
            case 7: {
                return VENETIAN_BLIND;
            }
            case 8: {
                return ROMAN_BLIND;
            }
            case 12: {
                return GATE;
            }
            case 13: {
                return LIGHT;
            }
            case 14: {
                return SOCKET;
            }
        }
        return UNKNOWN;
    }

    public static GeneralDeviceType getDefault() {
        return ROLLER_SHUTTER;
    }

    public static ArrayList<GeneralDeviceType> getAllBidirectional(Context context) {
        // The list is a fixed set of seven types; it includes RADIO_RECEIVER, which getAll
        // excludes as inactive.
        ArrayList<GeneralDeviceType> types = new ArrayList<GeneralDeviceType>();
        types.add(ROLLER_SHUTTER);
        types.add(ROLLER_BLIND);
        types.add(GATE_ROLLED);
        types.add(CURTAIN);
        types.add(VENETIAN_BLIND);
        types.add(ROMAN_BLIND);
        types.add(RADIO_RECEIVER);
        for (GeneralDeviceType type : types) {
            type.setName(type.toString(context));
        }
        Helpers.sortListByName(types);
        return types;
    }

    public static GeneralDeviceType forDevice(Device device) {
        // This uses the same mapping the edit screen applies to getPicNo().
        return GeneralDeviceType.fromInt(device.getPicNo());
    }

    public static ArrayList<GeneralDeviceType> getAll(Context context) {
        ArrayList<GeneralDeviceType> types = new ArrayList<GeneralDeviceType>();
        // Codes 1 to 14 are tried, and UNKNOWN and inactive results are skipped. That leaves nine
        // types: ROLLER_BLIND, ROLLER_SHUTTER, CURTAIN, VENETIAN_BLIND, ROMAN_BLIND, GATE_ROLLED,
        // GATE, LIGHT and SOCKET.
        for (int i = 1; i < MAX_VALUE.getIntValue(); ++i) {
            GeneralDeviceType generalDeviceType = GeneralDeviceType.fromInt(i);
            if (!generalDeviceType.isActive() || generalDeviceType == UNKNOWN) continue;
            generalDeviceType.setName(generalDeviceType.toString(context));
            types.add(generalDeviceType);
        }
        Helpers.sortListByName(types);
        return types;
    }

    /**
     * With isBidirectional true, LIGHT gets UP and DOWN, SOCKET gets the SocketCmd pair, and every
     * other type gets UP, DOWN and PERCENT_RUNING_LIGHT_DIMMER. With isBidirectional false, LIGHT
     * and SOCKET get UP and STOP, GATE gets UP only, and the rest get UP and DOWN.
     */
    public ArrayList<Cmd> getSceneCommands(boolean isBidirectional) {
        ArrayList<Cmd> commands = new ArrayList<Cmd>();
        if (isBidirectional) {
            switch (this) {
                case VENETIAN_BLIND: {
                    commands.add(Constants.MotoCmd.UP);
                    commands.add(Constants.MotoCmd.DOWN);
                    commands.add(Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER);
                    break;
                }
                case LIGHT: {
                    commands.add(Constants.MotoCmd.UP);
                    commands.add(Constants.MotoCmd.DOWN);
                    break;
                }
                case SOCKET: {
                    commands.add(Constants.SocketCmd.OPEN);
                    commands.add(Constants.SocketCmd.CLOSE);
                    break;
                }
                default: {
                    commands.add(Constants.MotoCmd.UP);
                    commands.add(Constants.MotoCmd.DOWN);
                    commands.add(Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER);
                    break;
                }
            }
        } else {
            switch (this) {
                case LIGHT:
                case SOCKET: {
                    commands.add(Constants.MotoCmd.UP);
                    commands.add(Constants.MotoCmd.STOP);
                    break;
                }
                case GATE: {
                    commands.add(Constants.MotoCmd.UP);
                    break;
                }
                case CURTAIN:
                case CURTAIN_RIGHT: {
                    commands.add(Constants.MotoCmd.UP);
                    commands.add(Constants.MotoCmd.DOWN);
                    break;
                }
                default: {
                    commands.add(Constants.MotoCmd.UP);
                    commands.add(Constants.MotoCmd.DOWN);
                    break;
                }
            }
        }
        return commands;
    }

    public Cmd getDefaultCommand(boolean isBidirectional) {
        // Delegates to the static form; since this is never null, the null case cannot arise here.
        return GeneralDeviceType.getDefaultCommand(this, isBidirectional);
    }

    /**
     * With isBidirectional true, a null type throws NullPointerException at the enum switch. With
     * isBidirectional false, it returns UP without reading the type.
     */
    public static Cmd getDefaultCommand(GeneralDeviceType generalDeviceType, boolean isBidirectional) {
        if (isBidirectional) {
            switch (generalDeviceType) {
                case LIGHT: {
                    return Constants.LightCmd.OPEN;
                }
                case SOCKET: {
                    return Constants.SocketCmd.OPEN;
                }
            }
            // In the bidirectional case, every type other than LIGHT and SOCKET gets MotoCmd.UP.
            return Constants.MotoCmd.UP;
        }
        return Constants.MotoCmd.UP;
    }

    /**
     * shortLabel picks the short label. Commands are matched by identity. Anything unmatched
     * gives "[unknown]", as do LightCmd commands for any type but LIGHT.
     */
    public String getCommandName(Context context, Cmd cmd, boolean shortLabel) {
        // The UP label reads ON for LIGHT and SOCKET, OPEN for CURTAIN, TOGGLE for GATE, and UP
        // for everything else.
        if (cmd == Constants.MotoCmd.UP) {
            switch (this) {
                case LIGHT:
                case SOCKET: {
                    return context.getString(shortLabel ? R.string.command_short_ON : R.string.command_ON);
                }
                case CURTAIN: {
                    return context.getString(shortLabel ? R.string.command_short_OPEN : R.string.command_OPEN);
                }
                case GATE: {
                    return context.getString(shortLabel ? R.string.command_short_TOGGLE : R.string.command_TOGGLE);
                }
            }
            return context.getString(shortLabel ? R.string.command_short_UP : R.string.command_UP);
        }
        // The DOWN label reads OFF for LIGHT and SOCKET, CLOSE for CURTAIN, and DOWN for
        // everything else, GATE included.
        if (cmd == Constants.MotoCmd.DOWN) {
            switch (this) {
                case LIGHT:
                case SOCKET: {
                    return context.getString(shortLabel ? R.string.command_short_OFF : R.string.command_OFF);
                }
                case CURTAIN: {
                    return context.getString(shortLabel ? R.string.command_short_CLOSE : R.string.command_CLOSE);
                }
            }
            return context.getString(shortLabel ? R.string.command_short_DOWN : R.string.command_DOWN);
        }
        // LIGHT and SOCKET label STOP as OFF, the same text they use for DOWN.
        if (cmd == Constants.MotoCmd.STOP) {
            switch (this) {
                case LIGHT:
                case SOCKET: {
                    return context.getString(shortLabel ? R.string.command_short_OFF : R.string.command_OFF);
                }
            }
            return context.getString(shortLabel ? R.string.command_short_STOP : R.string.command_STOP);
        }
        // These two labels do not depend on the device type.
        if (cmd == Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER) {
            return context.getString(shortLabel ? R.string.command_short_CUSTOM : R.string.command_CUSTOM);
        }
        if (cmd == Constants.MotoCmd.RUN_THIRD_POINTER) {
            return context.getString(shortLabel ? R.string.command_short_CUSTOM_ANGLE : R.string.command_CUSTOM_ANGLE);
        }
        if (cmd == Constants.LightCmd.OPEN) {
            switch (this) {
                case LIGHT: {
                    return context.getString(shortLabel ? R.string.command_short_ON : R.string.command_ON);
                }
            }
        } else if (cmd == Constants.LightCmd.CLOSE) {
            switch (this) {
                case LIGHT: {
                    // For a LIGHT, LightCmd.CLOSE is labelled TOGGLE.
                    return context.getString(shortLabel ? R.string.command_short_TOGGLE : R.string.command_TOGGLE);
                }
            }
        }
        return "[unknown]";
    }

    public boolean isMotor() {
        // Seven types count as motors; RADIO_RECEIVER, AWNING, GATE, LIGHT, SOCKET, UNKNOWN and
        // MAX_VALUE do not.
        switch (this) {
            case ROLLER_BLIND:
            case ROLLER_SHUTTER:
            case VENETIAN_BLIND:
            case ROMAN_BLIND:
            case CURTAIN_RIGHT:
            case GATE_ROLLED:
            case CURTAIN: {
                return true;
            }
        }
        return false;
    }

    public static boolean isCurtain(GeneralDeviceType generalDeviceType) {
        // Compares by identity, so a null argument gives false rather than throwing.
        return generalDeviceType == CURTAIN;
    }

    public static boolean isRadioAdapter(GeneralDeviceType generalDeviceType) {
        return generalDeviceType == RADIO_RECEIVER;
    }
}
