package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Readers found by a search.
 */
public interface SearchListener {
    void onDeviceDiscovered(Device device);
    void onDiscoveryComplete();
}
