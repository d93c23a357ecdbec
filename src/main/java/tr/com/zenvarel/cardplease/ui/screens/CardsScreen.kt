package tr.com.zenvarel.cardplease.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.components.DigitalBusinessCardSurface

/** The Cards tab: the user's own cards. */
@Composable
fun CardsScreen(state: AppUiState, vm: AppViewModel) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { TabTitle(stringResource(R.string.cards_title)) }
        itemsIndexed(state.cards, key = { _, card -> card.id }) { index, card ->
            DigitalBusinessCardSurface(
                card = card,
                colorIndex = index,
                versionText = stringResource(R.string.cards_version_badge, card.currentVersionNo),
                verifiedText = stringResource(R.string.cards_verified_badge),
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
    }
}
