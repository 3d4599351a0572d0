/*
 * Holds the logged-in driver's state and a set of UI and time-formatting helpers. Construction
 * loads the driver id, email, availability and registration id from Settings into fields. Setters
 * change only these fields until Save writes all four back, and Refresh reloads them, dropping
 * unsaved changes. Dialogs and toasts are shown on the Context given at construction, and AskYesNo
 * reports a Yes press through the HollaBack callback. The string-returning Display methods take
 * server timestamps shaped like yyyy-MM-ddTHH:mm:ss.fff, shift them by the device zone's offset
 * and format them, returning an error text when anything throws.
 */
package com.driver.jolt.joltdriver.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.enums.Load;
import com.driver.jolt.joltdriver.enums.Prompt;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DriverUtil implements HollaBack{
    private Context context;
    private HollaBack callback;
    private Settings settings;

    private int id ;
    private String email ;
    private boolean available;
    private String google_ProjectID = "YOUR_GOOGLE_PROJECT_ID";
    private String google_ProjectNumber = "YOUR_GOOGLE_PROJECT_NUMBER";
    private String google_API_Key = "YOUR_GOOGLE_API_KEY";

    /**
     * Push registration id. It is loaded from Settings and written back only by Save.
     */
    private String google_RegistrationId;

    /**
     * The given callback receives the Yes answers from AskYesNo. The stored values are read at
     * once through getLocalData.
     */
    public DriverUtil(Context context, HollaBack callback) {
        this.context = context;
        this.callback = callback;
        this.settings = new Settings(context);
        this.getLocalData();
    }

    /**
     * The callback here is this instance, whose HollaBack methods do nothing, so AskYesNo's Yes
     * button only closes the dialog.
     */
    public DriverUtil(Context context) {
        this.context = context;
        this.callback = this;
        this.settings = new Settings(context);
        this.getLocalData();
    }

    public String getGoogle_RegistrationId() {
        return google_RegistrationId;
    }

    public void setGoogle_RegistrationId(String google_RegistrationId) {
        this.google_RegistrationId = google_RegistrationId;
    }

    public String getGoogle_ProjectID() {
        return google_ProjectID;
    }

    public String getGoogle_ProjectNumber() {
        return google_ProjectNumber;
    }

    public String getGoogle_API_Key() {
        return google_API_Key;
    }

    /**
     * Copies the four stored values into the fields. A driver id that was never saved comes back
     * as 0 because Settings defaults it to "0".
     */
    private void getLocalData(){
        this.id = settings.getDriverID();
        this.email = settings.getEmail();
        this.available = settings.getAvailable();
        this.google_RegistrationId = settings.getRegistrationId();
    }

    public boolean getAvailable() {
        return this.available;
    }

    public void setAvailable(boolean tf){
        this.available = tf;
    }

    public int getDriverId() {
        return this.id;
    }

    public void setDriverId(int i){
        this.id = i;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email){
        this.email = email;
    }

    /**
     * Any nonzero id counts as logged in. 0 is the value read when no id has been saved.
     */
    public boolean isDriverLoggedIn(){
        if (id == 0)
            return false;
        else
            return true;
    }

    /**
     * Swaps in a Settings bound to the new Context and rereads the stored values, so setter calls
     * not yet saved are lost.
     */
    public void Refresh(Context context){
        this.settings = new Settings(context);
        this.getLocalData();
    }

    /**
     * Writes all four fields back. Availability goes through the boolean SaveSetting, which
     * commits synchronously, while the string values are applied in the background.
     */
    public void Save(){
        this.settings.setEmail(this.email);
        this.settings.setDriver(this.id);
        this.settings.setAvailable(this.available);
        this.settings.setRegistrationId(google_RegistrationId);
    }

    /**
     * Length is checked on the untrimmed text: "   " fails the first test and a 51-character
     * password fails the second. A null password throws rather than returning false.
     */
    public boolean isPasswordValid(String password) {
        if (password.trim().length() == 0)
            return false;
        else if (password.length() > 50)
            return false;
        else
            return true;
    }

    /**
     * Null and empty both return false before the platform email pattern is tried.
     */
    public boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    public void ShowMessage(final String title, final String message, boolean isError) {
        this.ShowMessage(title, message, isError, false);
    }

    /**
     * An error (isError true) shows a red title and OK button. OK only dismisses the dialog.
     */
    public void ShowMessage(final String title, final String message, boolean isError, boolean Kill) {
            final Dialog alertDialog = new Dialog(this.context);
            alertDialog.setContentView(R.layout.messagebox);
            Button okButton = (Button) alertDialog.findViewById(R.id.OKButton);
            TextView messageView = (TextView) alertDialog.findViewById(R.id.txtMessage);

            if (isError){
                // ERROR
                alertDialog.setTitle(Html.fromHtml("<font color='red'>" + title + "</font>"));
                okButton.setBackgroundColor(Color.RED);
                // For error dialogs the title divider is looked up by its platform resource name
                // and painted black.
                int titleDividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                alertDialog.findViewById(titleDividerId).setBackgroundColor(this.context.getResources().getColor(R.color.black));
            }else
                // Normal Message
                alertDialog.setTitle(title);

            messageView.setText(message);
            okButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }});

            alertDialog.show();
    }

    /**
     * Long toast centred on the screen.
     */
    public void ToastShowMessage(String message){
        Toast t = Toast.makeText(this.context,message, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        t.show();
    }

    /**
     * Short toast at the bottom of the screen instead of the long centred one.
     */
    public void ToastShowMessage(String message, boolean suppress){
        Toast t = Toast.makeText(this.context,message, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.BOTTOM, 0, 0);
        t.show();
    }


    public void AskYesNo(Prompt prompt) {
        // With the empty extra, a Change_Email message has its ### replaced by nothing.
        this.AskYesNo(prompt, "");
    }

    public void AskYesNo(Prompt prompt,String message_extra) {
        final Dialog alertDialog = new Dialog(this.context);
        alertDialog.setContentView(R.layout.yesnoprompt);
        Button noButton = (Button) alertDialog.findViewById(R.id.NoButton);
        Button yesButton = (Button) alertDialog.findViewById(R.id.YesButton);
        TextView messageView = (TextView) alertDialog.findViewById(R.id.txtMessage);

        String title;
        String message;

        if (prompt == Prompt.Change_Email) {
            title = this.context.getResources().getString(R.string.Prompt_ChangeEmail_Title);
            // The trimmed extra replaces every ### in the Change_Email message. A null extra
            // throws here.
            message = this.context.getResources().getString(R.string.Prompt_ChangeEmail_Message).replace("###",message_extra.toString().trim());
        }else if (prompt == Prompt.Log_Off) {
            title = this.context.getResources().getString(R.string.Prompt_Logoff_Title);
            message = this.context.getResources().getString(R.string.Prompt_Loggoff_Message);}
        else if (prompt == Prompt.Forgot_Password) {
            title = this.context.getResources().getString(R.string.Prompt_forgot_password_Title);
            message = this.context.getResources().getString(R.string.Prompt_forgot_password_server_message_yesno);}
        else {title = this.context.getResources().getString(R.string.Prompt_Default_Title);
            message = this.context.getResources().getString(R.string.Prompt_Default_Message);}

        alertDialog.setTitle(title);
        messageView.setText(message);
        noButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }});

        yesButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the callback runs. Change_Email passes an
                        // empty message, and only Log_Off, Change_Email and Forgot_Password reach
                        // the callback.
                        alertDialog.dismiss();
                        if (prompt==Prompt.Log_Off)
                            callback.logOut(true);
                        else if (prompt==Prompt.Change_Email)
                            callback.updateEmail(true,"");
                        else if (prompt==Prompt.Forgot_Password)
                            callback.sendPassword(true);
                    }});

        alertDialog.show();


    }

    /**
     * Returns "" for null or empty input and "TIME ERROR" for any exception, including input
     * without ".", where substring(0, -1) throws. The text before the first "." has its T replaced
     * by a space and is parsed in the device zone.
     */
    public String DisplayLongDate(String strDateTime){
        String tmpDate="";
        String dayofweek="";
        int mth;
        int day;
        int yr;
        String MonthName="";

        try{

            if ((strDateTime!=null) && (!strDateTime.equals(""))){
                int pos=strDateTime.indexOf(".");
                strDateTime=strDateTime.substring(0, pos);
                strDateTime=strDateTime.replace("T", " ");
                DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                DateTime dt = fmt.parseDateTime(strDateTime);
                // The device zone's offset at that instant is added before the calendar date is
                // taken, so the date matches the local time DisplayTime shows.
                dt=dt.plusMillis(TimeZone.getDefault().getOffset(dt.withZoneRetainFields(DateTimeZone.UTC).getMillis()));
                Calendar cal = Calendar.getInstance();
                // Only year, month and day are set, with Calendar months counted from 0. The
                // weekday is then computed from that date.
                cal.set(dt.getYear(), dt.getMonthOfYear()-1, dt.getDayOfMonth());

                day= cal.get(Calendar.DAY_OF_MONTH);
                dayofweek="";
                // Weekday names are fixed English strings, while the month name below comes from
                // the default locale's DateFormatSymbols.
                switch(cal.get(Calendar.DAY_OF_WEEK)){
                    case Calendar.SUNDAY:dayofweek="Sunday";break;
                    case Calendar.MONDAY:dayofweek="Monday";break;
                    case Calendar.TUESDAY:dayofweek="Tuesday";break;
                    case Calendar.WEDNESDAY:dayofweek="Wednesday";break;
                    case Calendar.THURSDAY:dayofweek="Thursday";break;
                    case Calendar.FRIDAY:dayofweek="Friday";break;
                    case Calendar.SATURDAY:dayofweek="Saturday";break;}

                mth=cal.get(Calendar.MONTH);
                DateFormatSymbols dfs = new DateFormatSymbols();
                String[] months = dfs.getMonths();
                MonthName=months[mth];


                yr=cal.get(Calendar.YEAR);

                // The result is the weekday, a comma and two spaces, the month name, the day, a
                // comma and the year.
                tmpDate=dayofweek + ",  " + MonthName + " " +  String.valueOf(day) +", " + String.valueOf(yr);
            }

        }catch(Exception e){  tmpDate="TIME ERROR";  }

        return tmpDate;
    }

    /**
     * Parses the same way as DisplayLongDate, with the same "" and "TIME ERROR" results, then
     * formats the shifted time on a 12-hour clock with no leading zero on the hour.
     */
    public String DisplayTime(String strDateTime){

        String tmpDate="";

        DateTime dt;

        String hours="";
        String minutes="";
        String ampm="";

        try{

            if ((strDateTime!=null) && (!strDateTime.equals(""))){

                int pos=strDateTime.indexOf(".");
                strDateTime=strDateTime.substring(0, pos);
                strDateTime=strDateTime.replace("T", " ");


                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                dt=formatter.parseDateTime(strDateTime);




                //  TimeZone  - Day Light Savings time check.
                TimeZone timezone= new GregorianCalendar().getTimeZone();
                SimpleDateFormat  format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                // The offset is the device zone's offset at the parsed (UTC) time, so daylight
                // saving follows that day, in whole minutes, so a +5:30 zone shifts by 5:30.
                int offset = timezone.getOffset(dt.withZoneRetainFields(DateTimeZone.UTC).getMillis());
                long MIN = TimeUnit.MINUTES.convert(offset, TimeUnit.MILLISECONDS);

                // shift to local time, DST included in offset
                dt=dt.plusMinutes((int)MIN);


                // Hour 12 gives pm and hour 0 gives "12 am". Hours 1 to 11 stay am, and hours 13
                // to 23 lose 12 and become pm. For example, 13:05 after the shift gives "1:05 pm".
                int hr=dt.getHourOfDay();
                if (hr==12) {
                    ampm="pm";
                    hours=String.valueOf(dt.getHourOfDay());
                }else if (dt.getHourOfDay()==0){
                    hours="12";ampm="am";}
                else if (dt.getHourOfDay()<12){
                    hours=String.valueOf(dt.getHourOfDay());
                    ampm="am";}
                else if (dt.getHourOfDay()>12){
                    hours=String.valueOf(dt.getHourOfDay() - 12);ampm="pm";}

                tmpDate= tmpDate + hours + ":";


                // Minutes below 10 get a leading zero, so 9:07 prints as "9:07 am" rather than
                // "9:7 am".
                if (dt.getMinuteOfHour() < 10)
                    minutes="0" + String.valueOf(dt.getMinuteOfHour());
                else
                    minutes=String.valueOf(dt.getMinuteOfHour());

                tmpDate= tmpDate + minutes;

                tmpDate= tmpDate + " " + ampm;
            }

        }catch(Exception e){  tmpDate="TIME ERROR";  }

        return tmpDate;
    }

    /**
     * Parses a date-only string as midnight in the device zone and returns the minutes from that
     * midnight until now. The result is negative before that midnight and positive after it, so an
     * expiry of midnight yesterday gives 2160 at noon today. Unparseable input throws, since
     * nothing here catches it.
     */
    public int DisplayExpirationTimeDifference(String strDateTime){
        DateTime dt;
        DateTime dt_current;

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        dt=formatter.parseDateTime(strDateTime);

        long today = new Date().getTime();
        dt_current= new DateTime();


        return Minutes.minutesBetween(dt, dt_current).getMinutes();

    }

    /**
     * Builds one of three labels from a server timestamp. With DisplayTotal it gives the elapsed
     * time; otherwise it gives the due time and the time left if that time is ahead, or the
     * overdue time. INCLUDE_ORDERNUMBER appends a new line with the order number. Any exception,
     * such as a null argument or a timestamp without ".", returns "TIME ERROR :(".
     */
    public String DisplayDeliveryTime(String strDateTime, String TIME_PREP, int OrderID, boolean DisplayTotal, boolean INCLUDE_ORDERNUMBER){

        String tmpDate="";
        String tmpTotal="";
        String hours="";
        String minutes="";

        DateTime dt;
        DateTime dt_current;

        try{

            int pos=strDateTime.indexOf(".");
            strDateTime=strDateTime.substring(0, pos);
            strDateTime=strDateTime.replace("T", " ");


            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            dt=formatter.parseDateTime(strDateTime);




            //  TimeZone  - Day Light Savings time check.
            TimeZone timezone= new GregorianCalendar().getTimeZone();
            SimpleDateFormat  format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            // This is the same offset as in DisplayTime, in whole minutes, also taken at the
            // parsed time.
            int offset = timezone.getOffset(dt.withZoneRetainFields(DateTimeZone.UTC).getMillis());
            long MIN = TimeUnit.MINUTES.convert(offset, TimeUnit.MILLISECONDS);

            dt=dt.plusMinutes((int)MIN);

            // Prep time is added only for the due-time labels. It is parsed as a float and
            // truncated, so "12.7" adds 12 minutes, and non-numeric text ends in the error label.
            if (!TIME_PREP.equals("")){
                if (!DisplayTotal) //  Prep time added
                    dt=dt.plusMinutes(Integer.parseInt(String.valueOf((int)Float.parseFloat(TIME_PREP))));
            }

            dt_current= new DateTime();

            // Whole minutes from now until the due time, negative once it has passed. The sign is
            // dropped below; dt.isAfter still tells past from future.
            long diff = Minutes.minutesBetween(dt_current, dt).getMinutes();

            Log.d("","");

            // Determine if to include Order if Not Specified
            String strOrderID="";
            if (INCLUDE_ORDERNUMBER)strOrderID= "\nOrder #" + String.valueOf(OrderID);

            String tmpMin="";
            int hr=dt.getHourOfDay();
            String ampm="am";
            if (hr==12) {
                ampm="pm";
                hours=String.valueOf(dt.getHourOfDay());
            }else if (dt.getHourOfDay()==0){
                hours="12";ampm="am";}
            else if (dt.getHourOfDay()<12){
                hours=String.valueOf(dt.getHourOfDay());
                ampm="am";}
            else if (dt.getHourOfDay()>12){
                hours=String.valueOf(dt.getHourOfDay() - 12);ampm="pm";}

            tmpDate= tmpDate + hours + ":";


            if (dt.getMinuteOfHour() < 10)
                minutes="0" + String.valueOf(dt.getMinuteOfHour());
            else
                minutes=String.valueOf(dt.getMinuteOfHour());
            tmpDate= tmpDate + minutes;
            tmpDate= tmpDate + " " + ampm;


            diff=Math.abs(diff);

            // Buckets are up to 120 minutes, under a day in hours, and a day or more in days.
            // diff/60 is integer division before Math.round, so 179 minutes gives "2 hours".
            if (Math.abs(diff) <= 120){
                tmpMin=String.valueOf(Math.abs(diff)) + " minutes";
            }else if ((diff>120) && (Math.abs(diff)<24*60)){
                tmpMin=String.valueOf(  Math.round(diff/60  )) + " hours";
            }else if ((Math.abs(diff)>=(24*60))){
                tmpMin=String.valueOf( Math.round(diff/(24*60))) + " days";
            }




            // With order 12 included, a due time of 1:05 pm that is 45 minutes ahead gives "1:05
            // pm (45 minutes) " followed by a new line and "Order #12". The same 45 minutes past
            // gives "45 minutes overdue." before the order line.
            if (DisplayTotal){
                tmpTotal=tmpMin + " elapsed total " +  strOrderID;
            }else if (dt.isAfter(dt_current)==true)
                tmpTotal=tmpDate + " (" + tmpMin  +  ") " + strOrderID;
            else
                tmpTotal=tmpMin + " overdue." + strOrderID;

        }catch(Exception e){
            tmpTotal="TIME ERROR :(";
        }


        return tmpTotal;
    }

    /**
     * Accepts anything Double.parseDouble takes, including surrounding whitespace, exponents such
     * as "1e3", "NaN" and "Infinity". A null argument throws NullPointerException, which is not
     * caught here.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Each character is drawn independently from the 26 lowercase letters. A count of 0 gives "",
     * and a negative count throws NegativeArraySizeException.
     */
    public static String generateRandomString(int numchars){
        Random randomGenerator = new Random();
        final String CHARS = "abcdefghijklmnopqrstuvwxyz";

        char[] text = new char[numchars];
        for (int i = 0; i < numchars; i++)
        {
            text[i] = CHARS.charAt(randomGenerator.nextInt(CHARS.length()));
        }
        return new String(text);
    }

    @Override
    public void refreshListAdapter(String state, int position, String storeInstructions, String retailerID) {

    }

    @Override
    public void logOut(boolean confirmed) {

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

    @Override
    public void updateEmail(boolean updatePressed, String message) {

    }

    @Override
    public void sendPassword(boolean updatePressed) {

    }

    @Override
    public void highLightButton(Load loadType) {

    }
}
