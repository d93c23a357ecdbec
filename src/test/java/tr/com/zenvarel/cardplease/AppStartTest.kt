/*
 * Checks that MainActivity, started with no saved session, reaches the sign-in screen, and prints
 * the texts that screen shows. The test waits up to 20 seconds for the sign-in title, asserts that
 * it exists, then walks the semantics tree.
 */
package tr.com.zenvarel.cardplease

import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.stubs.FakeContactsProvider

/** The app's start, and the README's start command: MainActivity starts against the backend stand-in and shows its first screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsSignedOutOnTheSignInScreen() {
        // Only referenced; the value is not stored.
        TestBackend.stub
        // Registers FakeContactsProvider under the contacts authority, so queries the app makes
        // there reach the fake provider.
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Clears any stored session first, so the app starts signed out.
        runBlocking { SessionStore(TestBackend.app).clearSession() }
        ActivityScenario.launch(MainActivity::class.java).use {
            val title = TestBackend.app.getString(R.string.auth_title)
            // Polls until a node with the title text appears. The timeout 20_000 is in
            // milliseconds.
            rule.waitUntil(20_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(title).assertExists()
            println("First screen of MainActivity:")
            printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "  ")
        }
    }

    /**
     * Depth-first walk that prints each node's plain and editable texts and skips blank ones. The
     * indent is passed unchanged, so every line shares it.
     */
    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        texts.filter { it.isNotBlank() }.forEach { println(indent + it) }
        node.children.forEach { printTexts(it, indent) }
    }
}
