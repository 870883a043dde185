/*
 * Holds one entry of a number list; two entries are equal exactly when their phone strings match,
 * whatever their id or remarks.
 */
package net.vellevex.botu_guardian.call

data class BlackWhiteNumberBean(
    var id: String? = null,
    var phone: String,
    var remarks: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return this.phone == (other as BlackWhiteNumberBean).phone
    }

    override fun hashCode(): Int {
        return this.phone.hashCode()
    }

}
