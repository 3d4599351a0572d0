/*
 * Lets a driver report corrected totals for an order: it shows the order's original subtotal,
 * takes a receipt photo from the camera or gallery plus a new subtotal and, for prepaid orders, a
 * new tip, then uploads the photo to S3 and sends the amounts to the server. onCreate reads the
 * "order" extra and starts ServerOrHeavyCaller to fetch the payment type, which decides whether
 * the tip fields appear. A photo result sets FileNameToUploadUri and FileNameToUpload in
 * onActivityResult. Submit checks these and the fields, then starts UpdateOrderStatus, which
 * decodes that same Uri again, uploads a JPEG and calls update_order_totals_mobile with the object
 * key.
 */
package com.driver.jolt.joltdriver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class TotalsIncorrectActivity extends Activity{

    private ImageView imageView;
    /**
     * Request code for the gallery picker; onActivityResult tells the two sources apart by
     * comparing requestCode with this and CAMERA_REQUEST, so the two values must differ.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Path of the image to upload. It stays empty until a photo result arrives, and Submit treats
     * an empty value as no image chosen.
     */
    private String FileNameToUpload = "";
    /**
     * Uri the image is decoded from, both for the preview and again for the upload, so the upload
     * always uses the most recently chosen image.
     */
    private Uri FileNameToUploadUri;
    private SessionManager sessionManager;
    private DriverUtil driver;
    DataActiveDelivery order;
    TextView originalSubtotalText;
    TextView originalTipText;
    /**
     * File the camera app writes into. It is saved in onSaveInstanceState and restored in
     * onCreate, so the camera result can still be found if the activity is recreated while the
     * camera app is in front.
     */
    private File photoFile;
    EditText newSubtotal;
    EditText newTip;
    TextView errorText;
    String newPaymentSource;
    String PaymentType;
    private static final int CAMERA_REQUEST = 69;
    TextView newTipLabel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_totals_incorrect);
        // Only a recreated activity has saved state; on a first launch photoFile stays null until
        // the camera button creates it.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }
        errorText = (TextView)findViewById(R.id.errorText);
        errorText.setText("");
        newSubtotal = (EditText)findViewById(R.id.newSubtotalField);

        newTip = (EditText)findViewById(R.id.newTipField);
        Button btnTakePhoto = (Button)findViewById(R.id.takeSubtotalPhoto);
        Button btnChoosePhoto = (Button)findViewById(R.id.chooseExistingSubtotalImg);
        Button btnSubmit = (Button)findViewById(R.id.btnSubmitNewTotals);
        imageView = (ImageView) findViewById(R.id.newTotalsImageView);
        newTipLabel = (TextView)findViewById(R.id.newTipLabel);
        imageView.setVisibility(View.INVISIBLE);
        newPaymentSource = "";
        originalSubtotalText = (TextView)findViewById(R.id.originalSubtotalText);
        originalTipText = (TextView)findViewById(R.id.originalTipText);
        sessionManager = new SessionManager(TotalsIncorrectActivity.this);
        driver = new DriverUtil(getApplicationContext());

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    photoFile = createImageFile(TotalsIncorrectActivity.this);
                    // The authority string must match a FileProvider declared for the app,
                    // otherwise getUriForFile throws and the exception message is shown as a
                    // toast.
                    Uri photoURI = FileProvider.getUriForFile(TotalsIncorrectActivity.this,"com.driver.jolt.joltdriver.fileprovider",photoFile);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                    // The camera app gets the Uri of a private file, so it needs a granted
                    // permission on that Uri to reach it.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(takePictureIntent,CAMERA_REQUEST);
                }
                catch(Exception ex){
                    driver.ToastShowMessage(ex.getMessage());
                }
            }
        });

        btnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent i = new Intent(Intent.ACTION_PICK);
                    // Any image MIME type is accepted; the result comes back under
                    // RESULT_LOAD_IMAGE with the chosen Uri in the Intent data.
                    i.setType("image/*");
                    startActivityForResult(i,TotalsIncorrectActivity.RESULT_LOAD_IMAGE);
                }
                catch (Exception ex){
                    driver.ToastShowMessage(ex.getMessage());
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The image is checked before the amounts. For example, with an image chosen
                    // and both fields blank, the first two tests fail and the third sets "Must add
                    // a corrected amount."; with no image, "Must add image." is shown whatever the
                    // fields hold.
                    if(FileNameToUpload.length() > 0
                    && (newTip.getText().toString().trim().length() > 0 || newSubtotal.getText().toString().trim().length() > 0)){
                        // order is read later in onCreate, but a click can only arrive after
                        // onCreate returns, so order is set by then. The empty pay source is
                        // stored by the task but not read by its upload path.
                        new UpdateOrderStatus(TotalsIncorrectActivity.this,order.id,"Uploading image...","",FileNameToUpload).execute();
                    }
                    else if(FileNameToUpload.length() <= 0){
                        errorText.setText("Must add image.");
                    }
                    else if(newTip.getText().toString().trim().length() <= 0 && newSubtotal.getText().toString().trim().length() <= 0){
                        errorText.setText("Must add a corrected amount.");
                    }
                }
                catch(Exception ex){
                    driver.ToastShowMessage(ex.getMessage());
                }

            }
        });

        // A missing "order" extra leaves order null, and the next line then throws.
        order = (DataActiveDelivery) getIntent().getSerializableExtra("order");
        originalSubtotalText.setText("Original Subtotal: " + order.Subtotal);
        // The tip row stays hidden unless the payment-type request reports a prepaid order.
        originalTipText.setVisibility(View.GONE);
        newTip.setVisibility(View.GONE);
        newTipLabel.setVisibility(View.GONE);
        // Shows a "Loading Data..." dialog, which the request's callback dismisses on success or
        // failure.
        new ServerOrHeavyCaller(TotalsIncorrectActivity.this,"Loading Data...",true,false,Call.Get_Pay_Source,"").execute();
    }




    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
     * row. If the column is null or the query throws, it falls back to the Uri's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            @SuppressWarnings("deprecation")
            Cursor cursor = managedQuery(contentUri,
                    proj, // Which columns to return
                    null, // WHERE clause; which rows to return (all rows)
                    null, // WHERE clause selection arguments (none)
                    null); // Order-by clause (ascending by name)
            @SuppressWarnings("deprecation")
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            return path != null ? path : contentUri.getPath();
        }
        catch(Exception ex){
            return contentUri.getPath();
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees about the origin, with filtering on.
     * createBitmap shifts the result so the rotated image fits inside the new bounds.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes the image in two passes. The first pass reads only the dimensions, and the second
     * decodes with a power-of-two inSampleSize so neither side drops far below size. The result is
     * then rotated by the MediaStore orientation.
     */
    private Bitmap decodeUri(Uri selectedImage, String filePath,int size) throws IOException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels, so the stream must be opened a second time for the real decode.
        o.inJustDecodeBounds = true;
        InputStream bounds = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(bounds, null, o);
        bounds.close();

        try {

            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = size;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves while both halves stay at least REQUIRED_SIZE. Example: a 4000x3000 image
            // with size 150 halves to 2000x1500, 1000x750, 500x375 and 250x187. Then 125 < 150
            // stops the loop with scale 16. With size 900 the same image stops at scale 2.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            InputStream in = getContentResolver().openInputStream(selectedImage);
            Bitmap chosenImage = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // The angle comes from a second query on the same Uri; when none is found it is 0.
            return RotateBitmap(chosenImage,GetRotateAngle(selectedImage));
        }

        catch(Exception ex){
            driver.ToastShowMessage(ex.getMessage());
            return null;
        }
    }

    /**
     * Reads the ORIENTATION column for the Uri. It returns 0 when the query gives no cursor, no
     * row, no such column, or throws.
     */
    private int GetRotateAngle(Uri selectedImage){
        try{
            ContentResolver cr = getContentResolver();
            String[] orientationColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
            Cursor cur = cr.query(selectedImage, orientationColumn, null, null, null);
            if (cur == null) {
                return 0;
            }
            boolean hasRow = cur.moveToFirst();
            int columnIndex = cur.getColumnIndex(orientationColumn[1]);
            int orientation = hasRow && columnIndex >= 0 ? cur.getInt(columnIndex) : 0;
            cur.close();
            return orientation;
        }
        catch(Exception ex){
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A gallery result with no Intent is dropped and the chosen image is left unchanged. The
        // camera returns no Intent, as it writes into photoFile.
        if(data == null && requestCode != CAMERA_REQUEST){
            return;
        }
        try {
            // Rebuilt here so the catch below has a helper for its toast.
            driver = new DriverUtil(this.getApplicationContext());

            // A cancelled camera result skips both branches, and the previous choice, if any,
            // stays in place.
            if(requestCode == CAMERA_REQUEST && resultCode == RESULT_OK){
                if(photoFile != null){
                    FileNameToUploadUri = Uri.fromFile(photoFile);
                    FileNameToUpload = photoFile.getAbsolutePath();

                    Bitmap bm = decodeUri(FileNameToUploadUri,FileNameToUpload,150);
                    imageView.setImageBitmap(bm);
                }
                // Relabels the take-picture button and reveals the preview even when photoFile is
                // null.
                final Button btnTakePicture = (Button)findViewById(R.id.ButtonTakePicture);
                btnTakePicture.setVisibility(View.VISIBLE);
                btnTakePicture.setText("Take another picture");
                imageView.setVisibility(View.VISIBLE);
            }

            // The gallery gives a content Uri. The path is stored only so Submit sees a non-empty
            // value; decoding uses the Uri.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {

                FileNameToUploadUri = data.getData();
                FileNameToUpload = getRealPathFromURI(FileNameToUploadUri);

                Bitmap bm = decodeUri(FileNameToUploadUri,FileNameToUpload,140);
                imageView.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception ex){
            driver.ToastShowMessage(ex.getMessage());
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate. Without it, a recreated activity would have a null
        // photoFile, and a camera result would set no upload path.
        outState.putSerializable("photoFile", photoFile);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }
    /**
     * Re-encodes the image at photoPath as JPEG at quality 70 and overwrites the same file. It
     * returns that file, or null if decoding or writing throws.
     */
    private File CompressedPhoto(String photoPath){
        File newFile = null;
        try {
            newFile= new File(photoPath);
            // createNewFile only creates the file when it is absent, so an existing photo is kept
            // for the decode that follows.
            newFile.createNewFile();
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos); //70 is the quality
            byte[] bitmapData = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(newFile);
            fos.write(bitmapData);
            fos.close();
            return newFile;
        }
        catch (Exception ex) {
            return null;
        }
    }
    /**
     * Creates an empty .png file in a "ksw" folder under the app's internal files directory. The
     * folder is created on first use.
     */
    public File createImageFile(Context context) throws IOException {

        String path = context.getFilesDir().getAbsolutePath() + File.separator + "ksw";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "ksw" + timeStamp + "_";
        // createTempFile adds a generated number between the prefix and the suffix, so two
        // captures within the same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                folder      /* directory */
        );


        return image;
    }
    /**
     * Chooses the request ServerOrHeavyCaller makes; its doInBackground only acts on
     * Get_Pay_Source.
     */
    private enum Call{
        Change_Order_Source,
        Get_Pay_Source,
    }

    /**
     * Background task that uploads the chosen image and submits the corrected totals. A progress
     * dialog shows from onPreExecute until doInBackground returns.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {
        private Context context;
        private int OrderID;
        private ProgressDialog progressDialog;
        private String DialogText;
        private String newPaySource;
        private String picturePath;

        public UpdateOrderStatus(Context context,int orderNumber,String dialogText,String newPaySource,String picturePath) {
            this.context = context;
            this.OrderID = orderNumber;
            this.DialogText = dialogText;
            this.newPaySource = newPaySource;
            this.picturePath = picturePath;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread, because the S3 upload and URL signing in HeavyProcess are
            // blocking calls.
            HeavyProcess();

            return "finish";
        }

        @Override
        protected void onPostExecute(String result) {

            // Closes the dialog once the upload and the dispatch of the REST request are done. The
            // server's reply arrives later in the Retrofit callback, which closes the activity.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    progressDialog.dismiss();
                }
            }, 0);
        }

        /**
         * Reads the AWS keys from SessionManager and uses Constants.URL as the S3 endpoint. It
         * uploads the re-encoded image and signs a GET URL for it. The totals request goes out
         * only if signing gives a non-empty URL. Each path ends by finishing the activity.
         */
        private void HeavyProcess() {
            try {
                BasicAWSCredentials awsCredentials = new BasicAWSCredentials(sessionManager.getAwsKey(), sessionManager.getAwsSecretKey());
                AmazonS3Client s3Client = new AmazonS3Client(awsCredentials);
                s3Client.setEndpoint(Constants.URL);

                // The same key names the S3 object and is sent to the server, which links the
                // receipt to the order through it.
                String KeyName = driver.generateRandomString(7);

                // A single fixed temp file is used. Each upload overwrites it, and it is deleted
                // after a successful put.
                File file = new File(getApplicationContext().getFilesDir(), "temp_file");

                // Decoded at about 900 pixels on the shorter side, a much larger size than the 150
                // or 140 used for the preview.
                Bitmap bitmap = decodeUri(FileNameToUploadUri,FileNameToUpload,900);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos); //70 is the quality
                byte[] bitmapData = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bitmapData);
                fos.close();

                // putObject blocks until the upload completes or throws. A throw skips the delete
                // and goes to the catch below.
                PutObjectRequest putObjectRequest = new PutObjectRequest("receiptsforjoltorders", KeyName, file);
                s3Client.putObject(putObjectRequest);

                file.delete();

                ResponseHeaderOverrides headerOverrides = new ResponseHeaderOverrides();
                headerOverrides.setContentType("image/jpeg");

                GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("receiptsforjoltorders", KeyName);
                // 3600000 ms, so the signed URL expires one hour after signing.
                urlRequest.setExpiration(new Date(System.currentTimeMillis() + 3600000));
                urlRequest.setResponseHeaders(headerOverrides);

                final URL url = s3Client.generatePresignedUrl(urlRequest);
                if (url != null && !url.toURI().toString().equals("")) {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

                    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constants.URL).setConverter(new GsonConverter(gson)).build();

                    WebAPI api = restAdapter.create(WebAPI.class);
                    String newSubtotalN = newSubtotal.getText().toString();
                    String newTipN = newTip.getText().toString();

                    // Both entered fields are sent as raw text, and either may be empty. Submit
                    // only requires that at least one is non-blank. The activity closes on success
                    // and on failure alike; a failure is shown as a toast first.
                    api.update_order_totals_mobile(OrderID,KeyName, newSubtotalN, newTipN, new Callback<TheJson>() {
                        @Override
                        public void success(TheJson jsonResult, Response response) {
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            driver.ToastShowMessage(getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage());
                            finish();
                        }
                    });
                    //end if URL is valid
                } else {
                    // HeavyProcess runs on a worker thread, so the toast and finish are posted to
                    // the main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            driver.ToastShowMessage("Unable to call Amazon AWS");
                            finish();
                        }
                    });
                }
            } catch (final Exception ex) {
                // Any failure in the upload steps posts to the main looper, where the message is
                // toasted twice and the activity closes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 2; i++) {
                            driver.ToastShowMessage(ex.getMessage());
                        }

                        finish();

                    }
                });
            }
        }
    }


    /**
     * Runs one server call chosen by Call, showing a progress dialog unless Silent is set.
     * onCreate uses it with Get_Pay_Source to decide whether the tip can be corrected.
     */
    public class ServerOrHeavyCaller extends AsyncTask<String, String, String> {
        private Context context;
        private ProgressDialog progressDialog;
        private String DialogText;
        private boolean Silent;
        private boolean playSound;
        private boolean ShowNotificationBanner;
        private Call call;
        String thePaySource;
        public ServerOrHeavyCaller(Context context,String dialogText,boolean showNotificationBanner,boolean silent,Call callType,String paySource) {
            this.context = context;
            this.DialogText = dialogText;;
            this.Silent = silent;
            this.playSound = playSound;
            this.ShowNotificationBanner = showNotificationBanner;
            this.call = callType;
            this.thePaySource = paySource;
        }

        /**
         * When Silent is set, progressDialog stays null, so only a non-silent task has a dialog to
         * dismiss.
         */
        protected void onPreExecute() {
            if(!Silent) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The Retrofit call returns at once with an asynchronous callback, so doInBackground
            // ends before the server answers.
            if(call == Call.Get_Pay_Source){
                CALL_SERVER_GetPaymentTypeForOrder(true);
            }

            return "finish";
        }


        /**
         * Sends PaySource for the current order through change_source_mobile. Success finishes the
         * activity; a failure is ignored.
         */
        private void CALL_SERVER_SubmitSourcePhoto(String PaySource){

            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI api = restAdapter.create(WebAPI.class);
            api.change_source_mobile(order.id, PaySource,new Callback<TheJson>()
                    {
                        @Override
                        public void success(TheJson jsonResult, Response response)
                        {
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                        }
                    });
        }

        /**
         * Asks the server for the order's payment type. The callback updates the tip fields and
         * dismisses the dialog when dismissProgress is set.
         */
        private void CALL_SERVER_GetPaymentTypeForOrder(final boolean dismissProgress){

            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI api = restAdapter.create(WebAPI.class);
            api.get_source_payment_type_mobile(order.id,new Callback<TheJson>()
                    {
                        @Override
                        public void success(final TheJson theFinalResult, Response response)
                        {
                            // Posts the UI change 100 ms later. A Handler created here binds to
                            // the current thread's looper, the thread Retrofit delivers callbacks
                            // on.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Tips can only be corrected on prepaid orders
                                    if(theFinalResult.getMessages().equals("prepaid")){
                                        originalTipText.setText("Original Tip: " + order.Tip);
                                        originalTipText.setVisibility(View.VISIBLE);
                                        newTip.setVisibility(View.VISIBLE);
                                        newTipLabel.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 100);
                            // doInBackground passes true, so the dialog shown in onPreExecute
                            // closes on success and, below, on failure.
                            if(dismissProgress){
                                progressDialog.dismiss();
                            }

                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            if(dismissProgress){
                                progressDialog.dismiss();
                            }
                        }
                    });
        }
        /**
         * Sends PaySource through change_source_mobile for the current order. Success finishes the
         * activity; a failure leaves it open without a message.
         */
        private void CALL_SERVER_ChangeSourceForOrder(String PaySource){

            Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI api = restAdapter.create(WebAPI.class);
            api.change_source_mobile(order.id, PaySource,new Callback<TheJson>()
                    {
                        @Override
                        public void success(TheJson jsonResult, Response response)
                        {
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                        }
                    });
        }

        /**
         * Dismisses the dialog only when onPreExecute created one, which happens only for a
         * non-silent task.
         */
        private void closeDialog(){
            if(!Silent){
                progressDialog.dismiss();
            }
        }
    }
}
