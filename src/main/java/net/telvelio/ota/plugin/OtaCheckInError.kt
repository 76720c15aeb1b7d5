package net.telvelio.ota.plugin

/**
 * Typed check-in errors, so callers can distinguish a decode failure
 * from a non-2xx status or a network failure.
 */
sealed class OtaCheckInError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Raised for non-2xx responses; the raw code is kept for callers.
     */
    class HttpStatus(val status: Int) : OtaCheckInError("http status $status")
    /**
     * Decode and Network keep the underlying exception as cause.
     */
    class Decode(cause: Throwable) : OtaCheckInError("decode error", cause)
    class Network(cause: Throwable) : OtaCheckInError("network error", cause)
    class MissingConfig(field: String) : OtaCheckInError("missing config: $field")
    class InvalidEndpoint(value: String) : OtaCheckInError("invalid endpoint: $value")
    class InvalidArgument(message: String) : OtaCheckInError(message)
}
