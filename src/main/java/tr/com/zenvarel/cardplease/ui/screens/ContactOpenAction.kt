/*
 * A no-argument callback that passes the captured contact's grant id to the open-contact handler.
 */
package tr.com.zenvarel.cardplease.ui.screens

import tr.com.zenvarel.cardplease.data.model.ContactSummary

internal class ContactOpenAction(
    private val onOpenContact: (String) -> Unit,
    private val contact: ContactSummary,
) : () -> Unit {
    override fun invoke() {
        onOpenContact(contact.grantId)
    }
}
