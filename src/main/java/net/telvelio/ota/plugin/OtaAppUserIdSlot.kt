/*
 * Distinguishes an id never set from one cleared on purpose.
 */
package net.telvelio.ota.plugin

sealed class OtaAppUserIdSlot {
    data object NeverSet : OtaAppUserIdSlot()
    data object ExplicitClear : OtaAppUserIdSlot()
    data class Value(val value: Long) : OtaAppUserIdSlot()
}
