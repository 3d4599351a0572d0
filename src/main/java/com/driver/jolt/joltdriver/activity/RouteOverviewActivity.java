/*
 * Loads the driver's current route from the server and shows it as an HTML step list. onCreate
 * starts ServerOrHeavyCaller, which shows a "Loading Route" dialog and requests the route overview
 * for the driver id. In the callback it reads the numbered steps under the response's "data"
 * object and builds the text shown in routeText. The dialog is closed by the callback, and also by
 * onDestroy.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RouteOverviewActivity extends Activity {
    private DriverUtil driver;
    private TextView routeText;
    /**
     * Kept as a field so onDestroy can reach the task's progress dialog.
     */
    private ServerOrHeavyCaller routeLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_route);
        Intent intent = getIntent();
        driver = new DriverUtil(getBaseContext());
        routeText = (TextView) findViewById(R.id.routeText);
        routeLoader = new ServerOrHeavyCaller(RouteOverviewActivity.this);
        routeLoader.execute();
    }
    @Override
    protected void onDestroy() {
        // Destroyed while the route loads (a rotation, or Back), the activity closes its dialog
        // here; the later closeDialog finds it already closed.
        routeLoader.closeDialog();
        super.onDestroy();
    }
    public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;
        public ServerOrHeavyCaller(Context pcontext){
            context = pcontext;
        }
        @Override
        protected void onPreExecute() {
                // The dialog is built with the activity context passed in from onCreate; a dialog
                // needs an Activity window to show.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading Route");
                progressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
                CALL_SERVER_RouteOverview();
            return "finish";
        }
        private void CALL_SERVER_RouteOverview() {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();
            WebAPI joltAPI = restAdapter.create(WebAPI.class);
            // The response is typed Object, so Gson decodes the JSON object into nested
            // LinkedTreeMaps; the casts below rely on that.
            joltAPI.get_route_overview(driver.getDriverId(),new Callback<Object>() {
                @Override
                public void success(Object json, Response response) {
                    // The global flag only changes the title; the body is built the same way
                    // either way.
                    if (Global.newRouteOverview){
                        setTitle("New Route:");
                    }
                    Log.d("Result in R_Overview",json.toString());
                    String routeOverview="";
                    LinkedTreeMap<Object, Object> responseMap = (LinkedTreeMap<Object, Object>) json;
                    // Only the "data" entry is processed, and every key is cast to String. Other
                    // top-level keys, such as a status, are ignored.
                    for(Map.Entry<Object,Object> entry: (responseMap.entrySet())){
                        if (((String) entry.getKey()).equals("data")) {
                            LinkedTreeMap<Object,Object> dataMap  = (LinkedTreeMap<Object, Object>) entry.getValue();
                            // The data map is turned back into JSON text so org.json can fetch
                            // each step by key.
                            JsonElement treeJson = new Gson().toJsonTree(dataMap);
                            JsonObject o = treeJson.getAsJsonObject();
                            Map<String, Object> routeSorterMap = new HashMap<String, Object>();
                            for (Map.Entry<Object, Object> entryRoute : (dataMap.entrySet())) {
                                String rKey         = (String) entryRoute.getKey();
                                String keyName      = (String) entryRoute.getKey();
                                Object value        =  entryRoute.getValue();
                                routeSorterMap.put(keyName, value);
                                Log.d("logging map entry:", keyName + " => " + value);
                            }
                            TreeMap<String, Object> sorted = new TreeMap<String, Object>(routeSorterMap);
                            String dataJsonText = null;
                            try {
                                dataJsonText = o.toString();
                                JSONObject obj = new JSONObject(dataJsonText);
                                // Route steps are keyed "1", "2", ... in order
                                for (int i = 1; i <= obj.length(); i++) {
                                    JSONObject routeEl = obj.getJSONObject(i + "");
                                    // Steps without "stringactive" are skipped. "false" gives a
                                    // plain line and "true" a bold "Active Step" line. Types other
                                    // than Pickup, Dropoff or Standby add nothing. For example,
                                    // step 2 with stringactive "true", type "Pickup", address "12
                                    // Main St" and customer "C1" adds "<br><br><b>Active Step 2:
                                    // Pickup 12 Main St. for C1 </b>".
                                    if (routeEl.has("stringactive")) {
                                    if (routeEl.getString("stringactive").equalsIgnoreCase("false")) {
                                        if (routeEl.getString("type").equalsIgnoreCase("Pickup")) {
                                            routeOverview += "<br><br>Step " + i + ": " + routeEl.get("type") + " "+routeEl.get("address")+". for " + routeEl.get("customer") + " ";
                                        }
                                        else if (routeEl.getString("type").equalsIgnoreCase("Dropoff")) {
                                            routeOverview += "<br><br>Step " + i + ": " + routeEl.get("type") + " "+routeEl.get("address")+". for " + routeEl.get("customer")+" ";
                                        }
                                        else if (routeEl.getString("type").equalsIgnoreCase("Standby")) {
                                            // Standby lines omit the customer, since a standby
                                            // step names only an address.
                                            routeOverview += "<br><br>Step " + i + ": " + routeEl.get("type") + " "+routeEl.get("address")+". ";
                                        }
                                        }
                                        else if (routeEl.getString("stringactive").equalsIgnoreCase("true")){
                                            if (routeEl.getString("type").equalsIgnoreCase("Pickup")) {
                                                routeOverview += "<br><br><b>Active Step " + i + ": " + routeEl.get("type") + " "+routeEl.get("address")+". for " + routeEl.get("customer")+" </b>";
                                            }
                                            else if (routeEl.getString("type").equalsIgnoreCase("Dropoff")) {
                                                routeOverview += "<br><br><b>Active Step " + i + ": " + routeEl.get("type") + " "+routeEl.get("address")+". for " + routeEl.get("customer")+" </b>";
                                            }
                                            else if (routeEl.getString("type").equalsIgnoreCase("Standby")) {
                                                routeOverview += "<br><br><b>Active Step " + i + ": " + routeEl.get("type") + " "+routeEl.get("address")+".</b>";
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        // Html.fromHtml turns the <br> and <b> tags into line breaks and bold
                        // text. This runs in the callback on the main thread, so it can update the
                        // view.
                        routeText.setText(Html.fromHtml(routeOverview));
                        }
                    }
                    // Runs after any successful response, even one without a "data" key, so the
                    // dialog never stays up on success.
                    closeDialog();
                }
                @Override
                public void failure(RetrofitError error) {
                    closeDialog();
                }
            });
        }
        /**
         * progressDialog is created in onPreExecute, which runs during execute() in onCreate, so
         * it is already set when onDestroy or a callback calls this.
         */
        private void closeDialog(){
            progressDialog.dismiss();
        }
    }
}
