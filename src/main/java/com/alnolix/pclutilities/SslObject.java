package com.alnolix.pclutilities;

import java.io.Serializable;

/**
 * The SSL certificate (an asset file) and its password that PclService uses for a terminal
 * reached over the network; handed to the service as an Intent extra.
 */
public class SslObject implements Serializable {

    private final String file;
    private final String password;

    public SslObject(String file, String password) {
        this.file = file;
        this.password = password;
    }
}
