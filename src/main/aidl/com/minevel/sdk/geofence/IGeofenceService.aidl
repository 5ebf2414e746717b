package com.minevel.sdk.geofence;

import com.minevel.common.ICoreSdk;

/** The geofence service module, bound by action com.minevel.sdk.geofence.GeofenceService_BIND. */
interface IGeofenceService {
  void setCoreSdk(ICoreSdk coreSdk);
  boolean isPlayServiceAvailable();
  void loadGeofences();
  void updateGeofences(String geofences);
}
