/*
 * Carries one vehicle's BLE MAC address, service UUID, company id and VIN, and prints itself as
 * Gson JSON through toString.
 */
package com.quariria.vck.third;

import com.google.gson.Gson;

import java.io.Serializable;

public class DeviceBean implements Serializable {
    public String macAddress;

    public String serviceUUID;

    public String companyId;

    /**
     * vin
     */
    public String vin;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
