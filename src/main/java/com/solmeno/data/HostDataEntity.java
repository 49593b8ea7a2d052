package com.solmeno.data;

import org.xutils.db.annotation.Column;

import java.io.Serializable;

/**
 * Base of every object that lives on a host (hub). It carries the local database id, the id of
 * the host it belongs to and the operation it is sent with to breedDataEntity.
 */
public abstract class HostDataEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Operation requested when the entity is handed to the SDK.
     */
    public enum EntityMode {
        Create,
        Edit,
        Del
    }

    /**
     * Local database row id. 0 until the entity is first saved; saving binds the generated id.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private long id;

    /**
     * DbHelp deletes a host's rows through this column name.
     */
    @Column(name = "host_id")
    private long hostId;

    /**
     * Not stored in the database. A new entity is meant to be created.
     */
    private EntityMode entityMode = EntityMode.Create;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getHostId() {
        return hostId;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    public EntityMode getEntityMode() {
        return entityMode;
    }

    public void setEntityMode(EntityMode entityMode) {
        this.entityMode = entityMode;
    }

    /**
     * Field by field copy; subclasses copy their arrays and lists as well.
     */
    @Override
    public HostDataEntity clone() {
        try {
            return (HostDataEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: the class is Cloneable.
            throw new AssertionError(e);
        }
    }
}
