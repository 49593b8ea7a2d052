package com.solmeno.data;

/**
 * A sensor-triggered action on a host. The app only receives it in SDK callbacks.
 */
public class SensorTrigger extends HostDataEntity {

    private static final long serialVersionUID = 1L;
}
