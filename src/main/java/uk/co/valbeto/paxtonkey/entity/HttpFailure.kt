/*
 * Lists the reasons a registration HTTP request can fail.
 */
package uk.co.valbeto.paxtonkey.entity

enum class HttpFailure {
    Generic,
    NoInternet,
    ServerUnreachable,
    InvalidServerResponse,
    AlreadyRegistered,
    InvalidCredential
}
