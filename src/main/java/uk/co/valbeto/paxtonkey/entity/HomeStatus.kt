/*
 * Bundles what the home screen shows for each status as Android resource ids: banner text, banner
 * information, banner icon, banner colour and hand image. A screen can take all five values from
 * one entry instead of choosing each separately. Ready and AccessGranted share the green colour.
 * NoLockVerification and Error reuse the access-denied icon, red colour and hand image, so they
 * differ only in their two strings.
 */
package uk.co.valbeto.paxtonkey.entity

import uk.co.valbeto.paxtonkey.R

enum class HomeStatus(
    val bannerText: Int,
    val bannerInformation: Int,
    val bannerIcon: Int,
    val bannerColor: Int,
    val handImage: Int
) {
    Ready(
        R.string.home_screen_ready_banner_text,
        R.string.home_screen_ready_banner_info,
        R.drawable.ic_empty_key,
        R.color.valbeto_green,
        R.drawable.ic_activated_ready_hand
    ),
    AccessGranted(
        R.string.home_screen_access_granted_banner_text,
        R.string.home_screen_access_granted_banner_info,
        R.drawable.ic_access_granted,
        R.color.valbeto_green,
        R.drawable.ic_access_granted_hand
    ),
    BluetoothOff(
        R.string.home_screen_bluetooth_off_banner_text,
        R.string.home_screen_bluetooth_off_banner_info,
        R.drawable.ic_bluetooth,
        R.color.blue,
        R.drawable.ic_bluetooth_off_hand
    ),
    AccessDenied(
        R.string.home_screen_access_denied_banner_text,
        R.string.home_screen_access_denied_banner_info,
        R.drawable.ic_access_denied,
        R.color.red,
        R.drawable.ic_access_denied_hand
    ),
    NoLockVerification(
        R.string.home_screen_no_lock_text,
        R.string.home_screen_no_lock_info,
        R.drawable.ic_access_denied,
        R.color.red,
        R.drawable.ic_access_denied_hand
    ),
    Error(
        R.string.app_error,
        R.string.home_screen_generic_error,
        R.drawable.ic_access_denied,
        R.color.red,
        R.drawable.ic_access_denied_hand
    )
}
