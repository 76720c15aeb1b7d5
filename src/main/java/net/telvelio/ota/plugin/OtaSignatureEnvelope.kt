package net.telvelio.ota.plugin

/** Signature envelope: algorithm, key id and signature. */
data class OtaSignatureEnvelope(
    val alg: String,
    val kid: String,
    val sig: String,
)
