package com.solmeno.data;

/**
 * Device types, command sets, error codes and user roles of the SDK.
 */
public class Constants {

    private Constants() {
    }

    /**
     * Device types as the hub reports them. Bidirectional types (they report their state) end in
     * "_X"; LIGHT_COMM is a bidirectional light. UNKNOWN is the type of a device not yet paired.
     */
    public enum DeviceType {
        UNKNOWN,
        ELECTRIC_ROLLER,
        ELECTRIC_CURTAIN,
        ELECTRIC_DAY_LIGHT_BLIND,
        ELECTRIC_ROLLER_X,
        ELECTRIC_CURTAIN_X,
        ELECTRIC_DAY_LIGHT_BLIND_X,
        LIGHT_COMM;

        /**
         * Roller, curtain and day-light blind motors, one-way or bidirectional.
         */
        public static boolean isMotor(DeviceType deviceType) {
            if (deviceType == null) {
                return false;
            }
            switch (deviceType) {
                case ELECTRIC_ROLLER:
                case ELECTRIC_CURTAIN:
                case ELECTRIC_DAY_LIGHT_BLIND:
                case ELECTRIC_ROLLER_X:
                case ELECTRIC_CURTAIN_X:
                case ELECTRIC_DAY_LIGHT_BLIND_X:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isLight(DeviceType deviceType) {
            return deviceType == LIGHT_COMM;
        }
    }

    /**
     * Motor commands. PERCENT_RUNING_LIGHT_DIMMER carries three data bytes: flags (bit 0 p2l,
     * bit 1 relative angle), percent 0..100 and angle 0..180 (see
     * Helpers.getPercentRunningLightDimmerData). The POINTER_* commands edit the upper and lower
     * limit points, THIRD_POINTER_* the favourite point.
     */
    public enum MotoCmd implements Cmd {
        UP(0x01),
        DOWN(0x02),
        STOP(0x03),
        PERCENT_RUNING_LIGHT_DIMMER(0x04),
        RUN_THIRD_POINTER(0x05),
        REVERSING(0x06),
        POINTER_UP(0x07),
        POINTER_DOWN(0x08),
        POINTER_UP_EDIT(0x09),
        POINTER_DOWN_EDIT(0x0A),
        POINTER_UP_SET(0x0B),
        POINTER_DOWN_SET(0x0C),
        THIRD_POINTER_SET(0x0D),
        THIRD_POINTER_DEL(0x0E);

        private final int cmd;
        private byte[] data;

        MotoCmd(int cmd) {
            this.cmd = cmd;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public Cmd setData(byte[] data) {
            this.data = data;
            return this;
        }
    }

    /**
     * Commands for all devices of a room at once.
     */
    public enum RoomCmd implements Cmd {
        OPEN_ALL(0x21),
        CLOSE_ALL(0x22);

        private final int cmd;
        private byte[] data;

        RoomCmd(int cmd) {
            this.cmd = cmd;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public Cmd setData(byte[] data) {
            this.data = data;
            return this;
        }
    }

    public enum LightCmd implements Cmd {
        OPEN(0x31),
        CLOSE(0x32);

        private final int cmd;
        private byte[] data;

        LightCmd(int cmd) {
            this.cmd = cmd;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public Cmd setData(byte[] data) {
            this.data = data;
            return this;
        }
    }

    public enum SocketCmd implements Cmd {
        OPEN(0x41),
        CLOSE(0x42);

        private final int cmd;
        private byte[] data;

        SocketCmd(int cmd) {
            this.cmd = cmd;
        }

        @Override
        public int getCmd() {
            return cmd;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public Cmd setData(byte[] data) {
            this.data = data;
            return this;
        }
    }

    /**
     * Reported through didOperatorFailed. The *_OVERFLOW errors mean the host holds the maximum
     * number of such objects.
     */
    public enum Error {
        DEVICE_NOT_EXIST,
        DEVICE_NUMNER_OVERFLOW,
        ROOM_NUMNER_OVERFLOW,
        SCENE_NUMBER_OVERFLOW,
        TIMER_NUMBER_OVERFLOW,
        /** No such hub (or, for host id -1, no hub in Control state). */
        HOST_NOT_EXIST,
        ROOM_NOT_EXIST,
        SCENE_NOT_EXIST,
        TIMER_NOT_EXIST
    }

    /**
     * A user's role on a hub: its owner, or a user it was shared with.
     */
    public enum Role {
        MAIN_USER,
        CHILD_USER
    }
}
