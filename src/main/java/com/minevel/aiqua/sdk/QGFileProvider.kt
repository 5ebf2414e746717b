package com.minevel.aiqua.sdk

import androidx.core.content.FileProvider

/** Shares downloaded notification sounds (files/qgsdkres) under `<package>.qgsdk.fileprovider`. */
class QGFileProvider : FileProvider()
