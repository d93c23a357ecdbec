package tr.com.zenvarel.cardplease.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/** The heading of a tab or of a section in it. */
@Composable
internal fun TabTitle(text: String, modifier: Modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Runs an action once [permission] is held: at once when it already is, else after the user grants
 * it. A refusal calls [onDenied] instead.
 */
@Composable
internal fun rememberPermissionGate(permission: String, onDenied: () -> Unit): (() -> Unit) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pending.value
        pending.value = null
        if (granted) action?.invoke() else onDenied()
    }
    return { action ->
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pending.value = action
            launcher.launch(permission)
        }
    }
}

/** The newest last known location of any provider; null when there is none. Needs the location permission. */
@SuppressLint("MissingPermission")
internal fun lastKnownLocation(context: Context): Location? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
}

/**
 * Asks for the location permission, then hands the last known location to the action it is given.
 * A refusal, or no location at all, calls [onNone].
 */
@Composable
internal fun rememberCurrentLocation(onNone: () -> Unit): ((Location) -> Unit) -> Unit {
    val context = LocalContext.current
    val gate = rememberPermissionGate(Manifest.permission.ACCESS_FINE_LOCATION, onNone)
    return { use -> gate { lastKnownLocation(context)?.let(use) ?: onNone() } }
}
