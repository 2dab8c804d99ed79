/*
 * Declares user verification: a default 20,000 ms cancellation window, timestamps of the last
 * cancel and verify, and screen-lock and unlock checks.
 */
package uk.co.valbeto.paxtonkey.contract

import android.content.Context

import androidx.fragment.app.FragmentActivity

interface VerificationContract {
    val timeBetweenCancellation: Long
        get() = (20 * 1000).toLong()
    var timeLastCancelled: Long
    var timeLastVerified: Long
    fun verifyUser(activity: FragmentActivity): Boolean
    fun hasScreenLock(ctx: Context): Boolean
    fun shouldVerify(): Boolean
    fun phoneUnlocked(ctx: Context): Boolean
}
