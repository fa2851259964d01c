/*
 * Stand-in for the CarLink SDK's Bluetooth car key (OPPO phones only): a key is known by its
 * company id and car id, and carries the car's address and the filters its scan uses.
 */
package com.coloros.ocs.carlink;

import android.bluetooth.le.ScanFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothKey {

    private String address;
    private String companyId;
    private String carId;
    private List<ScanFilter> scanFilterList = new ArrayList<>();

    public String getAddress() {
        return address;
    }

    public String getCarId() {
        return carId;
    }

    List<ScanFilter> getScanFilterList() {
        return scanFilterList;
    }

    boolean isSameKey(BluetoothKey other) {
        return TextUtils.equals(companyId, other.companyId) && TextUtils.equals(carId, other.carId);
    }

    public static class Builder {

        private final BluetoothKey key = new BluetoothKey();

        public Builder setAddress(String address) {
            key.address = address;
            return this;
        }

        public Builder setCompanyId(String companyId) {
            key.companyId = companyId;
            return this;
        }

        public Builder setCarId(String carId) {
            key.carId = carId;
            return this;
        }

        public Builder setScanFilterList(List<ScanFilter> scanFilterList) {
            key.scanFilterList = scanFilterList;
            return this;
        }

        public BluetoothKey build() {
            return key;
        }
    }
}
