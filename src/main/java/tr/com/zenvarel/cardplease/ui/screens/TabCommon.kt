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
 * Runs an action once one of [permissions] is held: at once when one already is, else after the user
 * grants one. A refusal of all calls [onDenied] instead.
 */
@Composable
internal fun rememberPermissionGate(vararg permissions: String, onDenied: () -> Unit): (() -> Unit) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val action = pending.value
        pending.value = null
        if (true in granted.values) action?.invoke() else onDenied()
    }
    return { action ->
        if (permissions.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            action()
        } else {
            pending.value = action
            launcher.launch(arrayOf(*permissions))
        }
    }
}

/**
 * The newest last known location of the enabled providers that the granted location permission allows;
 * null when there is none.
 */
@SuppressLint("MissingPermission")
internal fun lastKnownLocation(context: Context): Location? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
}

/**
 * Asks for precise and approximate location in one request, then, once either is granted, hands the last
 * known location to the action it is given. A refusal of both, or no location at all, calls [onNone].
 */
@Composable
internal fun rememberCurrentLocation(onNone: () -> Unit): ((Location) -> Unit) -> Unit {
    val context = LocalContext.current
    val gate = rememberPermissionGate(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        onDenied = onNone
    )
    return { use -> gate { lastKnownLocation(context)?.let(use) ?: onNone() } }
}
