package com.solmeno.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A host (hub). Its own id is the host id. Two hosts are equal when their host ids match.
 */
@Table(name = "hostbox")
public class HostBox extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Control means the hub is connected and can be driven.
     */
    public enum HostStatus {
        Offline,
        Online,
        Control
    }

    @Column(name = "name")
    private String name;

    @Column(name = "mac_addr")
    private String macAddr;

    @Column(name = "mcu_sw_version")
    private String mcuSwVersion;

    /**
     * Name of the HostStatus constant.
     */
    @Column(name = "host_status")
    private String status = HostStatus.Offline.name();

    /**
     * Last time read from the hub; not stored.
     */
    private Calendar hostTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getMcuSwVersion() {
        return mcuSwVersion;
    }

    public void setMcuSwVersion(String mcuSwVersion) {
        this.mcuSwVersion = mcuSwVersion;
    }

    /**
     * Never null: an unknown or missing status gives Offline.
     */
    public HostStatus getHostStatus() {
        if (status != null) {
            for (HostStatus hostStatus : HostStatus.values()) {
                if (hostStatus.name().equals(status)) {
                    return hostStatus;
                }
            }
        }
        return HostStatus.Offline;
    }

    public void setHostStatus(HostStatus hostStatus) {
        this.status = (hostStatus == null ? HostStatus.Offline : hostStatus).name();
    }

    /**
     * Month is zero-based, as Calendar.MONTH (January is 0).
     */
    public void setHostTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        this.hostTime = calendar;
    }

    /**
     * A copy of the time set by setHostTime, or null before it is set.
     */
    public Calendar getHostTime() {
        return hostTime == null ? null : (Calendar) hostTime.clone();
    }

    /**
     * The host time as "yyyy-MM-dd HH:mm:ss", or "" before it is set.
     */
    public String getHostTimeString() {
        if (hostTime == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(hostTime.getTime());
    }

    @Override
    public HostBox clone() {
        HostBox hostBox = (HostBox) super.clone();
        if (hostTime != null) {
            hostBox.hostTime = (Calendar) hostTime.clone();
        }
        return hostBox;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HostBox hostBox = (HostBox) o;
        return getHostId() == hostBox.getHostId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getHostId()).hashCode();
    }

    @Override
    public String toString() {
        return "HostBox{hostId=" + getHostId() + ", name=" + name + ", mac=" + macAddr + ", status=" + status + "}";
    }
}
