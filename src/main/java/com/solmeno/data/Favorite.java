package com.solmeno.data;

/**
 * A host entity (device, room, scene, ...) marked as a favourite. The app only receives it in SDK
 * callbacks.
 */
public class Favorite<T extends HostDataEntity> extends HostDataEntity {

    private static final long serialVersionUID = 1L;

    private T item;

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }
}
