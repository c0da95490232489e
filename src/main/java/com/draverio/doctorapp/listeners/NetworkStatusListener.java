/*
 * Two no-argument callbacks that an implementer receives, one on connect and one on disconnect.
 */
package com.draverio.doctorapp.listeners;

public interface NetworkStatusListener {

    void onConnect();

    void onDisconnect();

}
