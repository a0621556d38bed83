package com.alnolix.pclservice;

/**
 * One file on the terminal, as PCLFileSharing's native file listing returns it.
 */
public class TeliumFile {
}
