/*
 * Pairs a payload of any type with a hostname for JSON messages. @JsonProperty fixes the keys as
 * payload and hostname, and the no-arg constructor lets Jackson build the object before filling
 * its fields.
 */
package com.welrozo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RedisMessageWrapper<T> {

    @JsonProperty("payload")
    private T payload;

    @JsonProperty("hostname")
    private String hostname;


    public RedisMessageWrapper() {
    }

    public RedisMessageWrapper(T payload, String hostname) {
        this.payload = payload;
        this.hostname = hostname;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
