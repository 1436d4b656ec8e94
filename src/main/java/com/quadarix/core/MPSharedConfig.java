/*
 * Holds the live data server addresses as mutable public statics shared by the whole process; the
 * private constructor allows no instances, so the class is only a holder.
 */
package com.quadarix.core;

/**
 * The addresses of the live data servers. A host may point them elsewhere before the SDK starts
 * live data; the state and active-live-data requests take liveDataApi once, when their class
 * loads.
 */
public class MPSharedConfig {

    /**
     * The MQTT broker that live updates are subscribed on, as a Paho server URI
     * ("tcp://host:port" or "ssl://host:port").
     */
    public static String liveDataMqtt = "ssl://livedata.example:8883";

    /**
     * The base address of the live data web API.
     */
    public static String liveDataApi = "https://livedata.example";

    private MPSharedConfig() {
    }
}
