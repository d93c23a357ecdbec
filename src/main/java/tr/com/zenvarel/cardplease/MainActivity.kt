package tr.com.zenvarel.cardplease

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.screens.HomeScreen
import tr.com.zenvarel.cardplease.ui.screens.ProfileSetupScreen
import tr.com.zenvarel.cardplease.ui.screens.SignInScreen

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.handleIncomingLink(intent?.dataString)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    CardPleaseApp(vm)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        vm.handleIncomingLink(intent.dataString)
    }
}

@Composable
private fun CardPleaseApp(vm: AppViewModel) {
    val state by vm.state.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        state.error?.let { Banner(it, MaterialTheme.colorScheme.errorContainer, vm::clearBanner) }
        state.message?.let { Banner(it, MaterialTheme.colorScheme.secondaryContainer, vm::clearBanner) }
        when {
            state.isInitializing -> Text(
                text = stringResource(R.string.loading),
                modifier = Modifier.padding(24.dp)
            )
            !state.isSignedIn -> SignInScreen(state, vm)
            state.needsProfileSetup -> ProfileSetupScreen(state, vm)
            else -> HomeScreen(state, vm)
        }
    }
}

@Composable
private fun Banner(text: String, color: Color, onClose: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = color) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) }
        }
    }
}
