package uk.co.valbeto.paxtonkey.view

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.BluetoothState
import uk.co.valbeto.paxtonkey.entity.DarkModeState
import uk.co.valbeto.paxtonkey.entity.HomeStatus
import uk.co.valbeto.paxtonkey.entity.SettingsKey
import uk.co.valbeto.paxtonkey.interactor.DataTransferInteractor
import uk.co.valbeto.paxtonkey.interactor.NotificationInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonkey.receiver.RestartBroadcastReceiver
import uk.co.valbeto.paxtonkey.service.BackgroundService
import uk.co.valbeto.paxtonkey.subview.HomeStatusUI
import uk.co.valbeto.paxtonkey.test.HomeTestView
import uk.co.valbeto.paxtonkey.test.RegistrationFailureTestView
import uk.co.valbeto.paxtonkey.test.RegistrationTestView
import uk.co.valbeto.paxtonkey.test.TransferFailureTestView

class MainActivity : AppCompatActivity()
{
	// Log tag
	private val tag = "MainActivity"

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		title = getString(R.string.app_name)
		findViewById<HomeStatusUI>(R.id.home_screen_ui).updateStatus(HomeStatus.Ready)

		// Enable the restart broadcast receiver
		val receiver = ComponentName(this, RestartBroadcastReceiver::class.java)
		// Runs on every create. DONT_KILL_APP keeps the process alive while the component state
		// changes.
		packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

		// Start the background service if it's not already running
		if(BackgroundService.currentlyRunning == null && PreferencesInteractor.isBackgroundMode(this))
		{
			val serviceIntent = Intent(this, BackgroundService::class.java)
			// From Android O a background start must use startForegroundService, and the service
			// must then call startForeground promptly.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Log.d(tag, "Starting foreground")
				startForegroundService(serviceIntent)
			}
			else
			{
				Log.d(tag, "Starting service")
				startService(serviceIntent)
			}
		}
	}

	override fun onResume()
	{
		super.onResume()

		// Update if the application is considered active
		CommunicationPresenter.appActive = true
		BackgroundService.currentlyRunning?.checkServiceNotification()

		// Ensure that the user has selected the correct mode
		when(PreferencesInteractor.isDarkMode(this))
		{
			DarkModeState.Dark -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
			DarkModeState.Light -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
			DarkModeState.SystemDefault ->
			{
				// Pins the current system night setting as an explicit mode. A later system change
				// is only picked up on the next resume. The system's configuration is read, as the
				// activity's carries the mode pinned before.
				val mode = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
				if(mode == Configuration.UI_MODE_NIGHT_YES)
				{
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
				}
				else
				{
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
				}
			}
		}

		// Set the current state of the bluetooth
		if(CommunicationPresenter.currentState == BluetoothState.Off)
		{
			findViewById<HomeStatusUI>(R.id.home_screen_ui).updateStatus(HomeStatus.BluetoothOff)
		}
		else
		{
			findViewById<HomeStatusUI>(R.id.home_screen_ui).updateStatus(HomeStatus.Ready)
		}

		// Update the credential
		DataTransferInteractor.updateCredential(this)

		// Make the banner tappable to turn on advertising
		val bannerBase = findViewById<ConstraintLayout>(R.id.banner_base)
		bannerBase.setOnClickListener {

			// Each time the advertising state is toggled, stop advertising before changing to forced or unforced
			if(!CommunicationPresenter.isForceAdvertising)
			{
				CommunicationPresenter.stopAdvertising()
				CommunicationPresenter.startAdvertising(this, true)

				// After 20000 ms (20 s), advertising restarts in unforced mode.
				CommunicationPresenter.forceAdvertisingResetHandler.postDelayed({
					CommunicationPresenter.stopAdvertising()
					CommunicationPresenter.startAdvertising(this, false)
				}, 20000)
			}
		}

		// If the credential has not been loaded then move to the registration process
		if(PreferencesInteractor.loadCredentials(this) == null)
		{
			val intent = Intent(this, WelcomeView::class.java)
			startActivity(intent)
		}

		// Log whether a credential is registered and the phone uid
		val credential = PreferencesInteractor.loadCredentials(this)
		val phoneUid = PreferencesInteractor.loadPreference(this, PreferencesInteractor.phoneUidKey)
		Log.d(tag, "Registered credential: ${credential != null}")
		Log.d(tag, "Device ID: $phoneUid")

		// Set the home status updates
		CommunicationPresenter.homeStatusUpdate = { status ->

			// Only update the UI if the app is active
			if(CommunicationPresenter.appActive) {
				// The view is looked up on each call, not captured once.
				runOnUiThread {
					findViewById<HomeStatusUI>(R.id.home_screen_ui).updateStatus(status)
				}
			}
		}

		// Remove any notifications the app has
		NotificationInteractor.removeNotifications(this)

		// Start the bluetooth
		CommunicationPresenter.setupBluetooth(this)
	}

	override fun onPause()
	{
		super.onPause()

		// The app is not active if paused, and the status updates, which hold this screen, are
		// set again on resume
		CommunicationPresenter.appActive = false
		CommunicationPresenter.homeStatusUpdate = null

		// If the app isn't running in the background then stop advertising
		val settings = PreferencesInteractor.loadSettings(this)
		// Only an explicit false stops advertising; a missing key (null) leaves it running.
		if(settings[SettingsKey.Background] == false)
		{
			CommunicationPresenter.stopAdvertising()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean
	{
		menuInflater.inflate(R.menu.home_screen_menu, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean
	{
		// Menu items are matched by title. The test entries match literal titles, and unknown
		// titles fall through to super.
		when(item.title)
		{
			getString(R.string.home_screen_menu_settings) ->
			{
				val intent = Intent(this, SettingsScreenView::class.java)
				startActivity(intent)
			}
			"Registration Failure" ->
			{
				val intent = Intent(this, RegistrationFailureTestView::class.java)
				startActivity(intent)
			}
			"Transfer Failure" ->
			{
				val intent = Intent(this, TransferFailureTestView::class.java)
				startActivity(intent)
			}
			"Home States" ->
			{
				val intent = Intent(this, HomeTestView::class.java)
				startActivity(intent)
			}
			"Registration" ->
			{
				val intent = Intent(this, RegistrationTestView::class.java)
				startActivity(intent)
			}
		}

		// Reached for every item, including the ones handled above.
		return super.onOptionsItemSelected(item)
	}
}
