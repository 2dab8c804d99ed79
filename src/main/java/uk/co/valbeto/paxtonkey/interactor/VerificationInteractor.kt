package uk.co.valbeto.paxtonkey.interactor

import android.app.KeyguardManager
import android.content.Context
import androidx.fragment.app.FragmentActivity
import uk.co.valbeto.paxtonkey.contract.VerificationContract

/**
 * Uses the Keyguard to determine whether the user is authorised to use the app.
 */
object VerificationInteractor: VerificationContract{

    /**
     * The time the user last verified
     */
    override var timeLastVerified: Long = 0

    /**
     * The time the user last cancelled verification
     */
    override var timeLastCancelled: Long = 0

    /**
     * Determines whether user needs to be verified. This is calculated based on whether enough
     * time has passed since the user last cancelled the verification screen.
     *
     * @return A boolean indicating whether the biometric verification should be done
     */
    override fun shouldVerify(): Boolean {
        // Both values are epoch milliseconds. At the initial timeLastCancelled of 0, the
        // difference is the whole current epoch time, so verification is due on first use.
        return (System.currentTimeMillis() - timeLastCancelled) >= timeBetweenCancellation
    }

    /**
     * Determines whether the phone is unlocked or not
     *
     * @param ctx Context this is being called in
     *
     * @return Boolean indicating whether the phone is unlocked
     */
    override fun phoneUnlocked(ctx: Context): Boolean {
        val km: KeyguardManager = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // This is also true when the device has no keyguard at all, which is why verifyUser checks
        // hasScreenLock too.
        return !km.isKeyguardLocked
    }

    /**
     * Determines whether the phone has a screen lock
     */
    override fun hasScreenLock(ctx: Context): Boolean {
        val km: KeyguardManager = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return km.isDeviceSecure
    }

    /**
     * Verifies the user's identity by checking whether they have set up a lock screen and then
     * checking whether that lock screen is unlocked.
     *
     * @param activity The activity this is being called from, some kind of fragment activity
     *
     * @return Boolean indicating whether or not the user is verified
     */
    override fun verifyUser(activity: FragmentActivity): Boolean{
        // Both conditions are required, so a device without a secure lock screen never verifies,
        // even while unlocked.
        return hasScreenLock(activity) && phoneUnlocked(activity)
    }
}
