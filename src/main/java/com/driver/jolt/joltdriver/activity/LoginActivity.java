/*
 * Shows the driver sign-in screen and, once the fine location permission is granted, goes straight
 * to the main container when a driver is already logged in. The login and forgot-password buttons
 * first check the email and password fields on the device. They then start a ServerOrHeavyCaller
 * task, which shows a progress dialog and builds a Retrofit client against Constants.URL. On a
 * successful login, the server's driver id, availability and keys are stored through DriverUtil
 * and SessionManager, then the main container opens and this screen finishes. The forgot-password
 * button asks a yes/no prompt through DriverUtil, and sendPassword starts the reset request only
 * when passed true.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.common.MainAppContainer;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.enums.Prompt;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.driver.jolt.joltdriver.util.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class LoginActivity extends Activity  implements HollaBack {
    /**
     * Created in onCreate and used by every later step for validation, messages, the yes/no prompt
     * and saving the driver's id, email and availability, so nothing here may run before onCreate
     * sets it.
     */
    private DriverUtil driver;
    private Button ButtonForgotPassword;

    /**
     * These HollaBack callbacks have no work to do on the sign-in screen, so each is left empty;
     * sendPassword further down is the only one with a body.
     */
    @Override
    public void updateEmail(boolean isSuccess, String message) {

    }

    @Override
    public void highLightButton(Load load) {

    }

    @Override
    public void logOut(boolean confirmed) {

    }

    @Override
    public void refreshListAdapter(String state, int position, String storeInstructions, String retailerID) {

    }

    @Override
    public void Refresh() {

    }

    @Override
    public void Refresh(String target) {

    }

    @Override
    public void Refresh(String instructions, String retailerID) {

    }

    // Checks whether the fine location permission has been granted.
    public boolean locationIsEnabledOrNot(){
        return ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult; if the two differ, the result falls through the switch and
     * auto-login never runs.
     */
    public static final int RequestPermissionCode  = 71 ;
    public void requestLocationPermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                RequestPermissionCode);
    }

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    private View mForgotPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Context context=this;
        // Instance the util class
        driver = new DriverUtil(context,this);

        // Auto-login is only tried once location access is granted; otherwise the permission
        // dialog is shown and onRequestPermissionsResult retries doAutoLogIn after a grant. Even
        // when doAutoLogIn finishes this activity, the rest of onCreate still runs.
        if(locationIsEnabledOrNot()) {
            doAutoLogIn();
        }else {
            requestLocationPermission();
        }

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);
        // Prefills the email kept by DriverUtil; a successful login writes the typed email back
        // through setEmail.
        mEmailView.setText(driver.getEmail());

        mPasswordView = (EditText) findViewById(R.id.password);

        // Hide forgot password when keyboard is opened.
        final View activityRootView = findViewById(R.id.LoginActivity);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Height gap between the window's root view and this layout; a gap over
                        // 100 pixels is taken as the keyboard being open. Example: 1920 minus 1100
                        // gives 820, so the link is hidden, while a gap of 0 shows it again.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            mForgotPasswordView.setVisibility(View.GONE);
                        } else {
                            // The link only reappears while the login form is visible, so it stays
                            // hidden whenever the form is hidden. mLoginFormView and
                            // mForgotPasswordView are assigned near the end of onCreate, before
                            // any layout pass calls this listener.
                            if (mLoginFormView.getVisibility() == View.VISIBLE) {
                                mForgotPasswordView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        ButtonForgotPassword = (Button) findViewById(R.id.ButtonForgotPassword);

        ButtonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs before the prompt, so an empty or malformed email gets a field
                // error plus a message dialog and no reset is offered.
                boolean emailIsBad = isForgotPasswordBad();

                if (emailIsBad) {
                    driver.ShowMessage(getResources().getString(R.string.error_forgot_password_missing_title),getResources().getString(R.string.error_forgot_password_missing_title_message), false);
                }else{
                    forgotPassword();
                }

            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mForgotPasswordView = findViewById(R.id.forgot_password);

        mProgressView = findViewById(R.id.login_progress);
    }

    @Override
    public void sendPassword(boolean selectedYes) {

        // Only a yes answer starts the reset request; with false nothing happens. The task reads
        // the email field's text when it builds the request, not when it is created here.
        if(selectedYes) {
            ServerOrHeavyCaller bgTask = new ServerOrHeavyCaller(LoginActivity.this, "Sending password..", Call.Do_ForgotPassword);
            bgTask.execute();
        }

    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel records any failure. focusView ends on the last failing field checked, and
        // because the email is checked after the password, the email field takes focus when both
        // are wrong.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && driver.isPasswordValid(password)) {
            // do nothing for now
        } else {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!email.contains("@")) {

            mEmailView.setError(getString(R.string.error_invalid_email_not_even_close));
            focusView = mEmailView;
            cancel = true;

        } else if (!driver.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            ServerOrHeavyCaller bgTask = new ServerOrHeavyCaller(LoginActivity.this, "Logging in..", Call.Login);
            bgTask.execute();
        }
    }

    /**
     * Runs the same three email checks as attemptLogin and returns true at the first failure,
     * after setting that field's error; false means the email passed. The password field is not
     * touched.
     */
    public boolean isForgotPasswordBad() {

        // Reset specific field errors.
        mEmailView.setError(null);

        // Store values at the time.
        String email = mEmailView.getText().toString();

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            return true;
        } else if (!email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email_not_even_close));
            return true;
        } else if (!driver.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            return true;
        }

        return false;
    }

    private void forgotPassword() {
        driver.AskYesNo(Prompt.Forgot_Password);
    }

    // Respond to user permissions approve/deny selection
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {

        // Only the location request code is handled, and an empty result array is ignored without
        // asking again.
        switch (requestCode) {
            case RequestPermissionCode:

                if (grantResult.length > 0) {
                    if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {

                        doAutoLogIn();

                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // re-request permissions when they are not granted, unless the user chose
                        // not to be asked again (the system would deny again at once)
                        requestLocationPermission();
                    }
                }
                break;
        }
    }

    private void doAutoLogIn() {
        // Without a stored login nothing happens and the sign-in form stays up. With one, the main
        // container starts and this activity finishes, so Back does not return to the sign-in
        // screen.
        if (driver.isDriverLoggedIn()) {
            Intent intent = new Intent(LoginActivity.this,
                    MainAppContainer.class);

            startActivity(intent);

            finishActivity(0);
            this.finish();
        }
    }

    /**
     * Runs one server call chosen by its Call value, with a progress dialog shown from
     * onPreExecute. The Retrofit calls take a Callback and run asynchronously, so doInBackground
     * returns once the request is queued; the callbacks, not onPostExecute, dismiss the dialog.
     */
    public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private Context context;
        private Call call;
        private String DialogText;

        public ServerOrHeavyCaller(Context c, String dialogText, Call call) {
            this.context = c;
            this.DialogText = dialogText;
            this.call = call;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            // Show_Login_Activity only closes the dialog; no server call is made for it.
            if (call == Call.Login) {
                CALL_SERVER_authenticate();
            } else if(call == Call.Show_Login_Activity){
                progressDialog.dismiss();
            } else if(call == Call.Do_ForgotPassword){
                CALL_SERVER_reset_password();
            }

            return "finish";
        }

        private void CALL_SERVER_reset_password() {
            // perform forgot password
            final String DateFormat = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'";

            final Gson gson = new GsonBuilder().setDateFormat(DateFormat).create();
            // A new RestAdapter and WebAPI proxy are built for each call, both pointing at
            // Constants.URL.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI mywebapi = restAdapter.create(WebAPI.class);

            mywebapi.reset_password(mEmailView.getText().toString(), new Callback<TheJson>() {
                @Override
                public void success(TheJson theJson, Response response) {
                    progressDialog.dismiss();

                    // A FAILED status shows the server's messages. Any other status counts as
                    // success, and the confirmation text has its ### placeholder replaced by the
                    // typed email.
                    if (theJson.getStatus().equals("FAILED")) {
                        driver.ShowMessage(getResources().getString(R.string.error_forgot_password_server_title), "Response from server: " + theJson.getMessages(), false);
                    } else {
                        driver.ShowMessage(getResources().getString(R.string.forgot_password_server_title), getResources().getString(R.string.Prompt_forgot_password_server_message).replace("###", mEmailView.getText()), false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network or conversion errors show Retrofit's error message, and the dialog
                    // is closed after the message is shown.
                    driver.ShowMessage(getResources().getString(R.string.error_forgot_password_missing_title), "Error occurred when resetting password. Server response: " + error.getMessage(), true);
                    progressDialog.dismiss();
                }
            });
        }

        private void CALL_SERVER_authenticate() {
            // authenticate
            final String DateFormat = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'";

            final Gson gson = new GsonBuilder().setDateFormat(DateFormat).create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI mywebapi = restAdapter.create(WebAPI.class);

            mywebapi.authenticate(mEmailView.getText().toString(), mPasswordView.getText().toString(), new Callback<TheJson>() {
                @Override
                public void success(TheJson theJson, Response response) {

                    // A FAILED status shows the server messages and stores nothing.
                    if (theJson.getStatus().equals("FAILED")) {

                        driver.ShowMessage(getResources().getString(R.string.error_bad_login_title), "Response from server: " + theJson.getMessages(), true);

                    } else {

                        // A missing or zero driver id counts as a failed login, so no session or
                        // driver data is saved and the sign-in screen stays open.
                        if (theJson.getData().getId() == null || theJson.getData().getId() == 0) {

                            driver.ShowMessage(getResources().getString(R.string.error_bad_login_title), "Could not get DriverID.", true);
                        } else {
                            // The keys are stored even when missing or empty; the toasts below
                            // only warn, and login goes on either way.
                            SessionManager session = new SessionManager(LoginActivity.this);
                            session.setAwsKey(theJson.getAWS_KEY());
                            session.setAwsSecretKey(theJson.getAWS_SECRET_KEY());
                            if(theJson.getAWS_KEY() == null || theJson.getAWS_KEY().equals("")){
                                Toast.makeText(LoginActivity.this, "AWS Key not found", Toast.LENGTH_LONG).show();
                            }
                            if(theJson.getAWS_SECRET_KEY() == null || theJson.getAWS_SECRET_KEY().equals("")){
                                Toast.makeText(LoginActivity.this, "AWS Secret Key not found", Toast.LENGTH_LONG).show();
                            }
                            // set the driver id
                            driver.setDriverId(theJson.getData().getId());

                            // store email
                            driver.setEmail(mEmailView.getText().toString());

                            // set availability
                            driver.setAvailable(theJson.getData().getAvailable());
                            // Save comes after all three setters, so it includes the id, email and
                            // availability set above.
                            driver.Save();
                            mProgressView.setVisibility(View.VISIBLE);

                            // run() is called directly, on the same thread as this callback, so
                            // the main container starts and this activity finishes before the
                            // dialog is dismissed below.
                            Runnable task = new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(LoginActivity.this, MainAppContainer.class);
                                    startActivity(intent);
                                    finish();
                                }
                            };
                            task.run();
                        }
                    }

                    // Reached on every success path, including the FAILED and missing-id cases.
                    progressDialog.dismiss();

                }

                @Override
                public void failure(RetrofitError error) {
                    // Any transport or parsing failure gets the generic bad-login text rather than
                    // the error's message, unlike the reset failure handler.
                    driver.ShowMessage(getResources().getString(R.string.error_bad_login_title), getResources().getString(R.string.error_bad_login), true);
                    progressDialog.dismiss();
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Selects which branch doInBackground runs for a task.
     */
    private enum Call {
        Login, Do_ForgotPassword, Show_Login_Activity
    }

}
