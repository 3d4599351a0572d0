/*
 * Lets a driver finish a delivery: it shows the order passed in the "order" intent extra, records
 * the address type, takes a tip typed as cents, and attaches a receipt photo from the camera or
 * the gallery. Choosing an address type sends it to the server at once through
 * AddCustomerAddressType. The photo's path and URI are set in onActivityResult and read later by
 * the Yes button and by UpdateOrderStatus. That task shrinks the photo, uploads it to S3, posts
 * the image key and tip to the web API and then finishes the activity. photoFile is kept in the
 * saved instance state so a camera result still finds its file after the activity is recreated.
 */
package com.driver.jolt.joltdriver.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.driver.jolt.joltdriver.util.CircleImageView;
import com.driver.jolt.joltdriver.util.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class CameraActivity extends Activity {
    private static final int CAPTURE_IMAGE = 0;
    private CircleImageView imageView;
    /**
     * URI of the chosen receipt image; the upload task decodes the image again from this URI, not
     * from the path string.
     */
    private Uri FileNameToUploadUri;
    /**
     * Request code for the gallery picker, told apart from CAMERA_REQUEST in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private DataActiveDelivery order;
    private DriverUtil driver;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Request code for the camera intent; its result is read from photoFile, not from the returned
     * Intent.
     */
    private final static int CAMERA_REQUEST = 69;
    private EditText txtTip;
    /**
     * Stays empty until an image is picked, and the Yes button refuses to complete the order while
     * it is empty.
     */
    private String FileNameToUpload = "";
    /**
     * File the camera app writes into; it is created before the camera intent starts and read back
     * when the result arrives.
     */
    private File photoFile;
    private SessionManager sessionManager;

    TextView lblAddress;
    TextView txt_address;
    TextView txtDelivery_Pickup;
    TextView txt_call;
    TextView txt_subtotal;
    TextView txt_deliveryfee;
    LinearLayout linlay_signreceipt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_two);
        // Restores the pending camera target so that, if the activity was destroyed while the
        // camera was open, onActivityResult can still load the photo.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }

        imageView = (CircleImageView) findViewById(R.id.imageView1);
        imageView.setVisibility(View.VISIBLE);
        final ImageView receiptHouseIcon = (ImageView) findViewById(R.id.receiptHouseIcon);
        final ImageView receiptAptIcon = (ImageView) findViewById(R.id.receiptAptIcon);
        final ImageView receiptBusinessIcon = (ImageView) findViewById(R.id.receiptBusinessIcon);
        sessionManager = new SessionManager(this);
        // Must be present; inItView and every click handler dereference it and its CustomerAddress
        // without a null check.
        order = (DataActiveDelivery) getIntent().getSerializableExtra("order");

        driver = new DriverUtil(this);

        // Highlights the address type already stored on the order; any other value leaves all
        // three icons unselected.
        if (order.addressType != null) {

            if (order.addressType.equals("house")) {
                receiptHouseIcon.setImageResource(R.drawable.home_select);
            }
            if (order.addressType.equals("apartment")) {
                receiptAptIcon.setImageResource(R.drawable.apartment_select);
            }
            if (order.addressType.equals("business")) {
                receiptBusinessIcon.setImageResource(R.drawable.business_select);
            }
        }

        txtTip = (EditText) findViewById(R.id.txtTip);

        // Treats every digit typed as cents and rewrites the field as currency, e.g. typing 1, 2,
        // 5 gives "125" → 1.25 → "$1.25", and a further 0 gives "$1.250" → "1250" → "$12.50".
        txtTip.addTextChangedListener(new TextWatcher() {
            DecimalFormat dec = new DecimalFormat("0.00");
            private String current = "";

            @Override
            public void beforeTextChanged(CharSequence c, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {

                // current holds the text this watcher last wrote, so the change caused by its own
                // setText is not formatted again.
                if (!c.toString().equals(current)) {
                    // Detached while the text is rewritten, because setText would otherwise call
                    // this watcher again from inside itself.
                    txtTip.removeTextChangedListener(this);
                    // Strips the currency symbols and separators that NumberFormat adds, so only
                    // the digits are left for parseDouble.
                    String replaceable = "[$,.,₹,€,£]";
                    String cleanString = c.toString().replaceAll(replaceable, "");
                    cleanString = cleanString.replace(" ", "");
                    cleanString = cleanString.trim();
                    cleanString = cleanString.replaceAll("\\s+", "");
                    // A cleared field has nothing to format
                    if (cleanString.isEmpty()) {
                        current = "";
                        txtTip.addTextChangedListener(this);
                        return;
                    }
                    double parsed = Double.parseDouble(cleanString);
                    // Uses the device's default locale, so both the symbol and the separators
                    // follow the locale.
                    String formatted = NumberFormat.getCurrencyInstance()
                            .format((parsed / 100));
                    current = formatted;
                    txtTip.setText(formatted);
                    // Puts the cursor at the end so that the next digit is appended after the last
                    // cents digit.
                    txtTip.setSelection(formatted.length());
                    txtTip.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button button = (Button) findViewById(R.id.ButtonYes);

        // Each icon click highlights its own icon, resets the other two and starts a new
        // AddCustomerAddressType task for that type; the icons change before the server answers.
        receiptHouseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiptHouseIcon.setImageResource(R.drawable.home_select);
                int i_id = order.id;
                AddCustomerAddressType addCustomerAddressType = new AddCustomerAddressType(CameraActivity.this, i_id, "house", "Updating Address Type...");
                addCustomerAddressType.execute();
                receiptAptIcon.setImageResource(R.drawable.apartment);
                receiptBusinessIcon.setImageResource(R.drawable.business);
            }
        });

        receiptAptIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiptAptIcon.setImageResource(R.drawable.apartment_select);
                int i_id = order.id;
                AddCustomerAddressType addCustomerAddressType = new AddCustomerAddressType(CameraActivity.this, i_id, "apartment", "Updating Address Type...");
                addCustomerAddressType.execute();
                receiptHouseIcon.setImageResource(R.drawable.home);
                receiptBusinessIcon.setImageResource(R.drawable.business);
            }
        });

        receiptBusinessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiptBusinessIcon.setImageResource(R.drawable.business_select);
                int i_id = order.id;
                AddCustomerAddressType addCustomerAddressType = new AddCustomerAddressType(CameraActivity.this, i_id, "business", "Updating Address Type...");
                addCustomerAddressType.execute();
                receiptAptIcon.setImageResource(R.drawable.apartment);
                receiptHouseIcon.setImageResource(R.drawable.home);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A receipt image is required; the tip text is passed as shown, and
                    // UpdateOrderStatus removes "$" or supplies "0.00".
                    if (FileNameToUpload.length() > 0) {
                        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(CameraActivity.this, order.id, "Uploading image...", txtTip.getText().toString(), FileNameToUpload);
                        updateOrderStatus.execute();
                    } else {
                        driver.ShowMessage("Can not complete", "Missing image of receipt to upload.", true);
                    }
                } catch (Exception ex) {
                    driver.ToastShowMessage(ex.getMessage());
                }
            }
        });

        inItView();
    }

    private void inItView() {
        lblAddress = (TextView) findViewById(R.id.lblAddress);
        txt_address = (TextView) findViewById(R.id.txt_address);
        txtDelivery_Pickup = (TextView) findViewById(R.id.txtDelivery_Pickup);
        txt_call = (TextView) findViewById(R.id.txt_call);
        txt_subtotal = (TextView) findViewById(R.id.txt_subtotal);
        txt_deliveryfee = (TextView) findViewById(R.id.txt_deliveryfee);
        linlay_signreceipt = (LinearLayout) findViewById(R.id.linlay_signreceipt);

        // Fills the order summary; the city and zip are joined with ", ", and validateAddress
        // tidies the doubled commas left by empty parts.
        lblAddress.setText(order.CustomerAddress.getName());
        txt_address.setText(validateAddress(order.CustomerAddress.getAddress() + "\n" + order.CustomerAddress.getCity() + ", " + order.CustomerAddress.getZipCode()));
        txtDelivery_Pickup.setText("");
        txt_call.setText(formatStringAsPhoneNumber(order.Phone));
        txt_subtotal.setText("Subtotal: " + order.Subtotal);
        txt_deliveryfee.setText("Delivery Fee: " + order.DeliveryFee);

        // If the order already carries a non-zero tip, the tip is shown and the field is locked;
        // e.g. "$3.50" becomes "3.50", which the watcher reformats as "350" → "$3.50".
        if (order.Tip != null) {
            String szTipReset = order.Tip;
            if (szTipReset.contains("$")) {
                szTipReset = szTipReset.replace("$", "");
            }
            // A tip that is empty after removing "$" counts as zero and leaves the field editable.
            double tipAmount = szTipReset.length() > 0 ? Double.parseDouble(szTipReset) : 0;
            if (tipAmount != 0 && order.Tip.length() > 0) {
                txtTip.setText( szTipReset);
                txtTip.setFocusable(false);
            }
        }

        // Tapping the receipt area opens the camera/gallery chooser.
        linlay_signreceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        txt_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApplication");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".png");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Focuses an empty tip field and opens the keyboard after 200 ms, a request posted
            // after the view has had time to settle on screen.
            if (txtTip.getText().length() == 0) {
                txtTip.requestFocus();
                txtTip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(txtTip, 0);
                    }
                }, 200);
            }
        } catch (Exception ex) {
            driver.ToastShowMessage(ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        try {
            // Recreated with the application context before handling the result.
            driver = new DriverUtil(getApplicationContext());
            //get image from camera
            if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
                // If photoFile was lost, no image is loaded, but the view is still made visible.
                if (photoFile != null) {
                    FileNameToUploadUri = Uri.fromFile(photoFile);
                    FileNameToUpload = photoFile.getAbsolutePath();
                    // Decodes a preview of about 150 px per side; the full-size upload uses a
                    // larger target in HeavyProcess.
                    Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload, 150);
                    imageView.setImageBitmap(bitmap);
                }
                imageView.setVisibility(View.VISIBLE);
            }

            //get image from gallery
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
                // The gallery returns a content URI; the file path comes from the MediaStore DATA
                // column, or from the URI's own path if that lookup fails.
                FileNameToUploadUri = data.getData();
                FileNameToUpload = getRealPathFromURI(FileNameToUploadUri);
                Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload, 140);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            driver.ToastShowMessage(ex.getMessage());
        }
    }

    /**
     * Reads the MediaStore ORIENTATION column for the URI and returns 0 when there is no cursor,
     * no row or no such column, or when the query throws.
     */
    private int GetRotateAngle(Uri uri) {
        try {

            String[] filePathColumn = {
                    MediaStore.Images.Media.DATA,

                    MediaStore.Images.Media.ORIENTATION
            };

            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

            if (cursor == null) return 0;
            boolean hasRow = cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
            int rotate = hasRow && columnIndex >= 0 ? cursor.getInt(columnIndex) : 0;
            cursor.close();

            return rotate;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Rotates the whole bitmap about its origin; createBitmap fits the result to the new bounds,
     * so a 90° turn swaps width and height.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes in two passes: first only the bounds, then with a power-of-two sample size that
     * keeps both sides at or above sides. For a 4000×3000 image and sides 150, halving runs to
     * 250×187 with scale 16, and it stops because 125 < 150.
     */
    private Bitmap decodeUri(Uri selectedImage, String filePath, int sides) throws IOException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // An IOException while opening or reading the bounds is thrown to the caller; failures
        // after this point show a toast and return null.
        InputStream bounds = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(bounds, null, o);
        bounds.close();

        try {
            final int REQUIRED_SIZE = sides;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            InputStream in = getContentResolver().openInputStream(selectedImage);
            Bitmap myBitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();

            // Rotated by the MediaStore orientation, which is 0 whenever the URI cannot be queried
            // for it.
            return CameraActivity.RotateBitmap(myBitmap, GetRotateAngle(selectedImage));
        } catch (Exception ex) {
            driver.ToastShowMessage(ex.getMessage());
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so that a pending camera capture survives the
        // activity being recreated.
        outState.putSerializable("photoFile", photoFile);
    }

    @SuppressLint("UseValueOf")
    public String getRealPathFromURI(Uri contentUri) {
        try {
            Cursor cursor = managedQuery(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            return path != null ? path : contentUri.getPath();
        } catch (Exception ex) {
            return contentUri.getPath();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @SuppressLint("UseValueOf")
    private File CompressedPhoto(String file_path){
        try {
            File mFile = new File(file_path);
            mFile.createNewFile();

//Convert bitmap to byte array
            Bitmap bitmap = BitmapFactory.decodeFile(file_path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , bos);
            byte[] bitmapData = bos.toByteArray();

//write the bytes in file
            FileOutputStream fos = new FileOutputStream(mFile);
            fos.write(bitmapData);
            fos.close();

            return mFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Offers camera, gallery or cancel; the handler matches the chosen item by its label, so the
     * labels and the comparisons must stay in step.
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    try {
                        // Creates the target file in app-private storage and exposes it through
                        // FileProvider; the authority string must match the provider declared for
                        // the app.
                        photoFile = createImageFile(CameraActivity.this);
                        Uri photoCapture = FileProvider.getUriForFile(
                                CameraActivity.this,
                                "com.driver.jolt.joltdriver.fileprovider",
                                photoFile
                        );
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoCapture);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(intent, CAMERA_REQUEST);
                    } catch (Exception ex) {
                        driver.ToastShowMessage(ex.getMessage());
                    }
                } else if (items[item].equals("Choose from Library")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                    } catch (Exception ex) {
                        driver.ToastShowMessage(ex.getMessage());
                    }
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Completes the order in the background behind a progress dialog; TipAmount is normalised in
     * the constructor, before the task runs.
     */
    public class UpdateOrderStatus extends AsyncTask<String, String, String> {
        private int OrderID;
        private ProgressDialog progressDialog;
        private String DialogText;
        private String TipAmount;
        private String picturePath;
        private Context context;

        public UpdateOrderStatus(Context context, int orderID, String dialogText, String tipAmount, String fileNameToUpload) {
            this.context = context;
            OrderID = orderID;
            DialogText = dialogText;
            TipAmount=tipAmount;
            picturePath=fileNameToUpload;
            DefaultValues();
        }

        /**
         * An empty tip becomes "0.00"; otherwise only "$" is removed, so grouping separators such
         * as the comma in "$1,234.50" remain.
         */
        private void DefaultValues() {
            if (TipAmount.equals("")) {
                TipAmount = "0.00";
            } else {
                TipAmount = TipAmount.replace("$", "");
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            HeavyProcess();
            return "finish";
        }

        @Override
        protected void onPostExecute(String unused) {
            // Runs after HeavyProcess returns, which happens once the upload and presign finish;
            // the API call is asynchronous, so the server reply and finish() can arrive after the
            // dialog closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 0);
        }

        /**
         * Uploads the receipt under a random 7-character key and then reports that key with the
         * tip to the web API; every outcome, success or failure, ends by finishing the activity.
         */
        private void HeavyProcess() {
            try {
                AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(sessionManager.getAwsKey(), sessionManager.getAwsSecretKey()));
                s3.setEndpoint(Constants.URL);
                String ImageName = driver.generateRandomString(7);

                // One fixed scratch file in app storage, overwritten on each upload and deleted
                // once the put succeeds.
                File compressedImage = new File(getApplicationContext().getFilesDir(), "temp_file");

                // Decoded again from the URI for upload with a 900 px target; a 4000×3000 image
                // stops at scale 4, about 1000×750, because 500 < 900.
                Bitmap bitmap = decodeUri(FileNameToUploadUri, FileNameToUpload, 900);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , bos);
                byte[] bitmapData = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(compressedImage);
                fos.write(bitmapData);
                fos.close();

                s3.putObject(new PutObjectRequest("receiptsforjoltorders", ImageName, compressedImage));
                compressedImage.delete();

                ResponseHeaderOverrides override = new ResponseHeaderOverrides();
                override.setContentType("image/jpeg");

                GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("receiptsforjoltorders",ImageName);
                // The presigned URL expires after an hour and serves as a check that the object
                // can be addressed; only ImageName is sent to the server.
                urlRequest.setExpiration(new Date(System.currentTimeMillis() + 3600000));  // Added an hour's worth of milliseconds to the current time.
                urlRequest.setResponseHeaders(override);
                URL url = s3.generatePresignedUrl(urlRequest);


                if (url != null && !url.toURI().toString().equals("")) {
                    // Gson parses dates as ISO-8601 with milliseconds and a literal Z.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

                    final RestAdapter restAdapter = new RestAdapter.Builder()
                            .setEndpoint(Constants.URL).setConverter(new GsonConverter(gson))
                            .build();

                    WebAPI api = restAdapter.create(WebAPI.class);
                    api.set_receipt_url(OrderID, TipAmount, ImageName, new Callback<TheJson>() {
                        @Override
                        public void failure(final RetrofitError error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    driver.ToastShowMessage(context.getResources().getString(R.string.Message_Error_Server_Title) + " " + error.getMessage());
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void success(TheJson theJson, Response response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    driver.ToastShowMessage("Order complete!");
                                    finish();
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            driver.ToastShowMessage("Unable to call Amazon AWS");
                            finish();
                        }
                    });
                }
            } catch (final Exception ex) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        for (int x = 0; x < 2; x++) {
                            driver.ToastShowMessage(ex.getMessage());
                        }
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Sends the chosen address type for the order; server failures are ignored, and only the
     * success path shows a message.
     */
    public class AddCustomerAddressType extends AsyncTask<String, String, String> {
        private int OrderID;
        private ProgressDialog progressDialog;
        private String DialogText;
        private Context context;
        private String addressType;

        public AddCustomerAddressType(Context context, int orderID, String address_type, String dialogText) {
            this.context = context;
            OrderID = orderID;
            DialogText = dialogText;
            addressType = address_type;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(DialogText);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            HeavyProcessAddressType();
            return "finish";
        }

        @Override
        protected void onPostExecute(String unused) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 0);
        }

        private void HeavyProcessAddressType() {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();

                final RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(Constants.URL).setConverter(new GsonConverter(gson))
                        .build();

                WebAPI api = restAdapter.create(WebAPI.class);
                api.set_address_type(OrderID, addressType, new Callback<TheJson>() {
                    @Override
                    public void failure(final RetrofitError error) {
                    }

                    @Override
                    public void success(TheJson theJson, Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                driver.ToastShowMessage("Address Type Updated!");
                            }
                        });
                    }
                });

            } catch (final Exception ex) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        for (int x = 0; x < 2; x++) {
                            driver.ToastShowMessage(ex.getMessage());
                        }
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Removes the doubled commas left by empty address parts in a single pass, so ",,," becomes
     * ",," and not ",".
     */
    public String validateAddress(String address){
        String noDup = address.replaceAll(",,", ",");
        noDup = noDup.replaceAll(", ,", ", ");
        return(noDup);
    }

    /**
     * Parses with US as the default region and returns the national format, e.g. "2125551234"
     * gives "(212) 555-1234"; text that fails to parse yields an empty string.
     */
    public String formatStringAsPhoneNumber(String string) {
        String phoneNumberNational = "";
        // Get an instance of `PhoneNumberUtil`.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Parse the number as a US number.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(string, "US");
            // Get the national format of the parsed phone number.
            phoneNumberNational = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return phoneNumberNational;
    }

    /**
     * Creates a uniquely named .png in the app's "ksw" files subfolder; createTempFile adds a
     * random part between the timestamped prefix and the suffix, so captures in the same second do
     * not collide.
     */
    public File createImageFile(Context myContext) throws IOException {
        String path = myContext.getFilesDir().getAbsolutePath() + File.separator + "ksw";
        File mFile = new File(path);
        if (!mFile.exists()) {
            mFile.mkdirs();
        }

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeTS =  timeStampFormat.format(new Date());
        String imageFileName = "ksw" + timeTS + "_";
        mFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                mFile      /* directory */
        );

        return mFile;
    }

}
