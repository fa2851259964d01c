/*
 * Stand-in for the CarLink SDK's init callback (OPPO phones only), with the member it calls.
 */
package com.coloros.ocs.carlink;

public interface ICallback {

    void onSdkInitComplete();
}
