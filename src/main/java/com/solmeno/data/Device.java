package com.solmeno.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A device (motor, light, ...) paired with a host. Two devices are equal when host id and device
 * id match, whatever their state, so they can be used as list items and HashMap keys.
 */
@Table(name = "device")
public class Device extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Battery state reported by battery powered devices.
     */
    public enum BatteryStatus {
        NONE,
        NORMAL,
        LOW
    }

    @Column(name = "device_id")
    private long deviceId;

    /**
     * Six-byte radio address; its first byte is the device id (see Scene.SceneCmd).
     */
    @Column(name = "device_addr")
    private byte[] deviceAddr;

    /**
     * 0 means the device is in no room.
     */
    @Column(name = "room_id")
    private long roomId;

    @Column(name = "name")
    private String name;

    /**
     * Name of the Constants.DeviceType constant.
     */
    @Column(name = "device_type")
    private String type = Constants.DeviceType.UNKNOWN.name();

    /**
     * Picture number, read with GeneralDeviceType.fromInt.
     */
    @Column(name = "pic_no")
    private short picNo;

    /**
     * Raw device information block (limit and favourite points, ...).
     */
    @Column(name = "device_info")
    private byte[] deviceInfo;

    /**
     * Reported position, 0 (open/up) to 100 (closed/down).
     */
    @Column(name = "moto_status_percent")
    private int motoStatusXcPercent;

    /**
     * Position while the motor is being read (see requestPara).
     */
    @Column(name = "moto_current_percent")
    private int motoCurrentXcPercent;

    /**
     * Reported slat angle, 0..180 (90 is flat); -1 when none is reported.
     */
    @Column(name = "moto_status_angle")
    private int motoStatusAngle = -1;

    @Column(name = "moto_current_angle")
    private int motoCurrentAngle;

    /**
     * True while the current percent and angle are the ones to show.
     */
    @Column(name = "request_para")
    private boolean requestPara;

    @Column(name = "up_point_set")
    private boolean settingUpPointPrecent;

    @Column(name = "down_point_set")
    private boolean settingDownPointPrecent;

    @Column(name = "light_on")
    private boolean lightOn;

    private BatteryStatus batteryStatus = BatteryStatus.NONE;

    /**
     * Last command given with setCmd; not stored.
     */
    private Cmd cmd;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public byte[] getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(byte[] deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null: an unknown or missing type gives UNKNOWN.
     */
    public Constants.DeviceType getDeviceType() {
        if (type != null) {
            for (Constants.DeviceType deviceType : Constants.DeviceType.values()) {
                if (deviceType.name().equals(type)) {
                    return deviceType;
                }
            }
        }
        return Constants.DeviceType.UNKNOWN;
    }

    public void setDeviceType(Constants.DeviceType deviceType) {
        this.type = (deviceType == null ? Constants.DeviceType.UNKNOWN : deviceType).name();
    }

    public short getPicNo() {
        return picNo;
    }

    public void setPicNo(short picNo) {
        this.picNo = picNo;
    }

    public byte[] getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(byte[] deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getMotoStatusXcPercent() {
        return motoStatusXcPercent;
    }

    public void setMotoStatusXcPercent(int motoStatusXcPercent) {
        this.motoStatusXcPercent = motoStatusXcPercent;
    }

    public int getMotoCurrentXcPercent() {
        return motoCurrentXcPercent;
    }

    public void setMotoCurrentXcPercent(int motoCurrentXcPercent) {
        this.motoCurrentXcPercent = motoCurrentXcPercent;
    }

    public int getMotoStatusAngle() {
        return motoStatusAngle;
    }

    public void setMotoStatusAngle(int motoStatusAngle) {
        this.motoStatusAngle = motoStatusAngle;
    }

    public int getMotoCurrentAngle() {
        return motoCurrentAngle;
    }

    public void setMotoCurrentAngle(int motoCurrentAngle) {
        this.motoCurrentAngle = motoCurrentAngle;
    }

    public boolean isRequestPara() {
        return requestPara;
    }

    public void setRequestPara(boolean requestPara) {
        this.requestPara = requestPara;
    }

    /**
     * True when the upper limit point is set.
     */
    public boolean isSettingUpPointPrecent() {
        return settingUpPointPrecent;
    }

    public void setSettingUpPointPrecent(boolean settingUpPointPrecent) {
        this.settingUpPointPrecent = settingUpPointPrecent;
    }

    /**
     * True when the lower limit point is set.
     */
    public boolean isSettingDownPointPrecent() {
        return settingDownPointPrecent;
    }

    public void setSettingDownPointPrecent(boolean settingDownPointPrecent) {
        this.settingDownPointPrecent = settingDownPointPrecent;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public Cmd getCmd() {
        return cmd;
    }

    /**
     * Keeps the command and sets the status position it aims for: UP 0 %, DOWN 100 %,
     * PERCENT_RUNING_LIGHT_DIMMER the percent of its data (byte 1) and, when its relative-angle
     * flag (bit 1 of byte 0) is set, the angle (byte 2). Other commands leave the status as it is.
     */
    public void setCmd(Cmd cmd) {
        this.cmd = cmd;
        if (cmd == null) {
            return;
        }
        if (cmd.getCmd() == Constants.MotoCmd.UP.getCmd()) {
            motoStatusXcPercent = 0;
        } else if (cmd.getCmd() == Constants.MotoCmd.DOWN.getCmd()) {
            motoStatusXcPercent = 100;
        } else if (cmd.getCmd() == Constants.MotoCmd.PERCENT_RUNING_LIGHT_DIMMER.getCmd()) {
            byte[] data = cmd.getData();
            if (data != null && data.length > 2) {
                motoStatusXcPercent = data[1];
                if ((data[0] & 0x02) != 0) {
                    motoStatusAngle = data[2] & 0xFF;
                }
            }
        }
    }

    /**
     * Copies the address and information arrays too.
     */
    @Override
    public Device clone() {
        Device device = (Device) super.clone();
        if (deviceAddr != null) {
            device.deviceAddr = deviceAddr.clone();
        }
        if (deviceInfo != null) {
            device.deviceInfo = deviceInfo.clone();
        }
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        return getHostId() == device.getHostId() && deviceId == device.deviceId;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(getHostId()).hashCode() + Long.valueOf(deviceId).hashCode();
    }

    @Override
    public String toString() {
        return "Device{hostId=" + getHostId() + ", deviceId=" + deviceId + ", name=" + name + ", type=" + type + "}";
    }
}
