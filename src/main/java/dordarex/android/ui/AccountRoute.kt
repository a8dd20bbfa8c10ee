package dordarex.android.ui

import dordarex.brain.capabilities.VendorID

/** Which account the editor was opened for: a new one for a vendor, or an existing one by id. */
sealed class AccountRoute {
    /**
     * A new account carries only its vendor.
     */
    data class New(val vendorID: VendorID) : AccountRoute()
    /**
     * An existing account is addressed by its stored id.
     */
    data class Existing(val id: String) : AccountRoute()
}
