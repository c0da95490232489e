/*
 * Three callbacks for connect, disconnect and reconnect events, each handed the event's raw
 * arguments as untyped varargs.
 */
package com.draverio.doctorapp.listeners;

public interface SocketEventListener {

    void onConnectedListener(final Object... args);

    void onDisconnectedListener(final Object... args);

    void onReconnectedListener(final Object... args);

}
