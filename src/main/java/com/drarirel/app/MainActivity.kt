/*
 * Hosts the Compose UI: draws edge-to-edge behind transparent dark-style system bars, then gives
 * MainScaffold one remembered navigation controller.
 */
package com.drarirel.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            // Remembered so that recomposition reuses one controller and keeps its back stack.
            val navController = rememberNavController()
            MainScaffold(navController = navController)
        }
    }
}
