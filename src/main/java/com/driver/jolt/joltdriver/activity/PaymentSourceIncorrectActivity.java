/*
 * Lets a driver report that an order was paid by a different method than recorded. onCreate reads
 * the order from the launching intent, then ServerOrHeavyCaller fetches the order's current
 * payment type. Its callback relabels the choice buttons, and each tap stores the chosen source in
 * newPaymentSource. Submit needs a non-empty newPaymentSource and starts UpdateOrderStatus, which
 * posts the incident for order.id and closes the activity when the server answers. The camera and
 * gallery results are decoded by decodeUri into a downsampled, rotated preview, and the chosen Uri
 * is kept in fields that HeavyProcess reads again.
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

public class PaymentSourceIncorrectActivity extends Activity
{
    /**
     * Request code for the gallery pick. onActivityResult compares it with CAMERA_REQUEST to tell
     * the two results apart, so the two values (1 and 69 here) must differ.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static final int CAMERA_REQUEST = 69;

    /**
     * Helper for toasts and dialogs. onCreate builds it with the activity, and onActivityResult
     * replaces it with one built on the application context.
     */
    private DriverUtil driver;
    private ImageView imageView;
    /**
     * Path and Uri of the image last chosen or photographed, empty and null until then.
     * onActivityResult sets both, and decodeUri and HeavyProcess read the Uri to decode the image
     * again.
     */
    private String FileNameToUpload = "";
    private Uri FileNameToUploadUri;
    /**
     * File the camera writes into. The take-picture handler assigns it before the camera starts,
     * and onActivityResult reads it back.
     */
    private File photoFile ;

    /**
     * Choice buttons relabeled from the server reply in CALL_SERVER_GetPaymentTypeForOrder. A tap
     * on one sets newPaymentSource, highlights that button and grays the others.
     */
    Button ButtonPayment1;Button ButtonPayment2;
    Button ButtonPayment3;

    /**
     * The source the driver picked: "cash", "credit" or "prepaid" from the button handlers, or
     * empty while nothing is picked. The submit handler refuses to send while it is empty.
     */
    String newPaymentSource;
    /**
     * Order passed in the launching intent under the key "order". Every server call reads its id,
     * so it must be assigned before the first call starts.
     */
    DataActiveDelivery order;
    private SessionManager sessionManager;
    /**
     * Shows the order's original payment type once the server answers.
     */
    TextView originalPaymentText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_incorrect);

        driver = new DriverUtil(this);

        ButtonPayment1=(Button)findViewById(R.id.ButtonPayment1);
        ButtonPayment2=(Button)findViewById(R.id.ButtonPayment2);
        // The third button stays hidden; only the branch for an unrecognised payment type shows
        // it.
        ButtonPayment3=(Button)findViewById(R.id.ButtonPayment3);ButtonPayment3.setVisibility(View.INVISIBLE);

        Button ButtonTakePicture=(Button)findViewById(R.id.takePhoto);
        Button ButtonChooseExisting=(Button)findViewById(R.id.chooseExistingImg);
        Button ButtonSubmitPhotoAndSource=(Button)findViewById(R.id.btnSubmitNewSrc);

        // The preview stays hidden until onActivityResult decodes an image into it.
        imageView=(ImageView)findViewById(R.id. paySourceImageView);imageView.setVisibility(View.INVISIBLE);
        newPaymentSource="";
        originalPaymentText=(TextView)findViewById(R.id.originalPaymentText);

        sessionManager=new SessionManager(this);
        // Both image buttons start GONE, so they take no layout space; their click handlers are
        // still attached below.
        ButtonTakePicture.setVisibility(View.GONE);
        ButtonChooseExisting.setVisibility(View.GONE);


        ButtonTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // photoFile must be set before the camera starts, because onActivityResult
                    // reads it to find the picture. A failure here, such as a storage error, is
                    // shown as a toast and the camera is not opened.
                    photoFile = createImageFile(PaymentSourceIncorrectActivity.this);

                    // The camera app writes through a content Uri from FileProvider, since a plain
                    // file Uri cannot be handed to another app on recent Android versions.
                    Uri photoURI = FileProvider.getUriForFile(PaymentSourceIncorrectActivity.this,
                            "com.driver.jolt.joltdriver.fileprovider", photoFile);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);


                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    // The result comes back to onActivityResult under CAMERA_REQUEST.
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST);
                }
                catch (Exception ex)
                {
                    driver.ToastShowMessage(ex.getMessage());
                }
            }
        });

        ButtonChooseExisting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                    {
                    Intent i ;

                    // ACTION_PICK with an image MIME type lets the user choose from an installed
                    // gallery. The chosen content Uri returns as the result's data under
                    // RESULT_LOAD_IMAGE.
                    i = new Intent( Intent.ACTION_PICK);
                    i.setType("image/*");

                    startActivityForResult(i, RESULT_LOAD_IMAGE);

                }catch (Exception ex1) {
                    driver.ToastShowMessage(ex1.getMessage());
                }
            }
        });

        ButtonSubmitPhotoAndSource.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Submitting goes ahead only after a payment button has set newPaymentSource.
                    if(!newPaymentSource.equals(""))
                    {
                                    // The two empty strings fill the new-source and picture-path
                                    // arguments; the request itself reads newPaymentSource from
                                    // the activity. order.id is read here, so order must be
                                    // non-null.
                                    new UpdateOrderStatus (PaymentSourceIncorrectActivity.this, order.id,"Submitting Incident...","","").execute();

                    }
                    else
                    {
                        driver.ShowMessage("Can not complete","Missing image of receipt or new payment source.",true);
                    }
                }
                catch (Exception ex2)
                {
                    driver.ToastShowMessage(ex2.getMessage());
                }

            }
        });

        Intent intent = getIntent();
        // getSerializableExtra returns null when the launcher sent no "order" extra, and the later
        // order.id reads then throw.
        order = (DataActiveDelivery)intent.getSerializableExtra("order");


        // Starts the background fetch of the order's current payment type. It must run after order
        // is assigned above. Silent is false, so a "Loading Sources..." dialog shows until the
        // server answers.
        new ServerOrHeavyCaller(this,"Loading Sources...",true,false,Call.Get_Pay_Source,"").execute();
    }

    /**
     * Looks up the file path of a content Uri through the media store's DATA column. On any
     * failure, such as a missing column or an empty cursor, it falls back to the Uri's own path,
     * so a file Uri yields its file path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor to the activity's lifecycle, so the cursor is not
            // closed here.
            @SuppressWarnings("deprecation")
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception ex1) {
            return contentUri.getPath();
        }
    }

    /**
     * Returns a new, filtered bitmap rotated by angle degrees. createBitmap sizes the result to
     * the rotated bounds, so a 90-degree turn of a 400 by 300 bitmap gives 300 by 400.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes the image downsampled by powers of two until either side would drop below
     * REQUIRED_SIZE, rotated by its stored orientation. Returns null when decoding fails.
     */
    private Bitmap decodeUri(Uri imageUri, String picturePath, int REQUIRED_SIZE) throws IOException {

        // The first pass reads only the dimensions, so no pixel memory is used before the sample
        // size is known.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream bounds = getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(bounds, null, o);
        bounds.close();

        try
        {
                        int width_tmp = o.outWidth, height_tmp = o.outHeight;
                        int scale = 1;
                        // Trace for a 4000 by 3000 image with REQUIRED_SIZE 150: it halves to 250
                        // by 187 with scale 16, then stops because 125 < 150. A source already
                        // smaller than REQUIRED_SIZE keeps scale 1.
                        while (true) {
                            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                                break;
                            }
                            width_tmp /= 2;
                            height_tmp /= 2;
                            scale *= 2;
                        }

                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        // inSampleSize keeps every scale-th pixel in each direction, so scale 16
                        // uses about 1/256 of the full pixel memory.
                        o2.inSampleSize = scale;
                        // A second stream is opened because the bounds pass consumed and closed
                        // the first.
                        InputStream in = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
                        in.close();
                        // If decodeStream yields null, RotateBitmap throws on it, and the catch
                        // below toasts the message and the method returns null.
                        return RotateBitmap(bitmap, GetRotateAngle(imageUri));
        }catch (Exception ex) {
                        driver.ToastShowMessage(ex.getMessage());
                    }

        return null;
    }

    /**
     * Reads the media store ORIENTATION value, in degrees, for the image. It returns 0 when the
     * query gives no cursor, no row or no such column, or throws.
     */
    private int GetRotateAngle(Uri imageUri)
    {
        try
        {
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
            if (cursor == null) {
                return 0;
            }
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
            // moveToFirst is false for an empty result, and getColumnIndex gives -1 for an absent
            // column; either case yields 0 instead of a read.
            int orientation = hasRow && columnIndex >= 0 ? cursor.getInt(columnIndex) : 0;
            cursor.close();
            return orientation;
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery result needs its data; the camera returns none, as it writes into photoFile
        if(data==null && requestCode != CAMERA_REQUEST)
            return;

        try
        {
            // Rebuilt on the application context, this helper replaces the one from onCreate for
            // all later messages.
            driver = new DriverUtil(getApplicationContext());
            // Camera path: the picture is already in photoFile, so only a file Uri and path are
            // derived. The preview is decoded with sides of at least 150 pixels where the source
            // allows.
            if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK)
            {
                if (photoFile != null)
                {
                    FileNameToUploadUri = Uri.fromFile(photoFile);
                    FileNameToUpload = photoFile.getAbsolutePath();
                    Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload,150);
                    imageView.setImageBitmap(bitmap);
                }

                Button btnTakePicture = (Button) findViewById(R.id.ButtonTakePicture);
                btnTakePicture.setVisibility(View.VISIBLE);
                btnTakePicture.setText("Take another picture");

                imageView.setVisibility(View.VISIBLE);
            }

            // Gallery path: the picked content Uri is kept, its file path is looked up, and a
            // preview is decoded with target 140.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK)
            {
                FileNameToUploadUri = data.getData();
                FileNameToUpload = getRealPathFromURI(FileNameToUploadUri);

                Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload,140);
                imageView.setImageBitmap(bitmap);

                imageView.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex)
        {
            driver.ToastShowMessage(ex.getMessage());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Re-encodes the image at the given path as JPEG quality 70 and writes it back over the same
     * path, returning that file. It returns null on any failure, for example when the path cannot
     * be decoded and compress is then called on null.
     */
    private File CompressedPhoto(String fileToCompressName)
    {
        try
        {
            File destination = new File(fileToCompressName);
            // createNewFile creates an empty file only if none exists. An existing file is left as
            // it is, so the decode below still reads the original.
            destination.createNewFile();
            Bitmap bitmap = BitmapFactory.decodeFile(fileToCompressName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(destination);
            fos.write(bitmapdata);
            fos.close();
            return destination;
        } catch (Exception ex1) {
            return null;
        }
    }

    /**
     * Creates a uniquely named empty file in a "ksw" folder under the app's private files
     * directory, creating the folder only when it is missing. createTempFile puts random digits
     * between the timestamp prefix and the ".png" suffix, so two calls in the same second still
     * get different names.
     */
    public File createImageFile(Context context) throws IOException {
        String path= context.getFilesDir().getAbsolutePath() + File.separator + "ksw";
        File imageDir = new File(path);
        if(!imageDir.exists())
            imageDir.mkdirs();

        String imageFileName = "ksw" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+"_";
        return File.createTempFile(imageFileName, ".png", imageDir);
    }





    /**
     * Selects what a ServerOrHeavyCaller does in the background; doInBackground acts on
     * Get_Pay_Source only.
     */
    private enum Call {
        Change_Order_Source,
        Get_Pay_Source
    }

    /**
     * Runs a server request for this activity with an optional progress dialog. Silent decides
     * both whether onPreExecute creates the dialog and whether closeDialog dismisses it, so
     * dismiss is never called on a dialog that was not created.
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

        public ServerOrHeavyCaller(Context context, String DialogText,boolean ShowBanner,boolean Silent,Call c,String paySrc) {
            this.context = context;
            this.DialogText = DialogText;
            this.Silent = Silent;
            this.playSound = playSound;
            this.ShowNotificationBanner=ShowBanner;
            this.call=c;
            this.thePaySource=paySrc;
        }

        @Override
        protected void onPreExecute()
        {
            if(!Silent)
            {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(DialogText);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

                // A Retrofit call with a Callback is queued and returns at once, so doInBackground
                // ends before the reply arrives. The dialog is therefore closed from the callback
                // rather than from onPostExecute, which keeps it up until the server answers.
                if(call==Call.Get_Pay_Source)
                    CALL_SERVER_GetPaymentTypeForOrder(true);
            return "finish";
        }

        /**
         * Sends order.id and an S3 URL string through change_source_mobile and finishes the
         * activity on success. On failure nothing happens and the activity stays open.
         */
        private void  CALL_SERVER_SubmitSourcePhoto(String s3urlPath)
        {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI apiService = restAdapter.create(WebAPI.class);
            apiService.change_source_mobile(order.id, s3urlPath,new Callback<TheJson>() {
                @Override
                public void success(TheJson theJson, Response response) {
                        finish();
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }

        /**
         * Same request as CALL_SERVER_SubmitSourcePhoto, with a payment source string as the
         * second argument.
         */
        private void  CALL_SERVER_ChangeSourceForOrder(String paymentSource)
        {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Constants.URL).setConverter(new GsonConverter(gson)).build();


            WebAPI apiService = restAdapter.create(WebAPI.class);
            apiService.change_source_mobile(order.id, paymentSource,new Callback<TheJson>() {
                @Override
                public void success(TheJson theJson, Response response) {
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });

        }

        /**
         * Fetches the order's current payment type and rebuilds the choice buttons from it.
         * dismissProgress decides whether the callback closes the progress dialog.
         */
        private void  CALL_SERVER_GetPaymentTypeForOrder(final boolean dismissProgress)
        {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constants.URL)
                    .setConverter(new GsonConverter(gson))
                    .build();

            WebAPI apiService = restAdapter.create(WebAPI.class);
            apiService.get_source_payment_type_mobile( order.id,new Callback<TheJson>() {
                @Override
                public void success(final TheJson theFinalResult, Response response) {
                    // The no-argument Handler binds to the calling thread's looper. Retrofit's
                    // Android default runs callbacks on the main thread, so the view updates run
                    // there, 100 ms later.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    // getMessages carries the type as "cash", "credit" or
                                    // "prepaid". Each known value leaves itself out and offers the
                                    // other two on ButtonPayment1 and ButtonPayment2; for example,
                                    // "cash" offers Prepaid and Credit Card.
                                    String prev=theFinalResult.getMessages();

                                    if(prev.equals("cash"))
                                    {
                                        originalPaymentText.setText("Original Payment: Cash");
                                        ButtonPayment1.setText("Prepaid");
                                        ButtonPayment1.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                newPaymentSource="prepaid";
                                                ButtonPayment1.setBackgroundColor(getResources().getColor(R.color.joltBlue));
                                                ButtonPayment2.setBackgroundColor(getResources().getColor(R.color.gray));
                                            }

                                        });

                                        ButtonPayment2.setText("Credit Card");

                                        ButtonPayment2.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                newPaymentSource="credit";
                                                ButtonPayment1.setBackgroundColor(getResources().getColor(R.color.gray));
                                                ButtonPayment2.setBackgroundColor(getResources().getColor(R.color.joltBlue));
                                            }
                                        });
                                    }
                                    else if(prev.equals("credit"))
                                    {

                                        originalPaymentText.setText("Original Payment: Credit Card");

                                        ButtonPayment1.setText("Prepaid");
                                        ButtonPayment1.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                newPaymentSource="prepaid";
                                                ButtonPayment1.setBackgroundColor(getResources().getColor(R.color.joltBlue));
                                                ButtonPayment2.setBackgroundColor(getResources().getColor(R.color.gray));
                                            }
                                        });

                                        ButtonPayment2.setText("Cash");
                                        ButtonPayment2.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                newPaymentSource="cash";
                                                ButtonPayment1.setBackgroundColor(getResources().getColor(R.color.gray));
                                                ButtonPayment2.setBackgroundColor(getResources().getColor(R.color.joltBlue));

                                            }
                                        });
                                    }
                                    else if(prev.equals("prepaid"))
                                    {
                                        originalPaymentText.setText("Original Payment: Prepaid");

                                        ButtonPayment1.setText("Credit Card");
                                        ButtonPayment1.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                newPaymentSource="credit";

                                                ButtonPayment1.setBackgroundColor(getResources().getColor(R.color.joltBlue));
                                                ButtonPayment2.setBackgroundColor(getResources().getColor(R.color.gray));
                                                ButtonPayment3.setBackgroundColor(getResources().getColor(R.color.gray));
                                            }
                                        });

                                        ButtonPayment2.setText("Cash");
                                        ButtonPayment2.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                newPaymentSource="cash";

                                                ButtonPayment2.setBackgroundColor(getResources().getColor(R.color.joltBlue));
                                                ButtonPayment1.setBackgroundColor(getResources().getColor(R.color.gray));
                                                ButtonPayment3.setBackgroundColor(getResources().getColor(R.color.gray));
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // An unrecognised value labels all three buttons and shows
                                        // the third. This branch attaches no click handlers, so
                                        // newPaymentSource keeps its current value.
                                        ButtonPayment1.setText("Prepaid");
                                        ButtonPayment2.setText("Credit Card");
                                        ButtonPayment3.setText("Cash");
                                        ButtonPayment3.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 100);

                    // This runs right after the post, so the dialog closes about 100 ms before the
                    // buttons are relabeled.
                    if(dismissProgress)    closeDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    if(dismissProgress)    closeDialog();
                    // On failure the dialog is closed first, then an error dialog shows the
                    // server-error string together with Retrofit's message.
                    driver.ShowMessage(getResources().getString(R.string.Message_Error_Server_Title), getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage(), true);
                }
            });
        }

        private void closeDialog()
        {
            if(!Silent)
                progressDialog.dismiss();
        }
    }

    /**
     * Sends the payment-method incident for the order. The activity finishes when the server
     * answers, whether the call succeeds or fails; a failure is shown as a toast first.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {
        /**
         * OrderID is the order sent with the incident. newPaySource and picturePath hold the
         * constructor arguments, while the request in doInBackground reads the activity's
         * newPaymentSource.
         */
        private Context context;
        private ProgressDialog progressDialog;private String DialogText;
        private int OrderID;
        private String newPaySource;
        private String picturePath;


        public UpdateOrderStatus(Context context, int orderId, String DialogText,String newSource,String picturePath) {
            this.context = context;
            this.OrderID=orderId;
            this.DialogText = DialogText;
            this.newPaySource= newSource;
            this.picturePath=picturePath;
        }

        /**
         * The dialog is always created here, so onPostExecute can always dismiss it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                            .create();

                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(Constants.URL)
                            .setConverter(new GsonConverter(gson))
                            .build();

                    WebAPI apiService = restAdapter.create(WebAPI.class);
                    // The callback-based call returns immediately. finish() in either callback
                    // closes the activity regardless of the outcome, after toasting a failure.
                    apiService.change_payment_method_incident_mobile( OrderID,newPaymentSource,new retrofit.Callback<TheJson>() {
                        @Override
                        public void success(TheJson theFinalResult, Response response) {
                            finish();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            driver.ToastShowMessage(getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage());
                            finish();
                        }
                    });

            return "finish";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute already runs on the main thread, and the zero-delay post dismisses the
            // dialog after the current message. The dialog therefore closes once the request is
            // queued, not when the server answers.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 0L);
        }

        /**
         * Uploads the chosen image and then sends the incident. It decodes FileNameToUploadUri
         * with target 900, writes it as JPEG quality 70 to "temp_file" in the app's files
         * directory, and uploads it under a random 7-character key. It then deletes the temp file
         * and builds a presigned URL. putObject is a blocking network call, so this must run off
         * the main thread, and the UI work is posted back with runOnUiThread or a main-looper
         * Handler.
         */
        private void HeavyProcess()
        {
            try
            {
                // The credentials come from the session manager, and the client's endpoint is set
                // to Constants.URL.
                AmazonS3Client s3Client = new AmazonS3Client(
                        new BasicAWSCredentials(sessionManager.getAwsKey(),sessionManager.getAwsSecretKey()));
                s3Client.setEndpoint(Constants.URL);

                final String  name = driver.generateRandomString(7);

                File temp_file = new File(getApplicationContext().getFilesDir(), "temp_file");
                Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload,900);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(temp_file);
                fos.write(bitmapdata);
                fos.close();

                s3Client.putObject(new PutObjectRequest("receiptsforjoltorders", name, temp_file));

                temp_file.delete();

                ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                override.setContentType("image/jpeg");
                GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("receiptsforjoltorders", name);
                // 3600000 ms is one hour from now. The response-header override makes a GET
                // through the URL report Content-Type image/jpeg.
                Date expiration = new Date(System.currentTimeMillis()+3600000);

                urlRequest.setExpiration(expiration);
                urlRequest.setResponseHeaders(override);

                URL url = s3Client.generatePresignedUrl(urlRequest);

                // A missing or empty URL stops here: the toast and finish are posted to the UI
                // thread, and no incident is sent.
                if(url==null||(url!=null&&url.toURI().toString().equals("")))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            driver.ToastShowMessage("Unable to call Amazon AWS");
                            finish();
                        }
                    });
                    return;
                }

                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                        .create();

                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(Constants.URL)
                        .setConverter(new GsonConverter(gson))
                        .build();

                WebAPI apiService = restAdapter.create(WebAPI.class);
                // Sent only after the upload and URL steps succeed; either answer closes the
                // activity.
                apiService.change_payment_method_incident_mobile( OrderID,newPaymentSource,new retrofit.Callback<TheJson>() {
                    @Override
                    public void success(TheJson theFinalResult, Response response) {

                            finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                            finish();
                    }
                });


            }catch (final Exception ex)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                                    // Any exception from the steps above ends up here. Its message
                                    // is toasted twice on the main looper, and then the activity
                                    // finishes.
                                    for(int j=0;j<2;j++)
                                    {
                                        driver.ToastShowMessage(ex.getMessage());
                                    }
                        finish();
                    }
                });
            }

        }
    }

}
