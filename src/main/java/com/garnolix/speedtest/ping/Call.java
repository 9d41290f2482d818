package com.garnolix.speedtest.ping;

/**
 * Declares no methods; it only extends Cloneable.
 */
public interface Call extends Cloneable {

}
