/*
 * Holds a cloud location's id, address and name plus two flags as a plain serializable object,
 * outside the database entities. Identity rests on the location id alone, so equals and hashCode
 * ignore every other field.
 */
package com.solmeno.data;

import java.io.Serializable;

/**
 * A cloud location (home) that hubs are added to. Two locations are equal when their ids match.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private String locationId;
    private String address;
    private String name;
    /**
     * The location the user works in now.
     */
    private boolean currentLoc;
    /**
     * Set only through setDefault; nothing here ties it to currentLoc.
     */
    private boolean isDefault;

    /**
     * Both flags start false, and the id may be null.
     */
    public Location(String locationId, String address, String name) {
        this.locationId = locationId;
        this.address = address;
        this.name = name;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCurrentLoc() {
        return currentLoc;
    }

    public void setCurrentLoc(boolean currentLoc) {
        this.currentLoc = currentLoc;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Location location = (Location) o;
        // Null ids match each other. Name, address and flags play no part, so an edited copy still
        // equals the original.
        return locationId == null ? location.locationId == null : locationId.equals(location.locationId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals.
        return locationId == null ? 0 : locationId.hashCode();
    }

    @Override
    public String toString() {
        // Address and flags are left out.
        return "Location{id=" + locationId + ", name=" + name + "}";
    }
}
