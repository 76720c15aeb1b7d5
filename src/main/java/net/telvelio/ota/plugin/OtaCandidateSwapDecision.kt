/*
 * Five fixed outcome values, suitable for exhaustive matching in a when.
 */
package net.telvelio.ota.plugin

enum class OtaCandidateSwapDecision {
  SWAPPED,
  DEFERRED,
  MISSING,
  ALREADY_SERVED,
  FAILED,
}
