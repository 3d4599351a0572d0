/*
 * Runs the driver settings screen, where the driver can switch availability, change the password,
 * update the email, call the dispatcher, open the update-info and delivered-orders screens, and
 * sign out. Click and switch listeners set up in onCreateView start a ServerOrHeavyCaller task
 * tagged with a Call value, and that task makes an asynchronous Retrofit request to Constants.URL.
 * The request's callbacks then update DriverUtil, Global and this view, or tell the host through
 * holla. The fields isDriverAvailable and ErrorCount are shared between the listeners and those
 * callbacks, and holla must be set in onAttach before any forwarding callback runs.
 */
package com.driver.jolt.joltdriver.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.activity.ShowDeliveredActivity;
import com.driver.jolt.joltdriver.activity.ShowUpdateInfoActivity;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.enums.Prompt;
import com.driver.jolt.joltdriver.model.Datum;
import com.driver.jolt.joltdriver.model.Orders;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Implements HollaBack and passes itself to DriverUtil as the second constructor argument. Most
 * HollaBack calls are forwarded to the host activity held in holla, and the others have empty
 * bodies.
 */
public class SettingsFragment extends Fragment implements HollaBack {

    /**
     * Assigned only in loadUpdateInfoFragment; the inner task keeps its own separate context
     * field.
     */
    private Context context;
    Switch status_driver;
    TextView view_driver_status;
    TableRow the_visual_driver_status;
    Button UpdateEmail;
    TableLayout ErrorBanner;
    /**
     * Holds the availability the driver wants. It is seeded from DriverUtil when the view is
     * created and set by the switch, then read again when the availability request is built and
     * when its success callback runs.
     */
    boolean isDriverAvailable = false;
    private DriverUtil driver;

    Button SignOutButton; //sign out
    Button ButtonCallDispatcher;
    Button ButtonChangePass;
    Button ButtonShowHistoricOrders;
    Button ButtonUpdateInfo;
    EditText email;
    int ErrorCount = 0; // errors are counted; the banner is shown only once the count exceeds ErrorCountLimit
    /**
     * In the history failure callback, failures one to four each show a message. The fifth failure
     * makes ErrorCount 5, which is greater than 4, so the banner is shown instead and the count
     * goes back to 0.
     */
    int ErrorCountLimit = 4;

