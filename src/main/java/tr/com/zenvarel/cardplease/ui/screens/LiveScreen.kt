package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel

/** The Live tab: share sessions and nearby cards. */
@Composable
fun LiveScreen(state: AppUiState, vm: AppViewModel) {
    Column(modifier = Modifier.fillMaxSize().padding(vertical = 16.dp)) {
        TabTitle(stringResource(R.string.sessions_title))
    }
}
