/*
 * Lists the three theme choices, including following the system default.
 */
package uk.co.valbeto.paxtonkey.entity

enum class DarkModeState {
    SystemDefault,
    Dark,
    Light;
}
