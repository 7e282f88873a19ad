/*
 * Lets the user record when a pair of lenses was first worn, works out a due date 13 days later
 * and schedules a wake-up broadcast for that date plus a chosen time of day. State lives in the
 * default SharedPreferences: the display strings "use" and "end", the due date's midnight
 * ("endcal0"), the alarm instant ("endcal", which is midnight plus "addtime"), the chosen hour and
 * minute, and the "alarm" on/off flag. The date picker, time picker and on/off radio group each
 * rewrite some of these keys. When the flag is "on", each of them re-arms the same
 * request-code-115 broadcast to ReceiverAlert, so the latest call wins. Above S_V2, the channel,
 * date and radio actions go through MainActivityPermissionsDispatcher, whose results return
 * through onRequestPermissionsResult.
 */
package bratevia.lensealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import hotchemi.android.rate.AppRate;

import java.util.Calendar;

public class MainActivity extends Activity {


    /**
     * date1 and date2 hold the "month/day" strings for the start and due dates, and date3 holds
     * the remaining-days count. alarmState mirrors the "alarm" preference: "on", "off", or
     * whatever default the reading site passes.
     */
    String date1,date2,date3,alarmState;
    TextView textDate,textDate2,textDate3,textState,textTime;
    Button btnSet,btnTime;
    RadioGroup rg;
    RadioButton radioOn,radioOff;
    DatePickerDialog datePickerDialog;
    SharedPreferences sp;
    /**
     * Days from the start date to the due date, so a start of Jan 25 gives a due date of Feb 7.
     */
    int addDay=13;
    /**
     * Time-of-day offset in milliseconds, 12 h = 43,200,000 by default. It is overwritten from the
     * "addtime" preference before each use.
     */
    Long addHour=12*1000*60*60L;

    /** Notification Channel Name */
    static final String CHANNEL_ID = "my_channel";

    private static final String TAG = "LensAlarm";

    //NativeAdView Setting
    private UnifiedNativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Admob初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        sp = PreferenceManager.getDefaultSharedPreferences(this);