    private static final int REQUEST_FINE_LOCATION = 0;
    /**
     * Public and assigned in onAttach; logOut, Refresh, updateEmail and the task callbacks all
     * call through it.
     */
    public HollaBack holla;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement HollaBack. The logOut/Refresh/updateEmail forwards
            // all rely on this reference.
            holla = (HollaBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

    /**
     * Builds the view, restores the saved availability and email from a new DriverUtil, and
     * attaches every listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // A new DriverUtil is created each time the view is created, and all later reads and saves
        // in this fragment go through it.
        driver = new DriverUtil(this.getActivity(), this);
        status_driver = (Switch) v.findViewById(R.id.status_driver);
        this.the_visual_driver_status = (TableRow) v.findViewById(R.id.the_visual_driver_status);
        this.view_driver_status = (TextView) v.findViewById(R.id.view_driver_status);
        UpdateEmail = (Button) v.findViewById(R.id.UpdateEmail);
        SignOutButton = (Button) v.findViewById(R.id.ButtonSignOut);
        ButtonChangePass = (Button) v.findViewById(R.id.buttonChangePass);
        ButtonShowHistoricOrders= (Button) v.findViewById(R.id.ButtonShowHistoricOrders);
        ButtonUpdateInfo = (Button) v.findViewById(R.id.updateInfoButton);
        // The error banner belongs to the activity's layout, not this fragment's view.
        ErrorBanner = (TableLayout) getActivity().findViewById(R.id.ErrorBanner);

        // Opens a dialog with two password fields, a validation line and two buttons; its
        // validation runs entirely on the client before any request is sent.
        ButtonChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Dialog alertDialog = new Dialog(getActivity());
                alertDialog.setContentView(R.layout.change_password_dialog);
                alertDialog.setTitle("Change Password");
                final EditText passwordField1 = (EditText) alertDialog.findViewById(R.id.passwordField1);
                final EditText passwordField2 = (EditText) alertDialog.findViewById(R.id.passwordField2);
                final TextView validationText = (TextView) alertDialog.findViewById(R.id.validationText);
                final Button CloseWindowButton = (Button) alertDialog.findViewById(R.id.cancelChangePassWindow);
                final Button SubmitChangePasswordButton = (Button) alertDialog.findViewById(R.id.submitChangePass);
                SubmitChangePasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final String pass1 = passwordField1.getText().toString();
                        final String pass2 = passwordField2.getText().toString();
                        final int numberDigits = getNumberDigits(pass1);
                        // A password is accepted only when both entries match, the trimmed length
                        // is at least 8, there is at least one digit and at least one non-digit,
                        // and it differs from both its lower-case and upper-case forms (so it has
                        // letters of both cases). For example, "Abcdefg1" passes, while "abcdefg1"
                        // fails the case test.
                        if (!pass1.equals(pass2) || pass1.trim().length() <= 7 ||
                                (numberDigits == 0 || numberDigits == pass1.length()) ||
                                (pass1.toLowerCase().equals(pass1) || pass1.toUpperCase().equals(pass1))) {
                            SubmitChangePasswordButton.setVisibility(View.VISIBLE);
                            CloseWindowButton.setVisibility(View.VISIBLE);
                            CloseWindowButton.setText("Cancel");
                            // Only the first failing rule is reported, in this order: match,
                            // length, case, digits. For example, "abcdefgh" has no digits but gets
                            // the case message, and "12345678" also gets the case message because
                            // it equals its lower-case form.
                            if (!pass1.equals(pass2)) {
                                validationText.setText("Passwords must match.");
                            } else if (pass1.trim().length() < 8) {
                                validationText.setText("Password must be 8 characters or greater in length.");
                            } else if (pass1.toLowerCase().equals(pass1) || pass1.toUpperCase().equals(pass1)) {
                                validationText.setText("Password must have lower and upper case letters.");
                            } else if (numberDigits == 0 || numberDigits == pass1.length()) {
                                validationText.setText("Password must contain letters and numbers.");
                            }
                            validationText.setVisibility(View.VISIBLE);
                        }else { //Everything is good here
                            validationText.setVisibility(View.GONE);
                            // The untrimmed text of the first field is sent. The success text
                            // below is set as soon as the task starts, not from the server reply;
                            // a failed request shows its own message from the failure callback in
                            // CALL_SERVER_ChangeDriverPassword.
                            new ServerOrHeavyCaller(getActivity(), "Updating Password", Call.Change_Password, passwordField1.getText().toString()).execute();
                            // Hiding the submit button stops a second submission from the same
                            // dialog, and the close button turns from Cancel into OK.
                            SubmitChangePasswordButton.setVisibility(View.GONE);
                            validationText.setVisibility(View.VISIBLE);
                            validationText.setText("Password changed successfully.");
                            validationText.setTextColor(Color.GREEN);
                            CloseWindowButton.setText("OK");
                        }
                    }
                });
                // BACK dismisses the dialog and is consumed; other keys reach the fields
                alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.dismiss();
                        }
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
                CloseWindowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Hides the soft keyboard using the first field's window token before
                        // dismissing, so the keyboard does not stay open after the dialog closes.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordField1.getWindowToken(), 0);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (!Global.showUpdateInfoButton)
            ButtonUpdateInfo.setVisibility(View.INVISIBLE);

        ButtonCallDispatcher = (Button) v.findViewById(R.id.ButtonCallDispatch);

        // The same stored value drives both the status row and the switch.
        isDriverAvailable = driver.getAvailable();
        changeDriverVisualStatus(isDriverAvailable);
        // The saved state is applied before the change listener is attached below, so restoring it
        // here does not send an availability update to the server.
        status_driver.setChecked(driver.getAvailable());

        email = (EditText) v.findViewById(R.id.email);
        email.setText(driver.getEmail());

        status_driver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is set before the task starts because the request reads
                // isDriverAvailable instead of taking the value as an argument.
                isDriverAvailable = isChecked;
                changeDriverStatusCallServer();
            }
        });

        UpdateEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "gcm", "id" and "regid" are diagnostic commands typed into the email field
                driver.Refresh(getActivity());
                // The matches are case-insensitive but not trimmed, so "GCM" matches while " gcm"
                // does not; such text falls through to the email check. Refresh runs first in
                // every case.
                if( email.getText().toString().toLowerCase().equals("gcm")){
                    // Clears the stored registration id and saves it.
                    driver.setGoogle_RegistrationId("");
                    driver.Save();
                    driver.ShowMessage("Token reset", "RegID has been cleared. Please terminate app to see changes.", false);
                } else if ( email.getText().toString().toLowerCase().equals("id")) {
                    driver.ShowMessage("DriverID", String.valueOf(driver.getDriverId()), false);
                } else if ( email.getText().toString().toLowerCase().equals("regid")) {
                    driver.ShowMessage("RegID", driver.getGoogle_RegistrationId(), false);
                } else if (isLoginOK()) {
                    driver.AskYesNo(Prompt.Change_Email, email.getText().toString());
                }
            }}
        );

        ButtonCallDispatcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callDispatcher();
            }
        });

        SignOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                driver.AskYesNo(Prompt.Log_Off);
            }
        });

        ButtonUpdateInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               loadUpdateInfoFragment();
            }
        });

        ButtonShowHistoricOrders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment();
            }
        });


        // Any one of the three Global cutoff flags hides the switch and replaces the status text.
        // This has to run after changeDriverVisualStatus so that it overrides the text set there.
        status_driver.setVisibility(View.VISIBLE);
        if (Global.insuranceExpirationCutoff || Global.licenseExpirationCutoff || Global.registrationExpirationCutoff) {
            status_driver.setVisibility(View.INVISIBLE);
            this.view_driver_status.setText("UNABLE TO ACCEPT WORK FROM YOU. YOU MUST UPDATE INFO.");
            this.view_driver_status.setTextColor(Color.RED);
        }
        return v;
    }

    /**
     * Starts ShowUpdateInfoActivity as a separate activity rather than as a fragment, and stores
     * the activity in the context field.
     */
    private void loadUpdateInfoFragment(){
        Intent intent = new Intent(this.getActivity(), ShowUpdateInfoActivity.class);
        context = this.getActivity();
        context.startActivity(intent);
    }

    /**
     * Starts the history fetch, then after 100 ms replaces main_container with
     * ShowDeliveredActivity and pushes it onto the back stack. The fetch runs asynchronously, so
     * the screen can appear before the data arrives. The success callback later reaches it through
     * RefreshUI. The empty dialog text gives a blank progress dialog, which closeDialog dismisses.
     */
    private void loadFragment() {
        new ServerOrHeavyCaller(getActivity(),"", Call.Load_Historic_Deliveries, "").execute();

        Orders deliveringOrders = Global.DeliveredOrders;
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment fragment;
                fragment = new ShowDeliveredActivity();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Add the fragment to the activity, pushing this transaction
                // to the back stack.
                transaction.replace(R.id.main_container, fragment, fragment.getClass().getSimpleName());
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                transaction.addToBackStack(fragment.getClass().getSimpleName());
                transaction.commit();
            }
        },100);
    }

    private void changeDriverStatusCallServer() {
        // The task sends whatever isDriverAvailable holds when the request is built.
        new ServerOrHeavyCaller(getActivity(), "Updating availability", Call.Change_Available_Status, "").execute();
    }

    private void callDispatcher() {
        // The call is placed only when CALL_PHONE is already granted; otherwise the click does
        // nothing and no permission request is made.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The number comes from a string resource and is dialed through a tel: URI.
            callIntent.setData(Uri.parse("tel:" + getString(R.string.dispatcher_telephone_number)));
            startActivity(callIntent);
        }
    }

    @Override
    public void logOut(boolean confirmed) {
        this.holla.logOut(confirmed);
    }

    /**
     * Counts the characters for which Character.isDigit is true, which includes non-ASCII digits.
     * Null or empty input returns 0; for example, "Abc12345" returns 5.
     */
    public int getNumberDigits(String stringDigit) {
        if (isEmpty(stringDigit)) {
            return 0;
        }
        int digitNumber = 0;
        for (int i = 0; i < stringDigit.length(); i++) {
            char c = stringDigit.charAt(i);
            if (Character.isDigit(c)) {
                digitNumber++;
            }
        }
        return digitNumber;
    }

    @Override
    public void Refresh(String target) {
        holla.Refresh(target);
    }

    /**
     * These HollaBack callbacks have empty bodies in this fragment, so calls to them have no
     * effect here.
     */
    @Override
    public void Refresh(String instructions, String retailerID) {

    }

    @Override
    public void refreshListAdapter(String state, int position, String storeInstructions, String retailerID) { }

    @Override
    public void Refresh() {
        holla.Refresh();
    }

    @Override
    public void highLightButton(Load buttonToHighlight) { }

    @Override
    public void sendPassword(boolean flag) { }

    @Override
    public void updateEmail(boolean flag, String newEmail) {
        // Forward the email typed into this fragment to the host
        this.holla.updateEmail(flag, email.getText().toString());
    }

    /**
     * Null-safe: both null and "" count as empty. getNumberDigits uses it to return 0 early.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private void LogOff() {
        holla.logOut(true);
    }

    /**
     * Called when the view is created and after a successful availability update. The row
     * therefore shows the last state the server confirmed, while the switch may already show a
     * change that is still pending.
     */
    private void changeDriverVisualStatus(boolean isAvailable) {
        if (isAvailable) {
            this.the_visual_driver_status.setBackgroundColor(getResources().getColor(R.color.driver_state_on));
            this.view_driver_status.setText(Html.fromHtml("You are currently <b>AVAILABLE</b> right now.<br>The Jolt dispatcher can assign you deliveries."));
            this.view_driver_status.setTextColor(Color.BLACK);
        } else {
            this.the_visual_driver_status.setBackgroundColor(getResources().getColor(R.color.driver_state_off));
            view_driver_status.setText(Html.fromHtml("You are currently <b>UNAVAILABLE</b> right now.<br>The Jolt dispatcher can NOT assign you deliveries."));
            this.view_driver_status.setTextColor(Color.DKGRAY);
        }
    }

    /**
     * doInBackground handles four of these values: Change_Available_Status, Show_Login_Activity,
     * Change_Password and Load_Historic_Deliveries. Any other value makes the task just return
     * "finish".
     */
    private enum Call {
        Change_Email,
        Change_Available_Status,
        Get_Updates,
        Read_Available_Status,
        Show_Login_Activity,
        Load_Historic_Deliveries,
        Change_Password
    }

    /**
     * Being an inner class, it reads the fragment's driver, isDriverAvailable, ErrorCount and
     * holla directly. onPreExecute shows the progress dialog, doInBackground only enqueues
     * Retrofit callback-style requests, and the callbacks close the dialog.
     */
    public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {
        private Context context;
        private String DialogText;
        private ProgressDialog progressDialog;
        private Call call;
        private String pass;

        public ServerOrHeavyCaller(Context context, String dialog, Call call, String pass) {
            this.context = context;
            this.Silent = Silent;
            this.DialogText = dialog;
            this.call = call;
            this.pass = pass;
        }

        /**
         * When true, a history-fetch failure still increments ErrorCount but shows neither the
         * banner nor a message.
         */
        private boolean Silent;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Runs on a worker thread. Each branch only starts a request or forwards a call, and
            // the result is delivered later through the Retrofit callbacks.
            if (this.call == Call.Change_Available_Status) {
                CALL_SERVER_UpdateDriverAvailability();
            } else if (this.call == Call.Show_Login_Activity) {
                holla.logOut(true);
                progressDialog.dismiss();
            } else if (this.call == Call.Change_Password) {
                CALL_SERVER_ChangeDriverPassword();
                progressDialog.dismiss();
            } else if(this.call == Call.Load_Historic_Deliveries){
                CALL_SERVER_GetHistoricDeliveries(true);
                Log.d("Load Historic", "Load Historic Deliveries called");
            }
            // onPostExecute does not use this value.
            return "finish";
        }

        private void CALL_SERVER_GetHistoricDeliveries(final boolean dialog) {
            // Only this request uses a custom Gson, which parses timestamps with millisecond
            // precision and a literal Z. The other requests use the default converter.
            final Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
            RestAdapter restAdapter = new RestAdapter.Builder().
                    setEndpoint(Constants.URL).
                    setConverter(new GsonConverter(gson)).
                    build();

            WebAPI service = restAdapter.create(WebAPI.class);

            service.get_past_orders_for_driver_mobile(driver.getDriverId(), new Callback<Orders>() {
                @Override
                public void success(Orders serverOrders, Response response) {
                    // Store the delivered orders globally
                    Global.DeliveredOrders = null;
                    Global.DeliveredOrders = serverOrders;

                    // Global is updated before the refresh is scheduled. refreshFragmentUI waits
                    // another 100 ms, so the list refreshes about 200 ms after the reply.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RefreshUI(true);
                        }
                    },100);

                    // The history branch always passes true, so the dialog is closed here.
                    if(dialog)
                        closeDialog();

                    //Alerts driver, if driver got disabled
                    for (Datum order : serverOrders.getData()) {
                        // Shows the warning at most once per reply: the loop stops at the first
                        // order whose driver is unavailable while the stored flag is still true.
                        // The stored flag itself is not changed here.
                        if (!order.getDriver().getAvailable() && driver.getAvailable()) {
                            driver.ToastShowMessage("You are currently unavailable to Jolt.");
                            break;
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if(dialog)
                        closeDialog();
                    // Do this to stop RED BANNER EVERY TIME
                    ErrorCount++;
                    if (!Silent) {
                        if (ErrorCount > ErrorCountLimit) {
                            ErrorCount = 0;
                            ErrorBanner.setVisibility(View.VISIBLE);
                        } else {
                            // The message joins the resource title and Retrofit's error text, and
                            // the count kept above decides when the banner replaces this message.
                            driver.ShowMessage("Error: Historic Deliveries", getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
                        }
                    }
                }
            });
        }

        private void closeDialog() {
            progressDialog.dismiss();
        }

        protected void onPostExecute(String file_url) {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 0);
        }

        /**
         * Sends the driver id and the new password; the success callback only closes the dialog.
         */
        private void CALL_SERVER_ChangeDriverPassword(){
            final RestAdapter restAdapter = new RestAdapter.Builder().
                    setEndpoint(Constants.URL).
                    build();

            WebAPI service = restAdapter.create(WebAPI.class);
            service.ChangeDriverPassword(driver.getDriverId(), this.pass, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject reply, Response response) {
                    progressDialog.dismiss();
                }
                @Override
                public void failure(RetrofitError error) {
                    driver.ShowMessage("Error", "Could not update driver password. Error returned: " + error.getMessage(), true);
                    progressDialog.dismiss();
                }
            });
        }

        private void CALL_SERVER_UpdateDriverAvailability() {
            final RestAdapter restAdapter = new RestAdapter.Builder().
                    setEndpoint(Constants.URL).
                    build();

            WebAPI service = restAdapter.create(WebAPI.class);
            // Availability is sent as the string "true" or "false" from String.valueOf.
            service.DriverStatus(driver.getDriverId(), String.valueOf(isDriverAvailable), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject reply, Response response) {
                    // Only a success updates the status row, saves the flag and refreshes the
                    // host. After a failure the switch stays where it was moved, while the row and
                    // the stored flag keep the previous value.
                    changeDriverVisualStatus(isDriverAvailable);
                    driver.setAvailable(isDriverAvailable);
                    driver.Save();
                    progressDialog.dismiss();
                    // Let the host refresh
                    holla.Refresh();
                }

                @Override
                public void failure(RetrofitError error) {
                    driver.ShowMessage("Error", "Could not update driver status. Error returned: " + error.getMessage(), true);
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Checks the trimmed email in three steps: empty gives the required error, no "@" gives the
     * not-even-close error, and anything else that DriverUtil rejects gives the invalid error. The
     * old error is cleared first, so only the current problem is shown.
     */
    private boolean isLoginOK() {
        // Reset errors.
        email.setError(null);
        // Store values at the time of the login attempt.
        String email_ = email.getText().toString().trim();
        boolean valid = false;

        if (TextUtils.isEmpty(email_)) {
            email.setError(getString(R.string.error_field_required));
        } else if (!email_.contains("@")) {
            email.setError(getString(R.string.error_invalid_email_not_even_close));
        } else if (!driver.isEmailValid(email_)) {
            email.setError(getString(R.string.error_invalid_email));
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Only true leads to a refresh; the history success callback always passes true.
     */
    public void RefreshUI(boolean ok) {
        if(ok){
            refreshFragmentUI();
        }
    }

    /**
     * Runs after 100 ms and refreshes main_container's fragment when it is a ShowDeliveredActivity
     * at that time. When anything else or nothing is there, the refresh is skipped.
     */
    private void refreshFragmentUI(){
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment historicFragment = getFragmentManager().findFragmentById(R.id.main_container);
                if(historicFragment instanceof ShowDeliveredActivity) {
                    ((ShowDeliveredActivity) historicFragment).refreshList();
                }
            }
        },100);
    }
}
