/*
 * Lets a driver replace expiring or expired insurance, license or registration info by choosing an
 * image and a new expiration date. onCreate picks the message from Global flags and wires the
 * gallery and submit buttons. onActivityResult stores the chosen image's URI and path and shows a
 * small preview. Submit runs UpdateOrderStatus in the background: it re-decodes the image, uploads
 * it as a JPEG to S3 under a random key, then sends the info type, date and key to the web API.
 * The API callbacks, a missing presigned URL and any exception all close the screen.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.common.Global;
import com.driver.jolt.joltdriver.common.HollaBack;
import com.driver.jolt.joltdriver.model.DataActiveDelivery;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;
import com.driver.jolt.joltdriver.util.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ShowUpdateInfoActivity extends Activity {

    /**
     * Request codes are matched in onActivityResult. The gallery picker starts with
     * RESULT_LOAD_IMAGE.
     */
    private static final int CAMERA_REQUEST = 69;
    private static int RESULT_LOAD_IMAGE = 1;
    private ImageView imageView;
    private DatePicker newDateInfo;
    public  HollaBack holla;
    DataActiveDelivery order;
    private SessionManager sessionManager;
    /**
     * Resolved path of the chosen image. It stays empty until an image is picked, and only a
     * non-empty value lets Submit start the upload.
     */
    private String FileNameToUpload="";
    private DriverUtil driver;
    /**
     * URI of the chosen image. The upload decodes the image again from this URI, not from the
     * path.
     */
    private Uri FileNameToUploadUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_info_layout);
        driver = new DriverUtil(this,holla);

        TextView updateInfoText = (TextView) findViewById(R.id.updateInfoText);
        imageView = (ImageView) findViewById(R.id.updateInfoImageView);
        TextView expirationDateText = (TextView) findViewById(R.id.expirationDateText) ;
        newDateInfo = (DatePicker) findViewById(R.id.newDateInfo);
        // Days before today cannot be chosen; the minimum is set one second before the current
        // time.
        newDateInfo.setMinDate(System.currentTimeMillis() - 1000);
        sessionManager = new SessionManager(this);

        final Button chooseTheExistingImg = (Button) findViewById(R.id.chooseTheExistingImg);
        final Button btnSubmitNewInfo = (Button) findViewById(R.id.btnSubmitNewInfo);

        //Please the load picture first
        chooseTheExistingImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // ACTION_PICK with an image MIME type opens a picker, and its result comes
                    // back in onActivityResult under RESULT_LOAD_IMAGE.
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                    galleryIntent.setType("image/*");
                    startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
                } catch (Exception ex){
                    driver.ToastShowMessage(ex.getMessage());
                }
            } //end onClick
        });

        btnSubmitNewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // This only checks that an image was picked, since the picker always holds a
                    // date. The pay-source and picture-path arguments are passed as empty strings.
                    if (FileNameToUpload.length()>0){
                        new UpdateOrderStatus(ShowUpdateInfoActivity.this, driver.getDriverId(), "Submitting Info...","","").execute();
                    } else {
                        driver.ShowMessage("Can not complete","Missing image of receipt or new payment source.",true);
                    }

                } catch (Exception ex) {
                    driver.ToastShowMessage(ex.getMessage());
                }
            }
        });

        // These checks run in a fixed order and each one overwrites the text, so the last match
        // wins: cutoffs beat warnings, and registration beats license, which beats insurance.
        // HeavyProcess chooses the info type in the same order, so the type sent matches the
        // message shown. For example, with a license warning and an insurance cutoff both set, the
        // screen shows insurance and insurance is sent.
        if (Global.insuranceExpirationWarning) {
            updateInfoText.setText("Your Insurance expires soon.");
            expirationDateText.setText("Expiration Date: "+Global.insuranceexpiration);
        }

        if (Global.licenseExpirationWarning) {
            updateInfoText.setText("Your Driver's License expires soon.");
            expirationDateText.setText("Expiration Date: "+Global.licenseexpiration);
        }

        if (Global.registrationExpirationWarning) {
            updateInfoText.setText("Your Registration expires soon.");
            expirationDateText.setText("Expiration Date: "+Global.registrationexpiration);
        }

        if (Global.insuranceExpirationCutoff) {
            updateInfoText.setText("Your Insurance info is out of date.");
            expirationDateText.setText("Previous Expiration Date: "+Global.insuranceexpiration);
        }

        if (Global.licenseExpirationCutoff) {
            updateInfoText.setText("Your Driver's License info is out of date.");
            expirationDateText.setText("Previous Expiration Date: "+Global.licenseexpiration);
        }

        if (Global.registrationExpirationCutoff) {
            updateInfoText.setText("Your Registration is out of date.");
            expirationDateText.setText("Previous Expiration Date: "+Global.registrationexpiration);
        }


    } //end onCreate


    /**
     * Resolves a content URI to a file path through the DATA column. Any failure, such as a
     * missing cursor or column, or a null DATA value, falls back to the URI's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            // A null cursor or a missing DATA column throws here, and the catch returns the URI's
            // own path instead.
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            return path != null ? path : contentUri.getPath();
        } catch (Exception e) {
            return contentUri.getPath();
        }
    }

    /**
     * Rotates the whole bitmap with filtering. Bitmap.createBitmap sizes the result to the rotated
     * bounds, so a 90 degree turn swaps width and height.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private Bitmap decodeUri(Uri selectedImage, String fullPath, int requiredSize) throws IOException {

        //Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only: no pixels load, just outWidth and outHeight. This stream opens
        // outside the try, so an IOException here reaches the caller.
        options.inJustDecodeBounds = true;
        InputStream bounds = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(bounds, null, options);
        bounds.close();

        try {
            //The new size we want to scale to
            final int REQUIRED_SIZE = requiredSize;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            // Halves both sides while each half stays at or above requiredSize. For example,
            // 1200x900 with requiredSize 150 becomes 600x450 (scale 2), then 300x225 (scale 4).
            // Next, 225/2 = 112 is below 150, so the scale stays 4 and the decode is about
            // 300x225. If the bounds decode failed, both sizes are -1 and the scale stays 1.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A second stream is opened because the bounds pass read and closed the first one.
            InputStream in = getContentResolver().openInputStream(selectedImage);
            Bitmap a = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // Applies the stored orientation. A null decoded bitmap makes this throw, so the
            // method shows a toast and returns null.
            return RotateBitmap(a, GetRotateAngle(selectedImage));

        } catch (Exception ex) {
            driver.ToastShowMessage(ex.getMessage());
            return null;
        }

    }


    /**
     * Reads the MediaStore orientation in degrees. It returns 0 when there is no cursor, no row,
     * no ORIENTATION column, or an exception.
     */
    private int GetRotateAngle(Uri selectedImage) {
        try {
            String[] projection = { MediaStore.Images.ImageColumns.DATA , MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = getContentResolver().query(selectedImage, projection, null, null,null);
            if (cursor == null) return 0;
            boolean hasRow = cursor.moveToFirst();
            int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            int orientation = hasRow && orientationColumnIndex >= 0 ? cursor.getInt(orientationColumnIndex ) : 0;
            cursor.close();
            return orientation;
        } catch (Exception ex){
            return 0;
        }
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // With no result intent there is no URI to read, so any earlier selection and preview stay
        // as they were.
        if (data == null) {
            return;
        }
        try {
            // The helper is rebuilt on the application context before any toast below uses it.
            driver = new DriverUtil(getApplicationContext());
            if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
                FileNameToUploadUri = data.getData();
                // The path and URI are updated together: the path enables Submit, and the URI is
                // what the upload decodes.
                FileNameToUpload = getRealPathFromURI(FileNameToUploadUri);
                // Camera results get a preview with a 150-pixel target and show the take-picture
                // button, relabelled for a retake.
                Bitmap bm = decodeUri(FileNameToUploadUri, FileNameToUpload, 150);
                imageView.setImageBitmap(bm);
                Button takePictureButton = (Button) findViewById(R.id.ButtonTakePicture);
                takePictureButton.setVisibility(View.VISIBLE);
                takePictureButton.setText("Take another picture");
                imageView.setVisibility(View.VISIBLE);
            }
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
                FileNameToUploadUri = data.getData();
                FileNameToUpload = getRealPathFromURI(FileNameToUploadUri);
                // Gallery picks get a preview with a 140-pixel target and make the image view
                // visible.
                Bitmap bm = decodeUri(FileNameToUploadUri, FileNameToUpload, 140);
                imageView.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
            }


        } catch (Exception ex) {
            driver.ToastShowMessage(ex.getMessage());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Decodes the file at fullPath, re-encodes it as JPEG at quality 70 and writes the bytes back
     * over the same file. Any failure returns null.
     */
    private File CompressedPhoto(String fullPath) {
        try {
            File photo = new File(fullPath);
            photo.createNewFile();
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , bos);
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos2= new FileOutputStream(photo);
            fos2.write(bitmapdata);
            fos2.close();
            return photo;
        } catch (Exception ex){
            return null;
        }

    }
    /**
     * Runs the upload off the UI thread and shows a progress dialog from onPreExecute until
     * onPostExecute. The API call inside is asynchronous, so the dialog can close before its
     * callback runs.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private Context context;
        private int DriverID;
        private String DialogText;
        private String newPaySource;
        private String picturePath;

        public UpdateOrderStatus(Context context, int driverID, String DialogText, String newPaySource, String picturePath) {
            this.context = context;
            this.DriverID = driverID;
            this.DialogText = DialogText;
            this.newPaySource = newPaySource;
            this.picturePath = picturePath;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {

            // The API result is not returned here. doInBackground always returns the same string
            // once HeavyProcess ends, and onPostExecute ignores it.
            HeavyProcess();
            return "finish";
        }


        @Override
        protected void onPostExecute(final String unused) {
            // onPostExecute runs on the main thread, so this handler posts the dismissal to the
            // main looper with no delay.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                }
            }, 0);
        }

        private void HeavyProcess() {
            try {

                // S3 credentials come from the stored session. The client's endpoint is set to
                // Constants.URL, the same base URL the REST adapter uses below.
                AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(sessionManager.getAwsKey(),sessionManager.getAwsSecretKey()));
                s3Client.setEndpoint(Constants.URL);
                // Seven random characters form the object key. The same key is passed to
                // upload_driver_info_mobile.
                String keyName = DriverUtil.generateRandomString(7);

                File tempFile = new File(getApplicationContext().getFilesDir(), "temp_file");
                // Decodes at a target of 900 pixels per side, halving only while both halves stay
                // at or above 900. The image is then re-encoded as JPEG at quality 70 and written
                // to a temp file in app storage for the put request.
                Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload, 900);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , bos);
                byte[] bitmapdata = bos.toByteArray();

                //write the bytes in file
                FileOutputStream fos2= new FileOutputStream(tempFile);
                fos2.write(bitmapdata);
                fos2.close();

                PutObjectRequest putObjectRequest = new PutObjectRequest("joltdriverinfo", keyName, tempFile);
                s3Client.putObject(putObjectRequest);
                // The temp file is deleted only after putObject returns. If the upload throws,
                // this step is skipped and control goes to the catch.
                tempFile.delete();

                ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                override.setContentType("image/jpeg");

                GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(  "receiptsforjoltorders", keyName);
                // 3600000 milliseconds is one hour from now.
                generatePresignedUrlRequest.setExpiration(new Date(System.currentTimeMillis() + 3600000L));//One hour to expire
                generatePresignedUrlRequest.setResponseHeaders(override);


                URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
                // A null or empty presigned URL counts as failure: a toast is shown on the UI
                // thread, the screen closes, and the API is never called.
                if(url!=null && ! url.toURI().toString().equals("")){
                    //If you get the url that means image it was saved properly.
                } else {
                    ShowUpdateInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            driver.ToastShowMessage("Unable to call Amazon AWS");
                            ShowUpdateInfoActivity.this.finish();
                        }
                    });
                    return;
                }

                // Uses the same flag order as onCreate's messages, so the last true flag decides.
                // With no flag set, the type stays empty.
                String Type="";
                if (Global.insuranceExpirationWarning) { Type="insurance"; }
                if (Global.licenseExpirationWarning) { Type="license"; }
                if (Global.registrationExpirationWarning) { Type="registration"; }
                if (Global.insuranceExpirationCutoff) { Type="insurance"; }
                if (Global.licenseExpirationCutoff) { Type="license"; }
                if (Global.registrationExpirationCutoff) { Type="registration"; }


                // DatePicker months are zero-based, hence the +1. Fields are not zero-padded, so
                // day 5 of month index 2 gives 5/3/ followed by the year.
                final String newExpirationDate = newDateInfo.getDayOfMonth()+"/"+(newDateInfo.getMonth() + 1)+"/"+newDateInfo.getYear();

                // The pattern quotes T and Z as literal text, so Gson writes dates in that shape
                // without a real zone offset.
                String dateFormat = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'";
                Gson gson = new GsonBuilder()
                        .setDateFormat(dateFormat)
                        .create();

                final RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(Constants.URL)
                        .setConverter(new GsonConverter(gson))
                        .build();

                final WebAPI Interface = restAdapter.create(WebAPI.class);
                final String typeOfInfo = Type;


                // Success and failure both close the screen. A failed API call is shown as a toast.
                Interface.upload_driver_info_mobile(driver.getDriverId(), typeOfInfo, newExpirationDate, keyName, new Callback<TheJson>() {
                    @Override
                    public void success(TheJson postResponse, Response response) {
                        //Close this screen
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError err) {
                        // Shows the server error title string followed by Retrofit's message, then
                        // closes.
                        driver.ToastShowMessage(getResources().getString(R.string.Message_Error_Server_Title) + " " + err.getMessage());
                        finish();
                    }
                });
            } catch (final Exception ex) {
                // Any exception in the upload chain, such as an IOException from the bounds pass
                // or a null bitmap, is posted to the main looper. There the message is toasted
                // twice and the screen closes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        for(int i=0; i<2; i++){
                            driver.ToastShowMessage(ex.getMessage());
                        }

                        finish();
                    }
                });
            }
        }

    }
}
