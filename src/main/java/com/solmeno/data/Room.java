/*
 * Maps a room to the room table through the column annotations. It adds room id, name and picture
 * number to the fields inherited from HostDataEntity.
 */
package com.solmeno.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A room (group of devices) on a host. Two rooms are equal when host id and room id match.
 */
@Table(name = "room")
public class Room extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Distinct from the inherited local database id, which equals ignores.
     */
    @Column(name = "room_id")
    private long roomId;

    @Column(name = "name")
    private String name;

    /**
     * Picture number, see RoomIcon.
     */
    @Column(name = "pic")
    private short pic;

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

    public short getPic() {
        return pic;
    }

    public void setPic(short pic) {
        this.pic = pic;
    }

    @Override
    public Room clone() {
        // The inherited field-by-field copy is enough, because every field is a primitive or a
        // String.
        return (Room) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Room room = (Room) o;
        return getHostId() == room.getHostId() && roomId == room.roomId;
    }

    @Override
    public int hashCode() {
        // Example: host id 1 and room id 2 give 31 * 1 + 2 = 33.
        return 31 * Long.valueOf(getHostId()).hashCode() + Long.valueOf(roomId).hashCode();
    }

    @Override
    public String toString() {
        return "Room{hostId=" + getHostId() + ", roomId=" + roomId + ", name=" + name + "}";
    }
}
