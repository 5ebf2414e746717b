package com.minevel.common;

/** Callback that the geofence service uses to log events through the SDK. */
interface ICoreSdk {
  void logEvent(String eventName, String parametersJson);
  void logEventWithValueToSum(String eventName, String parametersJson, double valueToSum, String valueToSumCurrency);
  void flush();
}
