/*
 * Hosts the whole Compose UI in one activity. The launching intent, and any later one, can carry a
 * target tab name and a link. The tab goes into the activity's own tab state, and the link's data
 * string goes to AppViewModel.handleIncomingLink. CardPleaseApp collects the ViewModel's state and
 * shows, in order of precedence, a loading text, sign-in, profile setup or the tabbed app, with
 * error and message banners above. The tab flows down as a plain string and comes back through a
 * callback that writes the activity field.
 */
package tr.com.zenvarel.cardplease

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.EXTRA_TARGET_TAB
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.TAB_CARDS
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.TAB_CONTACTS
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.TAB_LIVE
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.TAB_REQUESTS
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.screens.CardsScreen
import tr.com.zenvarel.cardplease.ui.screens.ContactsScreen
import tr.com.zenvarel.cardplease.ui.screens.LiveScreen
import tr.com.zenvarel.cardplease.ui.screens.PreviewLines
import tr.com.zenvarel.cardplease.ui.screens.ProfileScreen
import tr.com.zenvarel.cardplease.ui.screens.ProfileSetupScreen
import tr.com.zenvarel.cardplease.ui.screens.RequestsScreen
import tr.com.zenvarel.cardplease.ui.screens.SignInScreen

class MainActivity : ComponentActivity() {
    /**
     * Created through viewModels(), so the same AppViewModel instance is kept across configuration
     * changes of this activity.
     */
    private val vm: AppViewModel by viewModels()

    /** The open tab of the signed-in app; a notification's EXTRA_TARGET_TAB picks it. */
    private var tab by mutableStateOf(TAB_CARDS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContent so the first composition already shows the tab a notification
        // asked for; without the extra the tab stays at Cards.
        intent?.getStringExtra(EXTRA_TARGET_TAB)?.let { tab = it }
        vm.handleIncomingLink(intent?.dataString)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The callback writes the activity's tab field, which is Compose state, so a
                    // nav bar tap recomposes with the new tab.
                    CardPleaseApp(vm, tab) { tab = it }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes this the intent seen by later reads of intent, including onCreate's
        // reads if the activity is recreated.
        setIntent(intent)
        intent.getStringExtra(EXTRA_TARGET_TAB)?.let { tab = it }
        vm.handleIncomingLink(intent.dataString)
    }
}

/**
 * Profile's key is defined here, while the other four keys come from the messaging service's
 * companion.
 */
private const val TAB_PROFILE = "profile"

private class Tab(val key: String, val label: Int, val icon: ImageVector)

/**
 * The order here is the nav bar order, and the first entry is the fallback for an unknown tab
 * name.
 */
private val tabs = listOf(
    Tab(TAB_CARDS, R.string.nav_cards, Icons.Default.Badge),
    Tab(TAB_LIVE, R.string.nav_live, Icons.Default.Sensors),
    Tab(TAB_REQUESTS, R.string.nav_requests, Icons.Default.MoveToInbox),
    Tab(TAB_CONTACTS, R.string.nav_contacts, Icons.Default.Contacts),
    Tab(TAB_PROFILE, R.string.nav_profile, Icons.Default.Person),
)

@Composable
private fun CardPleaseApp(vm: AppViewModel, tab: String, onTab: (String) -> Unit) {
    /**
     * Collection follows the lifecycle and pauses while the activity is not started.
     */
    val state by vm.state.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        // Error and message banners can show together, error first; both close through
        // clearBanner.
        state.error?.let { Banner(it, MaterialTheme.colorScheme.errorContainer, vm::clearBanner) }
        state.message?.let { Banner(it, MaterialTheme.colorScheme.secondaryContainer, vm::clearBanner) }
        when {
            // Checked first, so neither sign-in nor profile setup shows before initialization
            // ends; profile setup is reached only for a signed-in user.
            state.isInitializing -> Text(
                text = stringResource(R.string.loading),
                modifier = Modifier.padding(24.dp)
            )
            !state.isSignedIn -> SignInScreen(state, vm)
            state.needsProfileSetup -> ProfileSetupScreen(state, vm)
            else -> SignedInApp(state, vm, tab, onTab)
        }
    }
}

/** The five tabs with the bottom navigation bar and a share code's preview over any tab; an unknown tab name opens Cards. */
@Composable
private fun SignedInApp(state: AppUiState, vm: AppViewModel, tab: String, onTab: (String) -> Unit) {
    // For example a tab value of "foo" matches no key and falls back to Cards.
    val current = tabs.firstOrNull { it.key == tab } ?: tabs.first()
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the screen all the height the navigation bar leaves over, keeping the
        // bar at the bottom.
        Box(modifier = Modifier.weight(1f)) {
            // current always comes from tabs, so the else branch is reached only for the profile
            // key.
            when (current.key) {
                TAB_CARDS -> CardsScreen(state, vm)
                TAB_LIVE -> LiveScreen(state, vm)
                TAB_REQUESTS -> RequestsScreen(state, vm)
                TAB_CONTACTS -> ContactsScreen(state, vm)
                else -> ProfileScreen(state, vm)
            }
        }
        NavigationBar {
            // Selection compares Tab instances by reference, which works because current is taken
            // from this same list.
            tabs.forEach { item ->
                NavigationBarItem(
                    selected = item == current,
                    onClick = { onTab(item.key) },
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(stringResource(item.label)) }
                )
            }
        }
    }

    // Drawn after the Column, so the preview dialog opens over whichever tab is showing.
    state.pendingPreview?.let { pending ->
        val offer = pending.preview.kind == "email_offer"
        // The success text is resolved here during composition, since stringResource can't be
        // called inside onClick. Kind email_offer picks the offer wording, and any other kind
        // picks the request wording.
        val done = stringResource(if (offer) R.string.preview_offer_accepted else R.string.preview_request_sent)
        // The confirm button is disabled while state.isBusy, so a submit can't be started twice
        // from this dialog; dismissing and Cancel both call dismissPreview.
        AlertDialog(
            onDismissRequest = vm::dismissPreview,
            confirmButton = {
                TextButton(onClick = { vm.submitPreviewRequest(done) }, enabled = !state.isBusy) {
                    Text(stringResource(if (offer) R.string.preview_accept_offer else R.string.preview_request_card))
                }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissPreview) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.preview_title)) },
            text = { Column { PreviewLines(pending.preview.preview) } }
        )
    }
}

@Composable
private fun Banner(text: String, color: Color, onClose: () -> Unit) {
    // The text takes all width left by the Close button, so long messages wrap instead of pushing
    // the button away.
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
