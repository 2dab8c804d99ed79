package uk.co.valbeto.paxtonkey.baseview

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.HttpFailure
import uk.co.valbeto.paxtonkey.view.HttpFailureView

/**
 * This baseview will show that a http request is in progress before the relevant view is shown.
 */
open class HttpInProgressBase : AppCompatActivity() {

    /**
     *  A loading animation is shown while the user waits
     *  This method then makes the desired http request
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_in_progress)
        title = getString(R.string.registration_process_title)
        startAnimation()
        // Runs after the layout is set, so overrides can use its views; overrides must not call
        // super.
        makeRequest()
    }

    /**
     * This method will be overridden so that is will make the intended http request
     */
    open fun makeRequest(){
        // Reached only without an override, which makes onCreate throw.
        throw NotImplementedError()
    }

    /**
     * Starts the loading animation and restarts it each time it ends so that it loops
     */
    private fun startAnimation(){
        val animatedVectorDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_registration_dots)
        animatedVectorDrawable?.registerAnimationCallback(object: Animatable2Compat.AnimationCallback(){
            override fun onAnimationEnd(drawable: Drawable?) {
                // The restart is posted to the view so it runs after this end callback has
                // returned, keeping the animation looping.
                findViewById<ImageView>(R.id.registration_in_progress_animation).post { animatedVectorDrawable.start() }
            }
        })
        // create returns null when the drawable can't be built; then no callback was registered
        // and the image stays as the layout sets it.
        if(animatedVectorDrawable == null) return
        with(findViewById<ImageView>(R.id.registration_in_progress_animation)){
            setImageDrawable(animatedVectorDrawable)
        }
        animatedVectorDrawable.start()
    }

    /**
     * Opens the [HttpFailureView] with the failure reason and the http status, then closes this page
     */
    fun registrationFailed(failure: HttpFailure, httpStatus: Int){
        val failureIntent = Intent(this, HttpFailureView::class.java)
        failureIntent.putExtra(HttpFailureView.failureReasonKey,failure.toString())
        failureIntent.putExtra(HttpFailureView.failureTypeKey,HttpFailureView.credentialFailure)
        failureIntent.putExtra(HttpFailureView.httpErrorKey, httpStatus)
        startActivity(failureIntent)
        // Back from the failure page won't return to this loading page.
        finish()
    }
}
