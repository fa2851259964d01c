/*
 * Stand-in for the vivo SDK's BLE config (vivo phones only): which car, by its UUID, to look for
 * by service UUID and MAC.
 */
package com.vivo.car.networking.sdk.nearby.api.ble;

public class BleConfig {

    public String carUUID;

    public String UUID;

    public String MAC;

    public String custom;
}
