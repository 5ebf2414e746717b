/*
 * Lives in the Firebase messaging package so it can reach FirebaseMessaging.getInstance for one
 * given FirebaseApp.
 */
package com.google.firebase.messaging

import com.google.firebase.FirebaseApp

/**
 * Exposes FirebaseMessaging.getInstance(FirebaseApp) from inside its package.
 */
class MinevelFirebaseMessaging {
    companion object {
        fun getInstance(firebaseApp: FirebaseApp): FirebaseMessaging? {
            // Returns whatever that call yields for this app.
            return FirebaseMessaging.getInstance(firebaseApp)
        }
    }
}
