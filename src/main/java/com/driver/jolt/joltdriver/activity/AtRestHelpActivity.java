/*
 * Shows help options to a driver at the restaurant for one active delivery, which arrives in the
 * launching intent under "order". Two options report an incident to the server through the inner
 * AsyncTask. That task builds a Retrofit client and sends the order id. On success it closes its
 * progress dialog and finishes the activity; on failure it only closes the progress dialog. Two
 * other options pass the same order on to the payment-source and totals screens, one places a
 * phone call and one closes the screen.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class AtRestHelpActivity extends Activity{
	DataActiveDelivery order;
	private DriverUtil driver;
	/**
	 * Set each time the different-order prompt opens, so the incident task's success callback can
	 * dismiss it. It only ever holds the most recently opened prompt.
	 */
	Dialog differentOrderPrompt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_at_rest_help);
		Button buttonDiffPayment = (Button)this.findViewById(R.id.ButtonDiffPayment);
		Button buttonDiffOrder = (Button)this.findViewById(R.id.ButtonDiffOrder);
		Button buttonFoodNotReady = (Button)this.findViewById(R.id.ButtonFoodNotReady);
		Button buttonDiffTotal = (Button)this.findViewById(R.id.ButtonDiffTotal);
		Button buttonCallDispatch = (Button)this.findViewById(R.id.ButtonCallDispatch);
		Button buttonFinishCancel = (Button)this.findViewById(R.id.ButtonFinishCancel);
		
		// The launcher must supply a serializable DataActiveDelivery under "order". The lines
		// below read its fields with no null check.
		order = (DataActiveDelivery) this.getIntent().getSerializableExtra("order");
		driver = new DriverUtil(this.getBaseContext());
		
		String createdAtString = order.createdAtString;
		String preptime = order.Preptime;
		
		
		String onTime =  driver.DisplayDeliveryTime(order.createdAtString, order.Preptime, order.id, false,false);

		// The "food not ready" option is only offered once the order is overdue
		if(onTime.contains("overdue")){
			buttonFoodNotReady.setVisibility(View.VISIBLE);
		}else{
			buttonFoodNotReady.setVisibility(View.GONE);
		}
		
		

		
		
		buttonFinishCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AtRestHelpActivity.this.finish();
			}
		});
		
		buttonCallDispatch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The call is placed only when CALL_PHONE is already granted. Otherwise the tap
				// does nothing, and no permission request is made.
				if (AtRestHelpActivity.this.getBaseContext().checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:5550100199"));
					startActivity(intent);
				}
			}
		});
		
		buttonDiffOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog alertDialog = new Dialog(AtRestHelpActivity.this);
				differentOrderPrompt = alertDialog;
				alertDialog.setContentView(R.layout.differentorderprompt);
				
				// The incident is submitted the moment the button is tapped, before the prompt is
				// shown. The prompt itself only offers a call or close. If this request succeeds,
				// it dismisses the prompt and finishes the activity.
				ServerOrHeavyCaller incidentTask = new ServerOrHeavyCaller(AtRestHelpActivity.this, "Submitting Incident...", false,false,"","differentOrder");
				incidentTask.execute();
				
				Button differentOrderCallButton = (Button) alertDialog.findViewById(R.id.differentOrderCall);
				Button differentOrderCancelButton = (Button) alertDialog.findViewById(R.id.closeDifferentOrderWindow);

				// Returning true consumes every key while the prompt is open. Only Back has an
				// effect, which is closing the prompt.
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
				           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
				              if (keyCode == KeyEvent.KEYCODE_BACK) { 
				            	  alertDialog.dismiss();
				              } 
				              return true; 
				          }
				});
				
				differentOrderCancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				
				differentOrderCallButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same permission gate as the main call button: with no CALL_PHONE grant,
						// nothing happens.
						if (AtRestHelpActivity.this.getBaseContext().checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:5550100199"));
							startActivity(intent);
							
						}
						
					}
				});
				
				alertDialog.show();
				
			}
		});
		
		
		buttonFoodNotReady.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog alertDialog = new Dialog(AtRestHelpActivity.this);
				alertDialog.setContentView(R.layout.foodnotreadyprompt);
				
				Button submitIncidentButton = (Button) alertDialog.findViewById(R.id.submitFoodNotReady);
				Button closeFoodNotReadyWindowButton = (Button) alertDialog.findViewById(R.id.closeFootNotReadyWindow);

				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
				           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
				              if (keyCode == KeyEvent.KEYCODE_BACK) { 
				            	  alertDialog.dismiss();
				              } 
				              return true; 
				          }
				});
				
				closeFoodNotReadyWindowButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				
				submitIncidentButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unlike the different-order path, this incident is sent only after the
						// driver confirms in the prompt. The prompt closes right away, while the
						// progress dialog stays until the server answers.
						ServerOrHeavyCaller incidentTask = new ServerOrHeavyCaller(AtRestHelpActivity.this, "Submitting Incident...", true,false,"","foodNotReady");
						incidentTask.execute();
						alertDialog.dismiss();
					}
				});
				
				alertDialog.show();
				
			}
		});
		
		
		buttonDiffPayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AtRestHelpActivity.this.segueToPaymentChange(order);

			}
		});
		
		buttonDiffTotal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AtRestHelpActivity.this.segueToIncorrectTotalsChange(order);
			}
		});
	}

	public void segueToPaymentChange(DataActiveDelivery order){
		Context acontext = this.getBaseContext();
		Intent intent = new Intent(acontext,PaymentSourceIncorrectActivity.class);
		// The new-task flag is needed because the start goes through the base context rather than
		// this Activity. The order travels under the same "order" key that onCreate reads, so the
		// next screen can use the same lookup.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("order", order);
		acontext.startActivity(intent);
	}
	
	public void segueToIncorrectTotalsChange(DataActiveDelivery order){
		Context acontext = this.getBaseContext();
		Intent intent = new Intent(acontext,TotalsIncorrectActivity.class);
		// Same hand-off as the payment change, only aimed at the totals screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("order", order);
		acontext.startActivity(intent);
	}
	
	/**
	 * An inner class, so its callbacks can reach the enclosing activity's order, its prompt and
	 * finish(). It takes no execute arguments; callType alone picks the request to send.
	 */
	public class ServerOrHeavyCaller extends AsyncTask<String,String,String>
	{

		private ProgressDialog progressDialog;
		private String DialogText;
		private Context context;
		private boolean Silent;
		private boolean playSound;
		private boolean ShowNotificationBanner;
		private String callType;
		

		public ServerOrHeavyCaller(Context _context,String DialogText, boolean _ShowNotificationBanner,boolean _silent, String _sound, String _callType)
		{
			this.context = _context;
			this.DialogText = DialogText;
			this.Silent = _silent;
			this.playSound = playSound;
			this.ShowNotificationBanner = _ShowNotificationBanner;
			this.callType = _callType;
		} 

		@Override
		protected void onPreExecute()
		{
			// A progress dialog is created only for non-silent tasks. closeDialog repeats this
			// test, so a silent task never dismisses a dialog it never made.
			if(!this.Silent==true){
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(this.DialogText);
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			
			// Only "foodNotReady" and "differentOrder" send a request; any other callType sends
			// nothing. The Retrofit calls take a Callback, so each one queues the request and
			// returns at once. This method therefore returns "finish" before any server reply, and
			// the progress dialog is closed by the callbacks, not here.
			if(callType == "foodNotReady"){
				CALL_SERVER_SubmitFoodNotReady();
			}else if(callType=="differentOrder"){
				CALL_SERVER_SubmitDifferentOrder();
			} 
			return "finish";
		}
		
		private void CALL_SERVER_SubmitDifferentOrder() {
			// A date such as year-month-day, a literal T, hour:minute:second.millis and a trailing
			// literal Z is parsed with the Z matched as plain text, not read as a time zone.
			Gson gson = new GsonBuilder()
		    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
		    .create();

			RestAdapter rest = new RestAdapter.Builder().setEndpoint(Constants.URL).setConverter(new GsonConverter(gson)).build();
			WebAPI api = rest.create(WebAPI.class);
			// On success the prompt closes, the activity finishes and the driver returns to the
			// previous screen. On failure only the progress dialog closes, so the driver stays here
			// and can try again.
			api.different_order_incident_mobile(order.id,new Callback<TheJson>() {

				@Override
				public void success(TheJson json, Response response) {
					// The prompt is dismissed before finishing, so the activity never finishes
					// with its dialog still attached.
					differentOrderPrompt.dismiss();
					ServerOrHeavyCaller.this.closeDialog();
					AtRestHelpActivity.this.finish();
				}

				@Override
				public void failure(RetrofitError error) {
					// On failure the activity and the prompt stay open, so the driver can call or
					// close.
					ServerOrHeavyCaller.this.closeDialog();
				}
				
			});
		}

		private void CALL_SERVER_SubmitFoodNotReady(){
			Gson gson = new GsonBuilder()
		    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
		    .create();

			RestAdapter rest = new RestAdapter.Builder().setEndpoint(Constants.URL).setConverter(new GsonConverter(gson)).build();
			WebAPI api = rest.create(WebAPI.class);
			// Same flow as the different-order request, but no prompt needs dismissing because it
			// was already closed when the driver submitted.
			api.food_not_ready_mobile(order.id,new Callback<TheJson>() {

				@Override
				public void success(TheJson json, Response response) {
					ServerOrHeavyCaller.this.closeDialog();
					AtRestHelpActivity.this.finish();
				}

				@Override
				public void failure(RetrofitError error) {
					ServerOrHeavyCaller.this.closeDialog();
				}
				
			});
			
			
		}
		
		/**
		 * This request sends the order id with the given source id.
		 */
		private void CALL_SERVER_ChangeSourceForOrder(String sourceId){ 
			Gson gson = new GsonBuilder()
		    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
		    .create();

			RestAdapter rest = new RestAdapter.Builder().setEndpoint(Constants.URL).setConverter(new GsonConverter(gson)).build();
			WebAPI api = rest.create(WebAPI.class);
			// Sends the order id together with the chosen source id. On success it closes the
			// progress dialog and finishes the activity; its failure callback takes no action.
			api.change_source_mobile(order.id, sourceId,new Callback<TheJson>() {

				@Override
				public void success(TheJson json, Response response) {
					ServerOrHeavyCaller.this.closeDialog();
					AtRestHelpActivity.this.finish();
				}

				@Override
				public void failure(RetrofitError error) {
				}
				
			});
		}

		/**
		 * Called from the request callbacks, which are the only place the progress dialog for a
		 * non-silent task gets closed.
		 */
		private void closeDialog()
		{
			if(!this.Silent==true){
				progressDialog.dismiss();	
			}
		}

		
	}
	
}
