/*
 * Callbacks an in-app view fires when closed or its badge is clicked.
 */
package com.minevel.aiqua.sdk.inapp

interface InAppActionListener {
  fun onClosed()

  fun onBadgeClicked()
}
