/*
 * Stand-in for the vivo car networking SDK's entry (vivo phones only, served by no registry). It
 * holds the one BLE detector handed to it; only that detector can register configs.
 */
package com.vivo.car.networking.sdk;

import com.vivo.car.networking.sdk.nearby.api.ble.AbsBleDetector;

public class CarLinkSDK {

    private static final CarLinkSDK instance = new CarLinkSDK();

    private AbsBleDetector bleDetector;

    public static CarLinkSDK getInstance() {
        return instance;
    }

    public void initBleDetector(AbsBleDetector detector) {
        this.bleDetector = detector;
    }

    public boolean isBleDetector(AbsBleDetector detector) {
        return detector != null && detector == bleDetector;
    }
}