        //通知チャンネル
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.S_V2) {
            MainActivityPermissionsDispatcher.createNotificationChannelWithPermissionCheck(this);
        }else{
            createNotificationChannel();
        }

        //AppRate追加
        createReviewDialog();


        //datepickerdialogthemeの適用
        Calendar cal = Calendar.getInstance();
        int yearp = cal.get(Calendar.YEAR);
        int monthp = cal.get(Calendar.MONTH);
        int dayp = cal.get(Calendar.DAY_OF_MONTH);
        // Created once with today's date and reused by showDatePicker. Its result goes to
        // DateSetListener, a field that is already initialised when the instance is constructed,
        // before onCreate runs.
        datePickerDialog=new DatePickerDialog(this,R.style.MyDatePickerDialogTheme,DateSetListener,yearp,monthp,dayp);

        btnSet=findViewById(R.id.btn);
        textDate=findViewById(R.id.ldate);//使い始め
        textDate2=findViewById(R.id.datefinl);//交換期限
        textDate3=findViewById(R.id.datereml);//残り
        textState=findViewById(R.id.alarmstate);
        rg=findViewById(R.id.radiogroup);
        radioOn=findViewById(R.id.radiobutton1);
        radioOff=findViewById(R.id.radiobutton2);
        textTime=findViewById(R.id.time_add);
        btnTime=findViewById(R.id.btn_time);

        //一度セットすれば、次以降も前回の日時を出しておく
        textDate.setText(sp.getString("use","-/-"));
        textDate2.setText(sp.getString("end","-/-"));

        //アラーム時刻
        int minute=sp.getInt("addminute",0);
        int hour=sp.getInt("addhour",12);
        if(minute<10) {
            textTime.setText(String.valueOf(hour) + " : 0" + String.valueOf(minute));
        }else{
            textTime.setText(String.valueOf(hour) + " : " + String.valueOf(minute));
        }
        //残り日数表示
        Calendar cal2 = Calendar.getInstance();
        addHour = sp.getLong("addtime",addHour);
        // Days until the due date's midnight, worked out as endcal minus the time offset, minus
        // now. A midnight 2.5 days ahead gives 2.5, shown as 3. A value of -1.5 shows as -1
        // because the cast truncates toward zero. With no endcal stored, the default of now gives
        // -addHour/day = -0.5, which is shown as 0.
        float date = ((sp.getLong("endcal",cal2.getTimeInMillis())-addHour)-cal2.getTimeInMillis())/(24*60*60*1000f);
        if(date<0){
            date3 =String.valueOf((int)date);
        }else {
            date3 = String.valueOf((int) date + 1);
        }
        textDate3.setText(date3+"days");


        // The radio is set before its listener is attached below, so restoring the saved state
        // does not call radioChanged and re-arm or cancel alarms. With no saved value, neither
        // button is checked.
        alarmState=sp.getString("alarm","null");
        if(alarmState.equals("on")){
            radioOn.setChecked(true);
            textState.setText( R.string.alarm_on);
        }else if(alarmState.equals("off")){
            radioOff.setChecked(true);
            textState.setText(R.string.alarm_off);
        }


        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Above S_V2 the date picker is reached only through the dispatcher's
                // permission-check wrapper.
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.S_V2) {
                    MainActivityPermissionsDispatcher.showDatePickerWithPermissionCheck(MainActivity.this);
                }else{
                    showDatePicker();
                }

            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same version split as the date button; radioChanged either arms or cancels both
                // alarms.
                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.S_V2) {
                    MainActivityPermissionsDispatcher.radioChangedWithPermissionCheck(MainActivity.this,checkedId);
                }else{
                    radioChanged(checkedId);
                }

            }
        });

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog d = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute){
                        //保存、表示処理
                        Long addTime=(hourOfDay*3600*1000+minute*60*1000)+0L;
                        sp.edit().putLong("addtime",addTime).commit();
                        sp.edit().putInt("addhour",hourOfDay).commit();
                        sp.edit().putInt("addminute",minute).commit();
                        if(minute<10) {
                            textTime.setText(String.valueOf(hourOfDay) + " : 0" + String.valueOf(minute));
                        }else{
                            textTime.setText(String.valueOf(hourOfDay) + " : " + String.valueOf(minute));
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());
                        //何日後にアラームを発生させるか
                        cal.add(Calendar.DATE, addDay);
                        // These fallbacks apply only when no date was ever picked: endcal defaults
                        // to now + 13 days, and endcal0 to that minus 12 h. The new alarm instant
                        // is the stored due-date midnight plus the new offset, so changing the
                        // time never moves the due date.
                        Long endcal=sp.getLong("endcal",cal.getTimeInMillis());
                        Long endcal0=sp.getLong("endcal0",endcal-43200000);
                        sp.edit().putLong("endcal",endcal0+addTime).commit();


                        //アラーム修正
                        alarmState=sp.getString("alarm","off");
                        if(alarmState.equals("on")){

                            // Using the same request code and intent as elsewhere yields a
                            // matching PendingIntent, so set replaces the pending alarm rather
                            // than adding a second one.
                            PendingIntent pi = getPending(MainActivity.this,115);

                            //アラーム設定
                            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                            am.set(AlarmManager.RTC_WAKEUP,  endcal0+addTime, pi);

                            Toast.makeText(MainActivity.this, "LensAlarm"+getString(R.string.set_time_on), Toast.LENGTH_LONG).show();

                        }else if(alarmState.equals("off")) {
                            Toast.makeText(MainActivity.this, "LensAlarm"+getString(R.string.set_time_off), Toast.LENGTH_LONG).show();
                        }

                    }
                }, 13, 0, true);
                d.show();
            }
        });

    }
    /**
     * Builds the broadcast for the due-date alarm. setRadioOff cancels it by rebuilding the same
     * intent with the same request code, so those two must stay in step.
     */
    private PendingIntent getPending(Context context,int id) {
        Intent intent = new Intent(context, ReceiverAlert.class);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcast to ReceiverFirst, always used with request code 0 both when arming and when
     * cancelling.
     */
    private PendingIntent getPendingF(Context context,int id) {
        Intent intent = new Intent(context, ReceiverFirst.class);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // Both store items open a store details page through the market: URI scheme.
        if (id == R.id.pro) {
            Uri uri = Uri.parse("market://details?id=bratevia.lensalarmpro");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        if (id == R.id.mail) {
            Uri uri = Uri.parse("market://details?id=bratevia.lensealarm");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        // Shows the permission_text explanation; the OK button only logs its button index.
        if (id == R.id.qa) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.qa));
            builder.setMessage(getString(R.string.permission_text));

            builder.setPositiveButton("OK", (dialog, which) -> Log.d("AlertDialog", "Positive which :" + which));

            builder.create();


            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creating a channel whose ID already exists does not add a second channel, so calling this
     * from onCreate and again on every onResume leaves a single channel.
     */
    public void createNotificationChannel() {

        // Notification Channel Name
        String channelName = getString(R.string.notification_channel_information);

        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Create Channel
        NotificationChannel channel =
                new NotificationChannel (CHANNEL_ID, channelName, importance
                );

        manager.createNotificationChannel(channel);

    }



    /**
     * Called directly at S_V2 and below; above that, it is called by the dispatcher after its
     * permission check.
     */
    public void showDatePicker() {
        datePickerDialog.show();
    }

    //datepickerリスナー
    DatePickerDialog.OnDateSetListener DateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                //日付設定時の処理
                public void onDateSet(DatePicker view,
                                      int year,int month,int day){

                    // The picker's month is 0-based, hence the +1: January 25 gives "1/25".
                    date1 = Integer.toString(month + 1) +"/"+ Integer.toString(day);

                    //交換期限をsp.commitする

                    Calendar cal2 = Calendar.getInstance();
                    // Starts from local midnight of the picked day with milliseconds zeroed, so
                    // endcal0 is an exact midnight. Adding 13 via DAY_OF_YEAR rolls across months
                    // and years, so Dec 25 becomes "1/7".
                    cal2.set(year, month, day,0,0,0);//DateSetListenerで設定した月日
                    cal2.set(Calendar.MILLISECOND, 0);

                    cal2.add(Calendar.DAY_OF_YEAR, addDay);
                    int year2 = cal2.get(Calendar.YEAR);
                    int month2 = cal2.get(Calendar.MONTH);
                    int day2 = cal2.get(Calendar.DAY_OF_MONTH);
                    date2 = Integer.toString(month2 + 1) + "/" + Integer.toString(day2);

                    //アラームの実行時間
                    addHour = sp.getLong("addtime",12*1000*60*60L);
                    Log.v(TAG,"addHour:"+addHour);
                    sp.edit().putString("use",date1).commit();
                    sp.edit().putString("end",date2).commit();
                    sp.edit().putLong("endcal",cal2.getTimeInMillis()+addHour).commit();
                    sp.edit().putLong("endcal0",cal2.getTimeInMillis()).commit();

                    textDate.setText(sp.getString("use","設定ボタンで"));
                    textDate2.setText(sp.getString("end","設定する"));



                    Calendar cal3=Calendar.getInstance();
                    // Counts from the due midnight itself, without the offset, so it agrees with
                    // the figure onCreate gets from endcal minus addtime.
                    Long add=cal2.getTimeInMillis()-cal3.getTimeInMillis();
                    float date=add/(24*3600*1000f); //Long型だとfloatにキャストできるが整数部分のみしか計算されない（1を超えない）
                    if(date<0){
                        date3= String.valueOf((int)date);
                    }else {
                        date3 = String.valueOf((int) date + 1);
                    }

                    textDate3.setText(date3+"days");


                    // Re-arms only when the saved flag is "on". The now + 13 days Calendar serves
                    // only as the fallback if endcal were absent.
                    alarmState=sp.getString("alarm","off");
                    if(alarmState.equals("on")){

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());
                        //何日後にアラームを発生させるか
                        cal.add(Calendar.DATE, addDay);

                        PendingIntent pi = getPending(MainActivity.this,115);

                        //アラーム設定
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.set(AlarmManager.RTC_WAKEUP,  sp.getLong("endcal",cal.getTimeInMillis()), pi);

                        Toast.makeText(MainActivity.this, "LensAlarm"+getString(R.string.toast_set_date_on), Toast.LENGTH_LONG).show();

                    }else if(alarmState.equals("off")) {
                        Toast.makeText(MainActivity.this, "LensAlarm"+getString(R.string.toast_set_date_off), Toast.LENGTH_LONG).show();
                    }


                }

            };
    /**
     * Registers launch counting with the rating library (30 days after install, 2 launches, 3-day
     * reminder). The dialog is considered only when the IS_NOTIFY_ONCE preference is true, and
     * nothing in this activity sets that key. Any exception is caught and dropped so onCreate
     * carries on.
     */
    private void createReviewDialog() {

        try {
            AppRate.with(this)
                    .setInstallDays(30)
                    .setLaunchTimes(2)
                    .setRemindInterval(3)
                    .setShowLaterButton(true)
                    .setDebug(false)
                    .monitor();

            if(sp.getBoolean("IS_NOTIFY_ONCE",false)) {
                Log.d(TAG,"start rating!");
                // Show a dialog if meets conditions
                AppRate.showRateDialogIfMeetsConditions(this);
            }
        }catch(Exception e){}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs on every return to the screen, so the channel exists even after notification data is
     * cleared while the app is in the background.
     */
    @Override
    public void onResume(){
        super.onResume();
        //通知チャンネル
        createNotificationChannel();
    }

    /**
     * Any id other than radiobutton1, including -1 when the check is cleared, is treated as off.
     */
    public void radioChanged(int id){
        if(id==R.id.radiobutton1){
            setRadioOn();
        }else{
            setRadioOff();
        }
    }

    /**
     * Saves "on", fades the hint in over 3 s, and arms the ReceiverAlert broadcast at endcal,
     * falling back to now + 13 days if no date was ever set. It also fires ReceiverFirst once at
     * the current time.
     */
    private void setRadioOn(){
        textState.setText("通知をONにしました\n通知設定は記憶されます。(Ver.2.0-)\n以後、日付けを設定するだけで通知します。");

        AlphaAnimation alpha = new AlphaAnimation(0.0f,1.0f);
        alpha.setDuration(3000);
        textState.startAnimation(alpha);

        sp.edit().putString("alarm","on").commit();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        //何日後にアラームを発生させるか
        cal.add(Calendar.DATE, addDay);
        PendingIntent pi = getPending(this,115);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP,  sp.getLong("endcal",cal.getTimeInMillis()), pi);

        //現在時刻でReceiverFirstのアラームをセット
        Calendar calf = Calendar.getInstance();
        calf.setTimeInMillis(System.currentTimeMillis());
        PendingIntent pif = getPendingF(this,0);
        AlarmManager am2 = (AlarmManager) getSystemService(ALARM_SERVICE);
        am2.set(AlarmManager.RTC_WAKEUP, calf.getTimeInMillis(), pif);
    }

    /**
     * Saves "off", fades the hint out over 3 s, and cancels both broadcasts. This works because
     * the rebuilt PendingIntents match those armed in setRadioOn by intent and request code.
     */
    private void setRadioOff() {
        textState.setText(R.string.setting_hint);

        AlphaAnimation alpha = new AlphaAnimation(1.0f,0.0f);
        alpha.setDuration(3000);
        textState.startAnimation(alpha);

        sp.edit().putString("alarm","off").commit();

        PendingIntent pi = getPending(this,115);
        PendingIntent pif = getPendingF(this,0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        AlarmManager amf = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);
        amf.cancel(pif);

    }
    /**
     * Toast shown when the notification permission is refused.
     */
    void showDeniedForNotification() {
        Toast.makeText(this, "通知が許可されなかったため、アプリの通知は正常に動作しません", Toast.LENGTH_SHORT).show();
    }
    /**
     * Same toast, then opens the system notification settings for the hard-coded package as a new
     * task.
     */
    void showNeverAskForNotification(){
        Toast.makeText(this, "通知が許可されなかったため、アプリの通知は正常に動作しません", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, "bratevia.lensealarm");
        startActivity(intent);
    }

    /**
     * Forwards the grant results to the dispatcher, which decides whether the wrapped action runs
     * or one of the refusal handlers above is used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }



}
