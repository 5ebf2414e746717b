package com.minevel.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.minevel.sdk.Minevel

/** The example's one screen: shows the Minevel id and logs an event. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "minevelId: ${Minevel.minevelId}" })
        Minevel.logEvent("example_screen_opened")
    }
}
