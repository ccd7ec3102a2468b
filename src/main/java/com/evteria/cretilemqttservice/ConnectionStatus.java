/*
 * Two connection states, connected and disconnected, as a package-private enum.
 */
package com.evteria.cretilemqttservice;

enum ConnectionStatus {
    CONNECTED, DISCONNECTED;
}
