package dordarex.android.storage

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.Vendor
import dordarex.brain.capabilities.VendorCatalog
import dordarex.brain.capabilities.VendorID

/**
 * The user's edit buffer for one account, built from the saved state and
 * updated field by field.
 */
data class AccountForm(
    /** The account being edited. */
    val account: Account,
    val isNew: Boolean,
    /** Field contents always start empty — a saved key is never loaded into the form. */
    val key: String,
    /** Whether a key is already saved. */
    val hasSavedKey: Boolean,
    val baseURLText: String,
    val probeModel: String,
) {
    val vendor: Vendor get() = account.vendor

    /** URL field shown for the Custom vendor or when the account already has a URL override. */
    val showsBaseURL: Boolean
        get() = vendor.id == VendorID.CUSTOM || account.textBaseURL != null

    /**
     * Needs a key (typed or saved) unless the account is a trial, and for the
     * Custom vendor an http(s):// URL.
     */
    val canSave: Boolean
        get() {
            // A trial account saves with no key at all, and a saved key counts even though the key
            // field starts empty.
            val keyOK = account.isTrial || key.isNotBlank() || hasSavedKey
            val urlOK = vendor.id != VendorID.CUSTOM || isHttpURL(baseURLText)
            return keyOK && urlOK
        }

    /** Writes the trimmed URL field into the account; an empty field clears the override. */
    fun applyBaseURL(): Account {
        // While the field is hidden, baseURLText is ignored and the account is returned unchanged.
        if (!showsBaseURL) return account
        val trimmed = baseURLText.trim()
        // A whitespace-only field also clears the override rather than storing a blank URL.
        return account.copy(textBaseURL = trimmed.ifEmpty { null })
    }

    /** The key a request should be made with: a typed key wins over the saved one. */
    fun keyForRequests(saved: String?): String? = key.trim().ifEmpty { null } ?: saved?.ifEmpty { null }

    companion object {
        /** Accepts http(s):// URLs longer than [minimumURLLength] without spaces. */
        fun isHttpURL(text: String): Boolean {
            val t = text.trim()
            return (t.startsWith("http://") || t.startsWith("https://")) && t.length > minimumURLLength && !t.contains(' ')
        }

        fun forNew(vendorID: VendorID, id: String): AccountForm {
            val draft = Account(id, vendorID, VendorCatalog.vendor(vendorID).displayName)
            return AccountForm(account = draft, isNew = true, key = "", hasSavedKey = false,
                               baseURLText = "",
                               probeModel = draft.textModelChoices.firstOrNull()?.id ?: "")
        }

        /**
         * An existing account opens with the model its role binds; if neither
         * role is bound to it, the vendor's first listed model is used.
         */
        fun forExisting(account: Account, bindings: Bindings, savedKey: String?): AccountForm {
            // The director is checked before the editor, so if both bind this account, the
            // director's model is used.
            val bound = listOfNotNull(bindings.director, bindings.editor)
                .firstOrNull { it.accountID == account.id }
            // Falls back to an empty string when the vendor lists no text models.
            val model = bound?.model ?: account.textModelChoices.firstOrNull()?.id ?: ""
            return AccountForm(
                account = account, isNew = false, key = "",
                hasSavedKey = savedKey?.isNotBlank() == true,
                baseURLText = account.textBaseURL ?: "",
                probeModel = model
            )
        }

        private const val minimumURLLength = 8    // URLs must be longer than this
    }
}
