/*
 * Returns the FirebaseMessaging instance tied to a given FirebaseApp through a static-style
 * accessor.
 */
package com.google.firebase.messaging

import com.google.firebase.FirebaseApp

abstract class FirebaseMessagingProvider {
    companion object {
        fun getInstance(firebaseApp: FirebaseApp): FirebaseMessaging {
            return FirebaseMessaging.getInstance(firebaseApp)
        }
    }
}
