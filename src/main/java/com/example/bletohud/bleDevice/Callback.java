/*
 * Single-method hook that takes no arguments and returns nothing, so a lambda can supply it.
 */
package com.example.bletohud.bleDevice;

public interface Callback {
    void call();
}
