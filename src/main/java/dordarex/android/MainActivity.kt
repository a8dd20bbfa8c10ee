package dordarex.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DordarexTheme {
                // The graph lives on the application, so activity recreation such as rotation
                // reuses the same instance.
                DordarexRoot(graph = DordarexApp.graph(LocalContext.current))
            }
        }
    }
}
