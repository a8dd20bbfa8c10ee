package dordarex.android

import dordarex.android.ui.AppNav
import dordarex.android.ui.DordarexTheme

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DordarexTheme {
                // AppNav finds the graph on the application, so activity recreation such as
                // rotation reuses the same instance.
                AppNav()
            }
        }
    }
}
