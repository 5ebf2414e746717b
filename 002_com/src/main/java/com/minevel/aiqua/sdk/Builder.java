/*
 * Generic factory contract whose build method returns a finished instance of T.
 */
package com.minevel.aiqua.sdk;

public interface Builder<T> {
    T build();
}
