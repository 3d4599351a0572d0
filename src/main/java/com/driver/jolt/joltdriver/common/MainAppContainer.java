/*
 * Runs the driver's main screen: a bottom bar swaps pending-deliveries, active-deliveries and
 * settings fragments into main_container, and each swap also asks the server for fresh data.
 * Server work goes through the inner ServerOrHeavyCaller task, whose Retrofit callbacks store
 * results in Global and then call RefreshUI to update badges and, when asked, the list on screen.
 * Creation and resume handle permissions, GCM registration and the location services. New-order
 * signals come from a receiver that is live only between onResume and onPause, from onNewIntent,
 * or from Constants.pending_orders_count at creation.
 */
package com.driver.jolt.joltdriver.common;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.activity.LoginActivity;
import com.driver.jolt.joltdriver.activity.RouteOverviewActivity;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.enums.Prompt;
import com.driver.jolt.joltdriver.fragment.ActiveDeliveriesFragment;
import com.driver.jolt.joltdriver.fragment.PendingDeliveriesFragment;
import com.driver.jolt.joltdriver.fragment.SettingsFragment;
import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.Datum;
import com.driver.jolt.joltdriver.model.Orders;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.driver.jolt.joltdriver.service.GPS;
import com.driver.jolt.joltdriver.service.LocationUpdateService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class MainAppContainer extends FragmentActivity implements View.OnClickListener, HollaBack {

	/**
	 * Built in onCreate with this activity. Every server call reads the driver id from it, and it
	 * keeps the saved email, availability and registration id, which are changed here only through
	 * its setters followed by Save().
	 */
	private DriverUtil driver;
	/**
	 * Application context, assigned in onCreate. mMessageReceiver is registered on it in onResume
	 * and unregistered on it in onPause, so both calls must go through this same object.
	 */
	Context context;
	ImageView ButtonActiveDeliveries, ButtonPendingDeliveries, ButtonSettings;
	TextView lblSettings, lblActive, lblPending;
	TextView txtNewPendingCount;
	TableLayout NotificationBanner, ErrorBanner;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String emailAddress;
	GoogleCloudMessaging gcm;
	String regid;
	/**
	 * Pending-order count seen by the previous RefreshUI. A rise above it is what triggers the
	 * sound when playSound is set.
	 */
	private int CurrentBadgeCount;
	/**
	 * False until the first onResume after onCreate completes. While it is false, onResume asks
	 * for permissions and skips its Refresh call.
	 */
	private boolean activityIsLoaded;
	/**
	 * Failure count shared by every server callback in ServerOrHeavyCaller, silent or not, and
	 * never reset by a success. A non-silent failure shows its error dialog while the count after
	 * incrementing is at most ErrorCountLimit. Once the count passes the limit it goes back to 0
	 * with no dialog. With the limit 4, failures 1 to 4 show dialogs, the fifth shows none and
	 * resets, and the sixth shows one again.
	 */
	int ErrorCount = 0;
	int ErrorCountLimit = 4;
	boolean isNoob = false;
	private boolean trackBoolean;
	public static final int FOREGROUND_SERVICE = 8;
	private static final int REQUEST_FINE_LOCATION = 0;
	private static final int REQUEST_COARSE_LOCATION =1;
	private static final int REQUEST_CALL_PHONE = 2;
	private static final int SYSTEM_ALERT_WINDOW = 4;
	private static final int REQUEST_CAMERA = 3;
	private static final int REQUEST_STORAGE = 5;
    /**
     * Set by onRequestPermissionsResult from the first entry of the location request's results.
     * onResume reads requestFineLocationPermission to decide whether it can start the GPS service
     * without checking the permission again.
     */
    private boolean requestFineLocationPermission, requestCoarseLocationPermission,requestCallPhonePermission;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_app_container);

		ButtonPendingDeliveries = (ImageView) findViewById(R.id.ButtonPendingDeliveries);
		ButtonPendingDeliveries.setOnClickListener(this);
		lblPending = (TextView) findViewById(R.id.lblPending);
		txtNewPendingCount = (TextView) findViewById(R.id.txtNewPendingCount);


		// Banner shown when new pending orders arrive
		NotificationBanner = (TableLayout) findViewById(R.id.NotificationBanner);
		NotificationBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPendingOrderBanner();
			}
		});

		// Tapping the error banner hides it
		ErrorBanner = (TableLayout)findViewById(R.id.ErrorBanner);
		ErrorBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ErrorBanner.setVisibility(View.GONE);
			}
		});

		ButtonActiveDeliveries = (ImageView) findViewById(R.id.ButtonActiveDeliveries);
		ButtonActiveDeliveries.setOnClickListener(this);
		lblActive = (TextView) findViewById(R.id.lblActive);

		ButtonSettings = (ImageView) findViewById(R.id.ButtonSettings);
		ButtonSettings.setOnClickListener(this);
		lblSettings = (TextView) findViewById(R.id.lblSettings);

		driver = new DriverUtil(this, MainAppContainer.this);
        // Assigned after DriverUtil is built and before the overlay check, OnNotificationOpen and
        // the receiver registration, all of which use it.
        context = this.getApplicationContext();

		// if app started from open notification, then bring up pending deliveries
		Bundle extras = getIntent().getExtras();

			// On M and later, a missing overlay permission opens the system settings screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(!Settings.canDrawOverlays(context)) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					startActivity(intent);

				}

			}
				// An intent whose "Pending" extra equals "Pending" opens the pending tab with a
				// reload. Any other extras open nothing. No extras at all opens the Settings tab.
				if(extras != null){
					String str = extras.getString("Pending");
					if ("Pending".equals(str)) {
						// This reloading update fetches pending, active and driver data.
						// loadFragment then starts one more non-silent update, so two updates run
						// back to back, each with its own progress dialog.
						GetUpdates(false, false,true);
						loadFragment(Load.Pending);
					}
				}else{
					// performClick runs onClick for the Settings button, which loads
					// SettingsFragment, fetches past deliveries and runs an update.
					ButtonSettings.performClick();
				}

		// Reset so that the first onResume after this creation asks for permissions and does not
		// call Refresh.
		activityIsLoaded = false;

		DisplayUserisLoggedIn();
		trackBoolean = true;

		// Check to make sure the device will work with GCM
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			// Holds the registration id saved by an earlier successful CALL_SERVER_UpdateRegID. It
			// is cleared to empty on log out, so an empty value means a new registration is
			// needed.
			regid = driver.getGoogle_RegistrationId();

			// With no saved id, registration starts at once, and a 30-second timer tries once more
			// if the saved id is still empty when it finishes. For example, the timer retries when
			// the first attempt or its server upload failed.
			if (regid.isEmpty() || regid.equals("")) {
				// wait 30 secs before we try again to get the device registration ID
				new CountDownTimer(30000, 1000) {
					public void onTick(long millisUntilFinished) { }
					public void onFinish() {
						if (driver.getGoogle_RegistrationId().equals("")) {
							registerInBackground();
						}
					}
				}.start();

				this.isNoob = true;
				registerInBackground();
			}
		} else {
			Log.i("Jolt", "No valid Google Play Services APK found.");

			driver.ShowMessage("Error",
					"No valid Google Play Services APK found.\n\nPlease restart app.",
					true);
		}
		// A value other than "0" is a pending count waiting to be shown. OnNotificationOpen shows
		// it, opens the route overview and sets the value back to "0".
		if (!Constants.pending_orders_count.equals("0")) {
			OnNotificationOpen();
		}
		// Check if location permission granted
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// LocationUpdateService starts here only when fine location is already granted at
		// creation, and on Android P and later FOREGROUND_SERVICE as well. Otherwise a toast asks
		// for the permission and the service is not started. The permission request itself is made
		// in onResume.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {



			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

				permissionCheck = ContextCompat.checkSelfPermission(this,
						Manifest.permission.FOREGROUND_SERVICE);
				if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
					startService(new Intent(getApplication(), LocationUpdateService.class));

				}else{
					Toast.makeText(this,"Unable to Start Location Tracking, Please allow permission",Toast.LENGTH_LONG).show();
				}

			} else {
				startService(new Intent(getApplication(), LocationUpdateService.class));

			}
		}else{
			Toast.makeText(this,"Unable to Start Location Tracking, Please allow permission",Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		// Every new intent delivered to this running activity is treated as a new pending order,
		// whatever its extras. Each one triggers a reloading update, opens the pending tab and
		// shows a toast.
		GetUpdates(false, false, true);
		loadFragment(Load.Pending);
		driver.ToastShowMessage("New pending order detected");
	}

	private void DisplayUserisLoggedIn() {
		// Posts the sign-in toast to the main thread's queue 1.5 seconds after onCreate.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				driver.ToastShowMessage(driver.getEmail() + " is signed in.", true);
			}
		}, 1500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Gets a GCM registration id off the main thread and, on success, passes it to the server
	 * through sendRegistrationIdToBackend. The id is kept in the regid field, which
	 * CALL_SERVER_UpdateRegID reads later. The copy saved in driver changes only when the server
	 * accepts it.
	 */
	private void registerInBackground() {

		// Get the registration ID
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks until GCM answers or throws IOException, which is why it
					// runs in doInBackground. On IOException, regid keeps its old value and the
					// server is not updated.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Send the registration ID to the server
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();

					// The dialog is built on the main thread, as a dialog must be.
					final String error = ex.getMessage();
					runOnUiThread(new Runnable() {
						public void run() {
							driver.ShowMessage(
									"Error",
									"Please restart app. Msg: " + error,
									true);
						}
					});

				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute();
	}

	/**
	 * Runs silently, so no progress dialog is created. closeDialog in the callbacks then skips the
	 * dismiss because Silent is true.
	 */
	private void sendRegistrationIdToBackend() {
		// Add registration ID with driver on server
		new ServerOrHeavyCaller(MainAppContainer.this, "",
				Call.GCM_UpdateServerRegID, true, false, false, false).execute();
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable problem shows the
	 * system's fix dialog with request code 9000, and any other code shows a not-supported
	 * message. This runs on every creation and every resume, so the dialog can appear again each
	 * time.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				driver.ShowMessage("GooglePlay Error",
						"Device is not supported.", true);
			}
			return false;
		}
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Restart the GPS service
		stopService(new Intent(this, GPS.class));

		// Only the first resume after onCreate asks, for all four in one request: a request made
		// while another shows is cancelled, and closing the system prompt resumes this screen.
		// REQUEST_FINE_LOCATION decides the branch in onRequestPermissionsResult, where the first
		// result is the location one whenever location was still missing.
		if (!activityIsLoaded)
			loadPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
					Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_FINE_LOCATION);

		// On the first resume the flag is still false, because the answer to the request above
		// comes later. The direct permission check below then decides whether GPS starts.
		if(requestFineLocationPermission == true) {
			startService(new Intent(this, GPS.class));
		} else {
			Log.d("gps service", "Did not start. Trying again");

			int permissionCheck = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				Log.d("gps service", "2nd Attempt - Starting GPS Service");
				Intent gpsService = new Intent(this, GPS.class);
				startService(gpsService);
			}
		}

		// Registered on each resume and unregistered in onPause, so new-order broadcasts with
		// action jolt_main reach this screen only while it is in the foreground.
		context.registerReceiver(mMessageReceiver, new IntentFilter("jolt_main"));

		driver.Refresh(MainAppContainer.this);

		checkPlayServices();

		// Skipped on the first resume after creation, since activityIsLoaded is set true only
		// below. Later resumes run a reloading update when the driver is logged in.
		if (driver.isDriverLoggedIn() && activityIsLoaded)
			Refresh();

		activityIsLoaded = true;

		// Set Application Visibility
		Global.appIsVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.appIsVisible = false;
		// Must pair with the registration in onResume. Unregistering a receiver that is not
		// registered throws, so the two calls stay in these two callbacks.
		context.unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Treats Constants.pending_orders_count as text. A numeric value is shown in brackets ("3"
	 * becomes "(3)"), and the route overview opens with Global.newRouteOverview set. A non-numeric
	 * value is shown in a message instead. Either way the constant goes back to "0", so the next
	 * creation does not repeat it.
	 */
	private void OnNotificationOpen() {
		if (driver.isNumeric(Constants.pending_orders_count)) {
			txtNewPendingCount.setText("(" + Constants.pending_orders_count
					+ ")");
			// Show the pending count and open the route overview
			Global.newRouteOverview = true;
			Intent intentBaby = new Intent(context, RouteOverviewActivity.class);
			MainAppContainer.this.startActivity(intentBaby);
		} else {
			driver.ShowMessage("New Order, but not a number",
					Constants.pending_orders_count, false);
		}
		Constants.pending_orders_count = "0";
	}

	@Override
	public void Refresh() {
		GetUpdates(false, false, true);
	}

	/**
	 * Called through HollaBack. Only the exact text "active" goes to the active tab through
	 * GoToActiveDeliveries. Any other target runs a reloading update on the current tab.
	 */
	@Override
	public void Refresh(String target) {
		if (target.equals("active")) {
			GoToActiveDeliveries();
		} else {
			GetUpdates(false, false, true);
		}
	}

	public void RefreshfromRatings() {
		GoToActiveFromRatings();
	}

	/**
	 * Called through HollaBack. This path always ends on the active tab once the instructions step
	 * is done, either from the dialog's OK button or straight after the toast.
	 */
	@Override
	public void Refresh(String instructions, String retailerID) {
		promptDriverInstructions(true, instructions, retailerID);
	}

	private void promptDriverInstructions(final boolean ProceedtoDeliveries,
			String instructions, String retailerID) {

		// Stores the instructions under retailerID. isDialog() then chooses between the
		// instructions dialog and a plain toast.
		final LocalData localData = new LocalData(context);
		localData.Set(retailerID, instructions);

		if (localData.isDialog()) {

			final Dialog dialog = new Dialog(MainAppContainer.this);
			dialog.setContentView(R.layout.store_instructions);
			Button buttonOK = (Button) dialog.findViewById(R.id.OKButton);
			final TextView label = (TextView) dialog
					.findViewById(R.id.txtMessage);

			dialog.setTitle("Special Instructions");
			label.setText(instructions);

			buttonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Only OK moves on to active deliveries. The back key closes the dialog
					// without moving.
					if (ProceedtoDeliveries)
						GoToActiveDeliveries();
				}
			});

			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					// Returning true for every key consumes all key events while the dialog shows,
					// so keys other than back do nothing.
					return true;
				}
			});
			dialog.show();

		} else {
			driver.ToastShowMessage(context
					.getResources()
					.getString(R.string.Message_AcceptedOrder_Message));
			GoToActiveDeliveries();
		}

	}

	private void GetUpdates(boolean silent) {
		GetUpdates(silent, false);
	}

	private void GetUpdates(boolean silent, boolean showNotificationBanner) {
		GetUpdates(silent, showNotificationBanner, false);
	}

	/**
	 * All updates go through here. silent hides the progress dialog and the error messages.
	 * showNotificationBanner is passed on to RefreshUI to show the banner. reloadFragment makes
	 * RefreshUI reload the list on screen. playSound is always passed as false from here.
	 */
	private void GetUpdates(boolean silent, boolean showNotificationBanner, boolean reloadFragment) {
		new ServerOrHeavyCaller(MainAppContainer.this, "Getting Updates...",
				Call.Get_Updates, silent, false, showNotificationBanner, reloadFragment).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_logout:
			driver.AskYesNo(Prompt.Log_Off);
			break;
		case R.id.action_exit:
			// Sends the user to the home screen with a HOME intent instead of finishing, so this
			// activity stays in its task.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			break;
		case R.id.action_refresh:
			Refresh();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs a reloading update and then clicks the active tab, whose loadFragment starts another
	 * update. GoToActiveFromRatings below does only the click.
	 */
	private void GoToActiveDeliveries() {
		Refresh();
		ButtonActiveDeliveries.callOnClick();
	}

	private void GoToActiveFromRatings() {
		ButtonActiveDeliveries.callOnClick();
	}

	// New orders broadcast while the app is in the foreground
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handled the same way as OnNotificationOpen, except that the count comes from the
			// broadcast's pending_orders_count extra and Constants is left unchanged.
			String pending_orders_count = intent
					.getStringExtra("pending_orders_count");

			if (driver.isNumeric(pending_orders_count)) {
				txtNewPendingCount.setText("(" + pending_orders_count + ")");
				// Show the pending count and open the route overview
				Global.newRouteOverview = true;
				Intent intentBaby = new Intent(context,
						RouteOverviewActivity.class);
				MainAppContainer.this.startActivity(intentBaby);

			} else {
				driver.ShowMessage("New Order, but not a number",
						pending_orders_count, false);
			}

		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ButtonPendingDeliveries:
			driver.ToastShowMessage("Checking your pending deliveries", true);
			loadFragment(Load.Pending);
			break;
		case R.id.ButtonActiveDeliveries:
			driver.ToastShowMessage(
					"Preparing your list of active deliveries..", true);
			loadFragment(Load.Active);
			break;
		case R.id.ButtonSettings:
			loadFragment(Load.Settings);
			break;

		}

	}

	/**
	 * Swaps the fragment for the given tab into main_container and always starts a non-silent
	 * update first. Each tab switch therefore shows the "Getting Updates..." dialog.
	 */
	private void loadFragment(Load type) {

		GetUpdates(false); // Sync with Jolt Server

		// Stays a blank Fragment only for a Load value that matches none of the three branches
		// below.
		Fragment fragment = new Fragment();

		if (type == Load.Active) {

			fragment = new ActiveDeliveriesFragment();

		} else if (type == Load.Pending) {

			fragment = new PendingDeliveriesFragment();

            NotificationBanner.setVisibility(View.GONE);

            // On M and later, writing system settings needs the user's grant. So
            // NEXT_ALARM_FORMATTED is cleared only when canWrite is true and an alarm clock is
            // scheduled. Below M it is cleared without those checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_SETTINGS);
                if (Settings.System.canWrite(context)) {
                    AlarmManager alarm = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    if (alarm.getNextAlarmClock() != null) {
                        Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
                    }
                }
            }
            else{
                Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
            }

		} else if (type == Load.Settings) {

			// Settings also loads past deliveries with its own progress dialog. On success that
			// call stores Global.DeliveredOrders and calls RefreshUI.
			fragment = new SettingsFragment();
			
			// Load historic deliveries
			new ServerOrHeavyCaller(MainAppContainer.this, "Getting Updates...",
					Call.Load_Historic_Deliveries, false, false, false,false).execute();
		}

		highLightButton(type);

		// The tag is the fragment's simple class name. refreshFragmentUI and newPendingOrderBanner
		// identify the shown fragment by the same class names as string literals, so renaming a
		// fragment class stops them from matching it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.main_container, fragment, fragment.getClass()
				.getSimpleName());
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		// Every tab switch adds a back-stack entry, even for the tab already shown. onBackPressed
		// pops these entries while more than one remains.
		ft.addToBackStack(fragment.getClass().getSimpleName());
		ft.commit();
	}

	/**
	 * Permissions that are already granted are skipped. The rest are asked for in one system
	 * prompt, shown directly, or an explanation dialog first when the system says a rationale is
	 * due for one of them.
	 */
	private void loadPermissions(String[] perms,int requestCode) {
		// Collects the permissions not yet granted. For example, with fine location and camera
		// already granted, only CALL_PHONE and WRITE_EXTERNAL_STORAGE are requested.
		ArrayList<String> missing = new ArrayList<String>();
		boolean rationale = false;
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(this, perm)
					!= PackageManager.PERMISSION_GRANTED) {
				missing.add(perm);
				// One permission that needs a rationale is enough to route the whole request
				// through the explanation dialog. The dialog shows the same text whichever
				// permission triggered it.
				rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this,
						perm);
			}
		}
		// With nothing missing, no request is made. onRequestPermissionsResult is then not called
		// and requestFineLocationPermission stays false, so onResume's direct check decides
		// whether GPS starts.
		if (!missing.isEmpty()) {

			if (!rationale) {
				ActivityCompat.requestPermissions(this,
						missing.toArray(new String[0]),
						requestCode);
			} else {


				showExplanation("Need Location",
						"Jolt needs your location for routes",
						missing.toArray(new String[0]),
						requestCode);
			}
		}
	}

	private void showExplanation(String title,
								 String message,
								 final String[] permissions,
								 final int permissionRequestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the only way out is OK, which shows the system prompt.
		builder.setCancelable(false);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ActivityCompat.requestPermissions(MainAppContainer.this, permissions, permissionRequestCode);
					}
				});
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// The cases have no break, so a REQUEST_FINE_LOCATION result also runs the coarse,
		// call-phone and foreground-service branches, and each of them reads grantResults[0].
		// requestCoarseLocationPermission therefore gets the same answer as the fine-location
		// flag. An empty grantResults, as when the prompt is interrupted, leaves both flags false.
		switch (requestCode) {
			case REQUEST_FINE_LOCATION:
					requestFineLocationPermission = false;

					if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {

					  requestFineLocationPermission = true;
					  trackBoolean = true;
					} else {
					  Log.d("Log Fine Location", "Did not Grant Results");
					  //Do Nothing
					}
			case REQUEST_COARSE_LOCATION:
					requestCoarseLocationPermission = false;

					if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {
						requestCoarseLocationPermission = true;
					} else {
						Log.d("Log Coarse Location", "Did not Grant Results");
						//Do Nothing
					}

			case REQUEST_CALL_PHONE:
					if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {

					} else {
					  Log.d("Log Coarse Location", "Did not Grant Results");
					  //Do Nothing
					}
			case FOREGROUND_SERVICE:
				if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {

				} else {
					Log.d("Service Permission", "Did not Grant Results");
					//Do Nothing
				}
		}
	}

	// Fetch updates and reload the current fragment

	private void refreshFragment() {
		// Used after a back press. It runs a reloading update, so RefreshUI ends in
		// refreshFragmentUI for whichever fragment the pop left on screen.
		GetUpdates(false, false, true);
	}

	// Reload Pending and Active changes to the UI
	private void refreshFragmentUI() {

		// Used when the shown fragment's class name matches none of the cases. With no fragment at
		// all, nothing below runs and no button is highlighted again.
		Load fragmentType = Load.Settings;

		Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);

		if (fragment != null) {
			
			switch (fragment.getClass().getSimpleName()) {
			case "SettingsFragment":
				fragmentType = Load.Settings;
				break;
			case "ActiveDeliveriesFragment":
				fragmentType = Load.Active;
				break;
			case "PendingDeliveriesFragment":
				fragmentType = Load.Pending;
				NotificationBanner.setVisibility(View.GONE);
				break;
			}

			Handler handler = new Handler();

			if (fragmentType == Load.Pending) {
				// The fragment is looked up again when the delayed runnable runs 100 ms later.
				// refreshList is called only if the container still shows that kind of fragment,
				// since a tab switch can happen in between.
				handler.postDelayed(new Runnable() {
					public void run() {
						Fragment pendingFrag = getFragmentManager().findFragmentById(R.id.main_container);
						if (pendingFrag instanceof PendingDeliveriesFragment)
							((PendingDeliveriesFragment) pendingFrag).refreshList();
					}
				}, 100);
			}

			if (fragmentType == Load.Active) {
				handler.postDelayed(new Runnable() {
					public void run() {
						Fragment activeFrag = getFragmentManager().findFragmentById(R.id.main_container);
						// Refresh list
						if (activeFrag instanceof ActiveDeliveriesFragment)
							((ActiveDeliveriesFragment) activeFrag).refreshList();
					}
				}, 100);
			}

			// Highlights the button for the fragment actually shown, which after a back press may
			// differ from the last button tapped.
			highLightButton(fragmentType);
		}
	}

	// Handles a tap on the new pending order banner
	private void newPendingOrderBanner() {

		boolean isPendingDeliveries = false;
		Fragment fragment = getFragmentManager().findFragmentById(R.id.main_container);

		// User is on Accept/Reject screen
		if (fragment != null) {
			if (fragment.getClass().getSimpleName()
						.equals("PendingDeliveriesFragment")) {
				isPendingDeliveries = true;
			}
		}
		
		// When the pending list is already shown, it is refreshed in place after 100 ms and
		// Pending is highlighted. On any other screen, the Pending button is clicked, which loads
		// the pending list and starts an update.
		if(isPendingDeliveries) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					Fragment pendingFrag = getFragmentManager().findFragmentById(R.id.main_container);
					// Refresh list
					if (pendingFrag instanceof PendingDeliveriesFragment)
						((PendingDeliveriesFragment) pendingFrag).refreshList();
				}
			}, 100);

			highLightButton(Load.Pending);

		} else {
			ButtonPendingDeliveries.callOnClick();
		}

		NotificationBanner.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		// With more than one entry, back pops one tab and, 100 ms later, runs a reloading update
		// that re-highlights the button of the tab now shown. With one entry or none, the buttons
		// are un-highlighted and the press goes to the default handling.
		if (fm.getBackStackEntryCount() > 1){
			fm.popBackStack();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					refreshFragment();
				}
			}, 100);
			
		} else {
			resetButtonStates();
			super.onBackPressed();
			}
	}

	@Override
	public void highLightButton(Load type) {
		
		// Every button is reset first, so exactly one stays highlighted for Pending, Active or
		// Settings, and none for any other value.
		resetButtonStates();

		if (type == Load.Pending) {
			ButtonPendingDeliveries
					.setImageResource(R.drawable.bottom_bar_pending_focus);
			lblPending.setTextColor(getResources().getColor(R.color.joltBlue));
		} else if (type == Load.Active) {
			ButtonActiveDeliveries
					.setImageResource(R.drawable.bottom_bar_delivery_focus);
			lblActive.setTextColor(getResources().getColor(R.color.joltBlue));
		} else if (type == Load.Settings) {
			ButtonSettings
					.setImageResource(R.drawable.bottom_bar_setup_focus);
			lblSettings.setTextColor(getResources().getColor(R.color.joltBlue));
		}

	}

	@Override
	public void updateEmail(boolean updateEmail, String email) {

		// The email is stored in emailAddress before the task starts, because
		// CALL_SERVER_UpdateDriverEmailAddress reads it from there. The driver's saved email
		// changes only after the server reports success. With updateEmail false, nothing happens.
		if (updateEmail) {
			this.emailAddress = email;
			// Update driver's email
			new ServerOrHeavyCaller(MainAppContainer.this,
					"Updating email", Call.Change_Email, false, false,
					false, false).execute();
		}

	}

	@Override
	public void logOut(boolean confirmed) {
		// LogOff runs only for a confirmed request. A false value is ignored.
		if (confirmed)
			LogOff();
	}

	private void LogOff() {
		// Tells the server the driver is unavailable. On success, the local session is cleared and
		// the login screen opens.
		new ServerOrHeavyCaller(MainAppContainer.this,
				"Logging out", Call.Show_Login_Activity, false, false, false,
				false).execute();
	}

	private void resetButtonStates() {

		ButtonPendingDeliveries
		.setImageResource(R.drawable.bottom_bar_pending);
		lblPending.setTextColor(getResources().getColor(R.color.black));

		ButtonActiveDeliveries
				.setImageResource(R.drawable.bottom_bar_delivery);
		lblActive.setTextColor(getResources().getColor(R.color.black));

		ButtonSettings.setImageResource(R.drawable.bottom_bar_setup);
		lblSettings.setTextColor(getResources().getColor(R.color.black));
	
	}

	/**
	 * AsyncTask that shows an optional progress dialog and starts the server calls chosen by Call.
	 * Each CALL_SERVER_ method uses Retrofit's callback form, which returns at once, so
	 * doInBackground ends right away. Results and failures arrive later in the callbacks, which
	 * store data in Global, show errors and close the dialog. onPostExecute therefore has nothing
	 * to do.
	 */
	public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;
		private Context context;
		private String DialogText;
		private Call call;
		private boolean Silent;
		private boolean playSound;
		private boolean ShowNotificationBanner;
		private boolean ReloadFragment;

		public ServerOrHeavyCaller(Context context, String DialogText,
				Call call, boolean Silent, boolean playSound, boolean ShowNotificationBanner, boolean ReloadFragment) {
			this.context = context;
			this.DialogText = DialogText;
			this.call = call;
			this.Silent = Silent;
			this.playSound = playSound;
			this.ShowNotificationBanner = ShowNotificationBanner;
			this.ReloadFragment = ReloadFragment;
		}

		// before "execute" is called.
		@Override
		protected void onPreExecute() {

			// The dialog exists only when Silent is false. closeDialog checks the same flag, so a
			// silent task never touches the null field.
			if (!Silent) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(DialogText);
				progressDialog.show();
			}
		}

		// Call to server is made here.
		@Override
		protected String doInBackground(String... aurl) {

			// For Get_Updates, three requests run at once and their answers can come back in any
			// order. Only the active-deliveries answer closes the dialog and schedules RefreshUI.
			// The badge therefore shows whatever pending data Global holds when RefreshUI runs 100
			// ms later.
			if (call == Call.Get_Updates) {

				CALL_SERVER_GetPendingDeliveries(false);
				CALL_SERVER_GetActiveDeliveries(true);
				CALL_SERVER_GetDriver(false);

            } else if (call == Call.Load_Historic_Deliveries) {

				CALL_SERVER_GetHistoricDeliveries(true);

                Log.d("Load Historic","Load Historic Deliveries called");

			} else if (call == Call.Change_Email) {
				CALL_SERVER_UpdateDriverEmailAddress();
			} else if (call == Call.Show_Login_Activity) {
				CALL_SERVER_UpdateDriverAvailabilityLOGOUT();
			} else if (call == Call.GCM_UpdateServerRegID) {
				CALL_SERVER_UpdateRegID();
			} else if (call == Call.Show_Active_Deliveries) {
				closeDialog();
			}

			// Dummy text for postexecute
			return "finish";
		}

		// displays when "doInBackground" is finished
		@Override
		protected void onPostExecute(String result) {

		}

		// Close dialog when call finished
		private void closeDialog() {

			if (!Silent)
				progressDialog.dismiss();
		}

        private void CALL_SERVER_UpdateDriverAvailabilityLOGOUT() {
            new RestAdapter.Builder()
                    .setEndpoint(
                            Constants.URL)
                    .build()
                    .create(WebAPI.class)
                    .DriverStatus(
                            driver.getDriverId(), "false",
                            new Callback<JSONObject>() {
                                @Override
                                public void success(JSONObject jsonObject, Response response) {

                                    // On success, the driver id, registration id and availability
                                    // are cleared and saved before the login screen opens, and
                                    // finish then removes this screen. On failure, the driver
                                    // stays signed in and only the error is shown.
                                    driver.setDriverId(0);
                                    driver.setGoogle_RegistrationId("");
                                    driver.setAvailable(false);
                                    driver.Save();

                                    Intent intent = new Intent(
                                            MainAppContainer.this,
                                            LoginActivity.class);
                                    startActivity(intent);

                                    finish();
                                    closeDialog();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    driver.ShowMessage( "Error", error.getMessage(), true);
                                    closeDialog();
                                }
                            });
        }

		private void CALL_SERVER_GetHistoricDeliveries(final boolean CloseDialog) {
			
			// Dates in the answer are parsed from year-month-day, a literal T, hour:minute:second,
			// a dot, milliseconds and a literal Z. Every CALL_SERVER_ method except the logout
			// call builds this same Gson.
			Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
            new RestAdapter.Builder()
						.setEndpoint(
								Constants.URL)
								.setConverter(new GsonConverter(gson))
						.build()
						.create(WebAPI.class)
						.get_past_orders_for_driver_mobile(
								driver.getDriverId(),
								new Callback<Orders>() {
									@Override
		public void success(Orders o, Response response) {

											// The new past-orders answer replaces the old one as a
											// whole. RefreshUI runs 100 ms later through a
											// Handler, with this task's sound, banner and reload
											// flags.
											Global.DeliveredOrders = null;
											Global.DeliveredOrders = o;

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					RefreshUI(playSound, ShowNotificationBanner, ReloadFragment);
				}
			}, 100);

			if (CloseDialog)
				closeDialog();

											// Warns at most once per answer. The loop stops at the
											// first order whose driver the server marks
											// unavailable while the local record says available.
											for(Datum datum: o.getData())
											{
												if(datum.getDriver().getAvailable() == false && driver.getAvailable() == true)
												{
													driver.ToastShowMessage("You are currently unavailable to Jolt.");
														break;

												}
											}
										}

									@Override
		public void failure(RetrofitError error) {
											ErrorCount++;

			if (!Silent) {
												if (ErrorCount > ErrorCountLimit){
													ErrorCount = 0;
												}else{
													driver.ShowMessage("Error: Historic Deliveries",getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
												}
			}

			if (CloseDialog)
				closeDialog();
		}
		});
		}

		private void CALL_SERVER_GetActiveDeliveries(final boolean CloseDialog) {
			Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
			new RestAdapter.Builder()
					.setEndpoint(Constants.URL)
							.setConverter(new GsonConverter(gson))
					.build()
					.create(WebAPI.class)
					.get_active_routed_orders_for_driver_mobile(
							driver.getDriverId(),
							new Callback<ActiveOrders>() {

                                @Override
                                public void success(ActiveOrders a,
                                                    Response response) {
                                    Log.d("success","get_active_routed_orders_for_driver_mobile");

                                    // The old object's data is cleared before the new answer
                                    // replaces it, and on failure as well. After any finished
                                    // request, the previous active-orders object no longer holds
                                    // its data.
                                    if(Global.ActiveOrders != null)
									{
										Global.ActiveOrders.setData(null);
									}

									Global.ActiveOrders = a;

									Handler h = new Handler();
									h.postDelayed(new Runnable() {
										public void run() {
											RefreshUI(playSound, ShowNotificationBanner, ReloadFragment);
										}
									}, 100);

									if (CloseDialog)
										closeDialog();

									// Active orders carry a single Datum rather than a list. If it
									// is present, and the server marks its driver unavailable
									// while the local record says available, a toast warns the
									// driver.
									Datum datum = a.getData();
									if(datum != null)
									{
										if(datum.getDriver().getAvailable() == false && driver.getAvailable() == true)
										{
										driver.ToastShowMessage("You are currently unavailable to Jolt.");
									}
									}
								}

								@Override
								public void failure(RetrofitError error) {
									ErrorCount++;
									Log.d("failure","get_active_routed_orders_for_driver_mobile");
									Log.d("failure",error.getMessage());

									// A failure still clears the stored active data and schedules
									// RefreshUI, so the screen stops showing the earlier active
									// deliveries.
									if(Global.ActiveOrders != null)
									{
										Global.ActiveOrders.setData(null);
									}

									Handler h = new Handler();
									h.postDelayed(new Runnable() {
										public void run() {
											RefreshUI(playSound, ShowNotificationBanner, ReloadFragment);
										}
									}, 100);

									if (!Silent) {
										if (ErrorCount > ErrorCountLimit){
													ErrorCount = 0;
										}else{
											driver.ShowMessage("Error: Active Deliveries",getResources().getString(R.string.Message_Error_Server_Title) +" "+ error.getMessage(),true);
										}
									}
									if (CloseDialog)
										closeDialog();
								}

							});

		}

		private void CALL_SERVER_GetDriver(final boolean CloseDialog) {
			Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

	                new RestAdapter.Builder()//Get exp dates
       	              .setEndpoint(Constants.URL)
			.setConverter(new GsonConverter(gson))
			.build()
       	              .create(WebAPI.class)
       	              .get_driver_info(
				      driver.getDriverId(),
				      new Callback<TheJson>() {
		              @Override
			      public void success(TheJson theJson, Response response) {

				        // All warning and cutoff flags are reset first, so each answer sets them
				        // from scratch and a renewed document clears its earlier flag.
				        Global.insuranceExpirationWarning = false;
					Global.licenseExpirationWarning = false;
					Global.registrationExpirationWarning = false;
					Global.insuranceExpirationCutoff = false;
					Global.licenseExpirationCutoff = false;
					Global.registrationExpirationCutoff = false;
					Global.showUpdateInfoButton = false;

					String insuranceExp;
					int insuranceExpNull;
					String licenseExp;
					int licenseExpNull;
					String registrationExp;
					int registrationExpNull;

					insuranceExp = theJson.getInsuranceExpiration();
					licenseExp = theJson.getLicenseExpiration();
					registrationExp = theJson.getRegistrationExpiration();

					Global.insuranceexpiration = insuranceExp;
					Global.licenseexpiration = licenseExp;
					Global.registrationexpiration = registrationExp;

					// A null or empty value, or one shorter than 5 characters, counts as missing.
					// A 1 in the matching ...Null variable marks it.
					if (insuranceExp == null || insuranceExp.isEmpty() || insuranceExp.length() < 5)
						insuranceExpNull = 1;
					else
						insuranceExpNull = 0;

					if (registrationExp == null || registrationExp.isEmpty() ||  registrationExp.length() < 5)
						registrationExpNull = 1;
					else
						registrationExpNull = 0;


					if (licenseExp == null || licenseExp.isEmpty() || licenseExp.length() < 5)
						licenseExpNull = 1;
					else
						licenseExpNull = 0;

					// Taken before a cutoff marks the driver unavailable below, so the server is
					// still told.
					boolean wasAvailable = driver.getAvailable();

					// The three differences are computed only when all three dates are present. If
					// any one is missing, no date goes through these checks, and each missing one
					// gets a cutoff.
					if ( (insuranceExpNull == 0) && (registrationExpNull == 0) && (licenseExpNull == 0) ) {
						int ins = driver.DisplayExpirationTimeDifference(insuranceExp);
						int lic = driver.DisplayExpirationTimeDifference(licenseExp);
						int reg = driver.DisplayExpirationTimeDifference(registrationExp);

						// A value v gives a warning when -1440 < v <= 43200. For insurance, v =
						// 2000 sets both the warning and the cutoff (2000 >= 1440), v = 500 sets
						// only the warning, v = 50000 sets only the cutoff, and v = -2000 sets
						// neither.
						if (ins <= 43200 && ins > -1440) {
							Global.insuranceExpirationWarning = true;
							Global.showUpdateInfoButton = true;
						}

						if (lic <= 43200 && lic > -1440) {
							Global.licenseExpirationWarning = true;
							Global.showUpdateInfoButton = true;
						}

						if (reg <= 43200 && reg > -1440) {
							Global.registrationExpirationWarning = true;
							Global.showUpdateInfoButton = true;
						}

						// Insurance and license reach a cutoff at 1440 or more, but registration
						// only at 43200 or more, so registration at 2000 gives a warning without a
						// cutoff. License and registration cutoffs also mark the driver
						// unavailable locally at once. An insurance cutoff leaves that to the
						// server update below.
						if (ins >= 1440) {
							Global.insuranceExpirationCutoff = true;
							Global.showUpdateInfoButton = true;
						}

						if (lic >= 1440) {
							Global.licenseExpirationCutoff = true;
							Global.showUpdateInfoButton = true;
							driver.setAvailable(false);
							driver.Save();
						}

						if (reg >= 43200) {
							Global.registrationExpirationCutoff = true;
							Global.showUpdateInfoButton = true;
							driver.setAvailable(false);
							driver.Save();
						}
					} else {
						// Any missing date sets the update-info button and a cutoff for that
						// document. That cutoff in turn triggers the unavailable update below if
						// the driver was available.
						Global.showUpdateInfoButton = true;

						if (insuranceExpNull != 0)
							Global.insuranceExpirationCutoff = true;

						if (registrationExpNull != 0)
							Global.registrationExpirationCutoff = true;

						if (licenseExpNull != 0)
							Global.licenseExpirationCutoff = true;
					}

					// While any cutoff is set and the driver was marked available, the server is
					// told the status is "false". The local flag is cleared when the server
					// answers with success, if a cutoff above has not cleared it already.
					if ((Global.insuranceExpirationCutoff || Global.licenseExpirationCutoff || Global.registrationExpirationCutoff) && wasAvailable) {
									Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
									new RestAdapter.Builder()
											.setEndpoint(
													Constants.URL)
											.setConverter(new GsonConverter(gson))
											.build()
											.create(WebAPI.class)
											.DriverStatus(
													driver.getDriverId(), "false",
					                                                                new Callback<JSONObject>() {
					                                                                        @Override
					                                                                        public void success(JSONObject jsonObject, Response response) {
					                                                                                driver.setAvailable(false);
					                                                                                driver.Save();
					                                                                        }

					                                                                        @Override
					                                                                        public void failure(RetrofitError error) {
					                                                                        }
					                                                                });
								}

								Handler h = new Handler();
								h.postDelayed(new Runnable() {
									public void run() {
									}
								}, 100);
							}

					@Override
					public void failure(RetrofitError error) {
						ErrorCount++;

						if (!Silent) {
							if (ErrorCount > ErrorCountLimit){
								ErrorCount = 0;
							}else{
								driver.ShowMessage("Error: Get Driver",getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
							}
						}

						if (CloseDialog)
							closeDialog();
					}
				});
		}

		private void CALL_SERVER_UpdateRegID() {
			Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

			// Send device registration ID
			new RestAdapter.Builder()
					.setEndpoint(
							Constants.URL)
					.setConverter(new GsonConverter(gson))
					.build()
					.create(WebAPI.class)
					.pull_device_token_for_driver_iphone(driver.getDriverId(), regid, "yes",
							new Callback<TheJson>() {
								@Override
								public void success(TheJson j,
										Response response) {

									// The id sent is the regid field filled by
									// registerInBackground. It is saved locally only after the
									// server accepts it, so onCreate's empty check retries after a
									// failed upload.
									driver.setGoogle_RegistrationId(regid);
									driver.Save();
									closeDialog();

								}

								@Override
								public void failure(RetrofitError error) {
									ErrorCount++;

									if (!Silent) {
										if (ErrorCount > ErrorCountLimit){
											ErrorCount = 0;
										}else{
											driver.ShowMessage(getResources().getString(R.string.Message_Error_Server_Title), getResources().getString(R.string.Message_Error_Server_Title)+" "+error.getMessage(), true);
										}
									}
									closeDialog();
								}
							});
		}

		private void CALL_SERVER_UpdateDriverEmailAddress() {
			Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

			// Update driver email
			new RestAdapter.Builder()
					.setEndpoint(
							Constants.URL)
					.setConverter(new GsonConverter(gson))
					.build()
					.create(WebAPI.class)
					.UpdateEmailAddress(driver.getDriverId(), emailAddress,
							new Callback<TheJson>() {
								@Override
								public void success(TheJson j,
										Response response) {

									// The locally saved email changes only after the server
									// accepts the new one.
									driver.setEmail(emailAddress);
									driver.Save();

									if (!Silent)
										driver.ShowMessage(
												getResources()
														.getString(
																R.string.Message_EmailUpdated_Title),
												getResources()
														.getString(
																R.string.Message_EmailUpdated_Message),
												false);
									closeDialog();

								}

								@Override
								public void failure(RetrofitError error) {
									ErrorCount++;

									if (!Silent) {
										if (ErrorCount > ErrorCountLimit){
											ErrorCount = 0;
										}else{
											driver.ShowMessage(
													getResources()
															.getString(
																	R.string.Message_Error_Server_Title),
													getResources()
															.getString(
																	R.string.Message_Error_Server_Title)
															+ error.getMessage(),
													true);
										}
									}
									closeDialog();

								}
							});
		}

		private void CALL_SERVER_GetPendingDeliveries(final boolean CloseDialog) {
			Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

			// Get pending orders
			new RestAdapter.Builder()
					.setEndpoint(
							Constants.URL)
					.setConverter(new GsonConverter(gson))
					.build()
					.create(WebAPI.class)
					.get_pending_routed_orders_for_driver_mobile(
							driver.getDriverId(),
							new Callback<Orders>() {
								@Override
								public void success(Orders o,
										Response response) {

									// Replaces the pending-orders answer. No RefreshUI is
									// scheduled here, so the pending badge changes on the next
									// RefreshUI, normally the one scheduled by the
									// active-deliveries callback of the same update.
									Global.PendingOrders = null;
									Global.PendingOrders = o;

									if (CloseDialog)
										closeDialog();

								}

								@Override
								public void failure(RetrofitError error) {
									ErrorCount++;

									if (!Silent) {
										if (ErrorCount > ErrorCountLimit){
											ErrorCount = 0;
										}else{
											driver.ShowMessage("Error: Pending Deliveries",getResources().getString(R.string.Message_Error_Server_Title) + " "+ error.getMessage(),true);
										}
									}

									if (CloseDialog)
										closeDialog();
								}
							});
		}
	}

	/**
	 * Selects the work that ServerOrHeavyCaller.doInBackground starts. A value without a branch
	 * there starts no server call.
	 */
	private enum Call {
		Change_Email, Get_Updates, GCM_UpdateServerRegID, Read_Available_Status, Show_Active_Deliveries, Show_Pending_Deliveries, Show_Settings_Activity, Show_Login_Activity,Load_Historic_Deliveries
	}

	/**
	 * Redraws the bottom-bar badges from Global after server answers. It can also play a sound and
	 * show the new-order banner, then reloads the list on screen when ReloadFragment is set.
	 */
	public void RefreshUI(boolean playSound, boolean ShowNotificationBanner, boolean ReloadFragment) {

		TextView PendingCount = (TextView) findViewById(R.id.PendingCount);
		TextView ActiveCount = (TextView) findViewById(R.id.ActiveCount);
		
		int TotalPendingOrders = 0;

		if (Global.PendingOrders != null) {
			
			// The pending badge shows the number of pending orders and hides at zero. With no
			// pending answer yet, the badge is left as it was and the count used below is 0.
			TotalPendingOrders = Global.PendingOrders.getData().size();
			
			if (TotalPendingOrders > 0) {
				PendingCount.setVisibility(View.VISIBLE);
				PendingCount.setText(String.valueOf(TotalPendingOrders));
				
			} else {
				PendingCount.setVisibility(View.GONE);
			}
			
		}

		// The active badge is hidden whenever an active-orders answer is stored; it is never given
		// a number here.
		if (Global.ActiveOrders != null)
			ActiveCount.setVisibility(View.GONE);

        // Display notification alerts
		int newBadgeCount = 0;
		newBadgeCount += TotalPendingOrders;
		
		// The sound plays only when playSound is set and the pending count rose since the last
		// call: 2 then 3 plays it, while 3 then 3 or 3 then 1 does not. Showing the banner plays
		// the sound whatever the count.
		if (CurrentBadgeCount < newBadgeCount && playSound) {
			SoundNotification();
		}

		if (ShowNotificationBanner) {
			NotificationBanner.setVisibility(View.VISIBLE);
			SoundNotification();
		}
		
		// Saved even when no sound played, so the next call compares against this count.
		CurrentBadgeCount = newBadgeCount;

		if (ReloadFragment)
			refreshFragmentUI();

	}

	private void SoundNotification() {

		// Plays the default notification sound. Any exception, for example when no ringtone is
		// available, is ignored, so a refresh never fails because of the sound.
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
					notification);
			r.play();

		} catch (Exception e) {
		}

	}

	@Override
	public void sendPassword(boolean sendpassword){

	}

	@Override
	public void refreshListAdapter(String state,int position, String storeInstructions,String retailerID){

	}


}
