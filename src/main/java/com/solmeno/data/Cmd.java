package com.solmeno.data;

import java.io.Serializable;

/**
 * A command for a device or a room: a numeric code and optional data. The commands are the
 * constants of the Constants.*Cmd enums, so they can be compared by identity; codes are unique
 * across all of them.
 */
public interface Cmd extends Serializable {

    int getCmd();

    byte[] getData();

    /**
     * Sets the data of this command and returns it. The constants are shared, so the data stays
     * until the next setData.
     */
    Cmd setData(byte[] data);

    class Factory {

        private Factory() {
        }

        /**
         * The command itself: commands are shared constants.
         */
        public static Cmd createCmd(Cmd cmd) {
            return cmd;
        }

        /**
         * The command constant with the given code, carrying the given data; null for an unknown
         * code.
         */
        public static Cmd createCmd(int cmd, byte[] data) {
            Cmd result = find(cmd, Constants.MotoCmd.values());
            if (result == null) result = find(cmd, Constants.RoomCmd.values());
            if (result == null) result = find(cmd, Constants.LightCmd.values());
            if (result == null) result = find(cmd, Constants.SocketCmd.values());
            return result == null ? null : result.setData(data);
        }

        static Cmd find(int cmd, Cmd[] cmds) {
            for (Cmd c : cmds) {
                if (c.getCmd() == cmd) {
                    return c;
                }
            }
            return null;
        }
    }

    class Ex {

        private Ex() {
        }

        /**
         * The command constant with the given code, looked up first among the commands of the
         * device type (light commands for lights, motor commands otherwise), then among all;
         * null for an unknown code. Its data is left as it is.
         */
        public static Cmd valueOf(Constants.DeviceType deviceType, int cmd) {
            Cmd result = Constants.DeviceType.isLight(deviceType)
                    ? Factory.find(cmd, Constants.LightCmd.values())
                    : Factory.find(cmd, Constants.MotoCmd.values());
            if (result == null) result = Factory.find(cmd, Constants.MotoCmd.values());
            if (result == null) result = Factory.find(cmd, Constants.RoomCmd.values());
            if (result == null) result = Factory.find(cmd, Constants.LightCmd.values());
            if (result == null) result = Factory.find(cmd, Constants.SocketCmd.values());
            return result;
        }
    }
}
