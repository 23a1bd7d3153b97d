package com.dalnorix.data.acquisition.manager2.heartbeat;

/** Marker interface for the heartbeat manager. */
public interface HeartBeatListener {
}
