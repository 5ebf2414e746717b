/*
 * Maps numeric error codes to named errors. The SDK's own failures use the codes -1 to 6, and the
 * codes 204 and 400 to 511 match HTTP status codes. from() turns a code back into a constant,
 * falling back to Unknown.
 */
package com.minevel.sdk

enum class MinevelError constructor(val errorCode: Int) {
    Unknown(-1),
    AppIdNotSet(1),
    ApplicationNotExist(2),
    FetchRemoteConfigFailed(3),
    InvalidEndpoint(4),
    InvalidParameters(5),
    ModuleNotInitialized(6),
    NoContent(204),
    BadRequest(400),
    Unauthorized(401),
    Forbidden(403),
    NotFound(404),
    MethodNotAllowed(405),
    ProxyAuthenticationRequired(407),
    RequestTimeout(408),
    Conflict(409),
    Gone(410),
    LengthRequired(411),
    PreconditionFailed(412),
    PayloadTooLarge(413),
    UriTooLong(414),
    UnsupportedMediaType(415),
    RangeNotSatisfiable(416),
    ExpectationFailed(417),
    Teapot(418),
    MisdirectedRequest(421),
    UnprocessableContent(422),
    FailedDependency(424),
    TooEarly(425),
    UpgradeRequired(426),
    PreconditionRequired(428),
    TooManyRequests(429),
    RequestHeaderFieldsTooLarge(431),
    UnavailableForLegalReasons(451),
    InternalServerError(500),
    NotImplemented(501),
    BadGateway(502),
    ServiceUnavailable(503),
    GatewayTimeout(504),
    HTTPVersionNotSupported(505),
    VariantAlsoNegotiates(506),
    InsufficientStorage(507),
    LoopDetected(508),
    NotExtended(510),
    NetworkAuthenticationRequired(511);

    companion object {
        @JvmStatic
        fun from(errorCode: Int): MinevelError {
            // Linear scan over all constants. For example, from(404) returns NotFound, and
            // from(999) finds no match and returns Unknown.
            return values().firstOrNull {
                it.errorCode == errorCode
            } ?: MinevelError.Unknown
        }
    }

    /**
     * Prints the name with the code, so NotFound gives "NotFound (404)".
     */
    override fun toString(): String {
        return "$name ($errorCode)"
    }
}
