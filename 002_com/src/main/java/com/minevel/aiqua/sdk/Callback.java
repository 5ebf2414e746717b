/*
 * Interface for receiving a single string result through one callback method.
 */
package com.minevel.aiqua.sdk;

public interface Callback {
  void onResult(String result);
}
