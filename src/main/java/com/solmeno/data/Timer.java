/*
 * Maps a timer to the timer table with its own id, the id of the scene it runs, an on flag, a
 * weekday mask and a time of day as hour and minute. Cloning, equality and hashing follow the same
 * pattern as the other host entities.
 */
package com.solmeno.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A timer that runs a scene at a time of day on chosen weekdays. Two timers are equal when host id
 * and timer id match.
 */
@Table(name = "timer")
public class Timer extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "timer_id")
    private long timerId;

    /**
     * Only the scene's id is kept, not a Scene object.
     */
    @Column(name = "scene_id")
    private long sceneId;

    @Column(name = "name")
    private String name;

    /**
     * Equals ignores this flag, so switching a timer on or off keeps it equal to the old copy.
     */
    @Column(name = "is_on")
    private boolean on;

    /**
     * Weekday bit mask: bit 0 is Monday ... bit 6 is Sunday.
     */
    @Column(name = "loop_mark")
    private int timerLoopMark;

    @Column(name = "hour")
    private short hour;

    @Column(name = "minute")
    private short minute;

    public long getTimerId() {
        return timerId;
    }

    public void setTimerId(long timerId) {
        this.timerId = timerId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getTimerLoopMark() {
        return timerLoopMark;
    }

    /**
     * The mask is stored as given. Example: Monday and Friday are bits 0 and 4, so the mask is 1 +
     * 16 = 17.
     */
    public void setTimerLoopMark(int timerLoopMark) {
        this.timerLoopMark = timerLoopMark;
    }

    public short getHour() {
        return hour;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setHour(short hour) {
        this.hour = hour;
    }

    public short getMinute() {
        return minute;
    }

    public void setMinute(short minute) {
        this.minute = minute;
    }

    @Override
    public Timer clone() {
        // A shallow copy suffices, because every field is a primitive or a String.
        return (Timer) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Timer timer = (Timer) o;
        return getHostId() == timer.getHostId() && timerId == timer.timerId;
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(getHostId()).hashCode() + Long.valueOf(timerId).hashCode();
    }

    @Override
    public String toString() {
        return "Timer{hostId=" + getHostId() + ", timerId=" + timerId + ", sceneId=" + sceneId + ", name=" + name + "}";
    }
}
