/*
 * Measures the area and perimeter of a walked outline from fused location fixes, shows the results
 * in metric and imperial units, and offers them by email together with a GPX track.
 * onLocationChanged only records the latest coordinates. A positioncheck worker samples them every
 * 200 ms, stores each changed fix as a Pos_Element while collect is set, and, once the stop button
 * sets collected, turns the stored points into area, perimeter, UI text and GPX. A checkgps worker
 * warns every ten seconds while the GPS provider is off, once permission and location services are
 * known. The click handlers and that worker share the flags collect, collected and collect_single,
 * the point array e and its index i, and the activity's own lock keeps the storing step apart from
 * the stop step. The location client is built in onCreate but connected by positioncheck only
 * after permission_granted is set, and onConnected then asks for updates with the request
 * positioncheck configured.
 */
package com.jalderia.deviceloc1;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own connection callback, connection-failure listener and fused location listener, so
 * the client built in onCreate reports back to this instance.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // volatile: the checkgps thread polls it until onConnected or the permission answer sets it.
    public volatile LocationManager lm;
    /**
     * Display size in pixels, read in onCreate to size the start and set-point buttons.
     */
    int screenwidth;
    int screenheight;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Static, so once set it stays set for later instances of this activity in the same process;
     * positioncheck waits for it before connecting the client.
     */
    public static boolean permission_granted = false;

    /**
     * Set by positioncheck right after its connect call, so each instance connects the client at
     * most once.
     */
    public boolean googleapiclient_started = false;
    /**
     * Becomes true once updates are requested in onConnected or permission is granted in the
     * result callback; checkgps polls only while this and permission_granted are both true.
     */
    public static boolean locationservices_started = false;

    public TextView area;
    public TextView perimeter;
    public TextView area_squarefeet;
    public TextView length_feet;
    public TextView area_acre;
    public TextView area_hectare;
    public TextView length_yards;

    /**
     * Buffer of measured points; while collecting, i is the next free slot, and after the stop
     * button it is the index of the last point. The whole buffer is nulled after each result
     * rather than points being removed one by one.
     */
    public Pos_Element e[] = new Pos_Element[100000];
    /**
     * collect makes positioncheck store fixes while set; collected is set by stop and cleared by
     * positioncheck once it has computed the result.
     */
    public boolean collect = false;
    public boolean collected = false;
    /**
     * True while the start button shows GPS WALK, so its next press begins or resumes a walk
     * rather than pausing it.
     */
    public boolean button_start_waiting = true;
    /**
     * When set, the next valid fix is stored even if it equals the last stored one, and
     * positioncheck clears collect on that same pass whether or not a point was stored.
     */
    public boolean collect_single = false;
    /**
     * True at start-up and after each result, so the old figures are cleared only once per new
     * measurement.
     */
    public boolean ready_for_reset = true;

    /**
     * HTML list of stored points shown in gps_position; clear_fields resets it to the heading and
     * positioncheck appends to it.
     */
    String gpstext_src =  "";
    /**
     * Full GPX document, rebuilt after each result and appended to the email text by sendEmail.
     */
    String gpx_string_complete =  "";
    /**
     * The GPX is joined from a fixed header (part1), the timestamp (part2), the track header
     * (part3), one trkpt line per point (part4) and the closing tags (part5).
     */
    String gpx_string_part1 =  "";
    String gpx_string_part2 =  "";
    String gpx_string_part3 =  "";
    String gpx_string_part4 =  "";
    String gpx_string_part5 =  "";
    String gpx_string_date = "";

    /**
     * Result text for the email; reset by positioncheck and filled in by the runnables it posts to
     * the result views.
     */
    String email_body = "";

    Spanned gpstext;
    public TextView gps_position;

    /**
     * Results in square metres and metres plus their conversions; written by positioncheck and
     * read by the runnables it posts to the UI thread.
     */
    double Area = 0;
    double Perimeter = 0;
    double Area_sqft = 0;
    double Perimeter_ft = 0;
    double Area_acres = 0;
    double Area_hectare = 0;
    double Perimeter_yards = 0;
    /**
     * Latest fix from onLocationChanged; zero means no fix has arrived yet, and positioncheck
     * stores nothing while either value is zero.
     */
    public double newLatitude = 0;
    public double newLongitude = 0;
    /**
     * Coordinates of the last stored point, compared with the latest fix so a repeated fix is not
     * stored twice.
     */
    public double oldLatitude = 0;
    public double oldLongitude = 0;
    /**
     * Loop flag for both worker threads: set in onCreate before they start, cleared when the
     * activity is destroyed or the app exits.
     */
    public boolean running = false;
    public int i = 0;
    /**
     * j and h are the previous and current point indices of the area loop; kept as fields and
     * reset to 0 after each result.
     */
    public int j = 0;
    public int h = 0;

    public Location mLastLocation;
    public GoogleApiClient mGoogleApiClient;
    public LocationRequest mLocationRequest = new LocationRequest();
    String mLatitude;
    String mLongitude;
    String changedLatitude;
    String changedLongitude;
    public Location changedLocation;

    private AdView mAdView;

    /**
     * Number of app starts kept in the preferences; onBackPressed shows the rating dialog only
     * when it equals 3.
     */
    int app_start_count = 0;

    /**
     * Shows an explanation dialog and then the system request whenever fine location is missing,
     * so every button press can prompt again; the answer arrives in onRequestPermissionsResult
     * with code 99. If the permission is already held it only sets permission_granted, which lets
     * positioncheck connect the client.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                        }
                    })
                    .create()
                    .show();
        } else {
            permission_granted = true;
        }
    }

    /**
     * A mailto: URI with ACTION_SENDTO limits the chooser to apps that handle mail; the send
     * button passes an empty address, so the user enters the recipient. The body is the result
     * text followed by the GPX document, and when no app can take the intent a toast is shown
     * instead.
     */
    private void sendEmail(String email) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"+email));
        intent.putExtra(Intent.EXTRA_SUBJECT, "GPS area measure");
        intent.putExtra(Intent.EXTRA_TEXT, email_body+gpx_string_complete);

        try {
            startActivity(Intent.createChooser(intent, "Send email using..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    public void rateApp() {
        try {
            startActivity(rateIntentForUrl("market://details"));
        }
        catch (ActivityNotFoundException e) {
            startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"));
        }
    }

    /**
     * NO_HISTORY keeps the store page off the back stack, and MULTIPLE_TASK with NEW_DOCUMENT (API
     * 21 and up) or CLEAR_WHEN_TASK_RESET (older) keeps it from being stacked inside this app's
     * task.
     */
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing running ends both worker loops on their next check; the client stops sending
        // positions to this activity.
        running = false;
        // Updates can be removed only from a connected client; disconnect is called either way.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
        finish();
    }

    /**
     * Resets every result view to 0 and the position list to its heading. Each change is posted to
     * the view's queue, so it runs on the UI thread after the current click handler returns.
     */
    public void clear_fields() {
        area.post(new Runnable() {
            @Override
            public void run() {
                area.setText("0"); area.invalidate(); }} );
        area_acre.post(new Runnable() {
            @Override
            public void run() {
                area_acre.setText("0"); area_acre.invalidate(); }} );
        area_hectare.post(new Runnable() {
            @Override
            public void run() {
                area_hectare.setText("0"); area_hectare.invalidate(); }} );
        area_squarefeet.post(new Runnable() {
            @Override
            public void run() {
                area_squarefeet.setText("0"); area_squarefeet.invalidate(); }} );
        perimeter.post(new Runnable() {
            @Override
            public void run() {
                perimeter.setText("0"); perimeter.invalidate(); }} );
        length_feet.post(new Runnable() {
            @Override
            public void run() {
                length_feet.setText("0"); length_feet.invalidate(); }} );
        length_yards.post(new Runnable() {
            @Override
            public void run() {
                length_yards.setText("0"); length_yards.invalidate(); }} );
        gps_position.post(new Runnable() {
            @Override
            public void run() {
                // Resetting the source string drops the points listed for the previous
                // measurement; positioncheck appends new ones to it.
                gpstext_src = "<b>GPS-Position</b>";
                gpstext = Html.fromHtml(gpstext_src);
                gps_position.setText(gpstext); gps_position.invalidate(); }} );
    }

    /**
     * Counts the start, loads the ad, lays out and wires the four buttons, builds the location
     * client and starts both worker threads. No point is stored until permission is granted, the
     * client connects and a button sets collect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // commit writes synchronously, so the count is saved before the layout is built.
        SharedPreferences appstart_prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = appstart_prefs.edit();
        // A missing key reads as 0, so the first start saves 1; the rating answers store negative
        // values to delay the next prompt.
        app_start_count = appstart_prefs.getInt("deviceloc1_start_count", 0);
        app_start_count++;
        editor.putInt("deviceloc1_start_count", app_start_count);
        editor.commit();

        setContentView(R.layout.activity_main);

        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenheight = displayMetrics.heightPixels;
        screenwidth = displayMetrics.widthPixels;

        final Button button_start = findViewById(R.id.button_start);
        final Button button_stop = findViewById(R.id.button_stop);
        final Button button_setgps = findViewById(R.id.button_setgps);
        final Button button_send = findViewById(R.id.button_send);

        // 40% and 60% of the screen width; e.g. a 1080-pixel screen gives 432 and 648 pixels.
        button_start.setWidth((int)(screenwidth*0.4));
        button_setgps.setWidth((int)(screenwidth*0.6));

        button_start.setEnabled(true);
        button_stop.setEnabled(false);
        button_setgps.setEnabled(true);
        button_send.setEnabled(true);

        // Send stays hidden until stop has produced a result.
        button_send.setVisibility(View.INVISIBLE);
        button_start_waiting = true;
        // Toggles between walking and paused. Resuming keeps i and the stored points, so a paused
        // walk continues the same outline; stop stays enabled while paused so the walk can still
        // be closed.
        button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkLocationPermission();

                // The first press after a result, or after start-up, clears the old figures; later
                // presses in the same measurement leave them.
                if (ready_for_reset) { clear_fields(); ready_for_reset = false; }
                if (button_start_waiting) {
                    button_start_waiting = false;
                    collect = true;
                    collected = false;
                    // Clearing collect_single makes positioncheck store only changed fixes and
                    // keeps collect set across its passes.
                    collect_single = false;
                    button_stop.setEnabled(true);
                    button_setgps.setEnabled(false);
                    button_start.setText("PAUSE");
                    button_send.setVisibility(View.INVISIBLE);
                } else {
                    button_start_waiting = true;
                    collect = false;
                    button_setgps.setEnabled(true);
                    button_send.setVisibility(View.INVISIBLE);
                    button_start.setText("GPS WALK");
                }
            }
        });

        // Ends the measurement and hands the stored points to positioncheck, which computes the
        // result on its next pass and then empties the buffer.
        button_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkLocationPermission();

                // After each store, i has already moved past the last point; stepping back makes i
                // the index of the last point, which the area loop relies on. The lock keeps a
                // point that positioncheck is storing from landing between these steps.
                synchronized (MainActivity.this) {
                    i--;
                    collect = false;
                    collected = true;
                }
                button_start.setEnabled(true);
                button_stop.setEnabled(false);
                button_setgps.setEnabled(true);
                button_send.setVisibility(View.VISIBLE);
                button_start.setText("GPS WALK");
                button_start_waiting = true;
                ready_for_reset = true;
            }
        });


        // Adds one point at the current position: positioncheck stores the next valid fix even if
        // unchanged, lists it in blue and then clears collect. Start and stop are enabled so the
        // user can go on walking or close the outline.
        button_setgps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkLocationPermission();
                if (ready_for_reset) { clear_fields(); ready_for_reset = false; }

                collect = true;
                collected = false;
                collect_single = true;
                button_start.setEnabled(true);
                button_stop.setEnabled(true);
                button_send.setVisibility(View.INVISIBLE);
            }
        });

        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail("");
            }
        });

        //Building API Client
        if (mGoogleApiClient == null) {
            // Built once here but connected by positioncheck only after permission_granted is
            // true.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        area = findViewById(R.id.area_m2);
        perimeter = findViewById(R.id.length_m);
        area_squarefeet = findViewById(R.id.area_squarefeet);
        length_feet = findViewById(R.id.length_feet);
        area_acre = findViewById(R.id.area_acre);
        area_hectare = findViewById(R.id.area_hectare);
        length_yards = findViewById(R.id.length_yards);
        gps_position = findViewById(R.id.gps_position);
        gps_position.setMovementMethod(new ScrollingMovementMethod());

        gpstext_src = "<b>GPS-Position</b>";
        gpstext = Html.fromHtml(gpstext_src);
        gps_position.setText(gpstext);

        running = true;

        // Both workers run until running is cleared; positioncheck also owns connecting the
        // client, so nothing connects without it.
        new Thread(new positioncheck()).start();

        new Thread(new checkgps()).start();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after positioncheck's connect succeeds. Updates are requested only if fine location
     * is held; otherwise only the permission dialog is shown.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        } else {
            permission_granted = true;
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Delivers fixes to onLocationChanged at the rates positioncheck set in
            // mLocationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            locationservices_started = true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * A grant sets both flags, which lets positioncheck connect and checkgps start polling; lm is
     * fetched here only if onConnected has not already done so. A refusal or a cancelled request
     * closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!locationservices_started) {
                        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    }
                    permission_granted = true;
                    locationservices_started = true;
                } else {
                    permission_granted = false;
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Only records the newest fix; positioncheck samples newLatitude and newLongitude every 200
     * ms, so fixes arriving in between are replaced before they are seen.
     */
    @Override
    public void onLocationChanged(Location location) {
        changedLocation = location;
        changedLatitude = String.valueOf(changedLocation.getLatitude());
        newLatitude = changedLocation.getLatitude();
        changedLongitude = String.valueOf(changedLocation.getLongitude());
        newLongitude = changedLocation.getLongitude();
    }

    /**
     * On the third app start the back key opens a rating dialog; otherwise it stops the workers
     * and ends the process at once.
     */
    @Override
    public void onBackPressed() {
        if(app_start_count == 3) {
            AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
            popDialog.setTitle("Rate my app ?"); // TITLE OF ALERTDAILOGBOX
            popDialog.setMessage("How do you like it?"); // MESSAGE OF ALERTDAILOGBOX
            popDialog.setPositiveButton("Rate now",
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            rateApp();

                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();

                            // The stored count is incremented on each start and the prompt
                            // reappears only at exactly 3, so -1000 means 1003 more starts.
                            editor.putInt("deviceloc1_start_count", -1000);
                            editor.commit();
                        }
                    });
            popDialog.setNeutralButton("Ask me later",
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();

                            // -2 brings the prompt back on the fifth start from now (-1, 0, 1, 2,
                            // 3).
                            editor.putInt("deviceloc1_start_count", -2);
                            editor.commit();
                        }
                    });
            popDialog.setNegativeButton("Leave me alone!",
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();

                            // -100 delays the prompt by 103 starts.
                            editor.putInt("deviceloc1_start_count", -100);
                            editor.commit();
                        } });

            // Any answer dismisses the dialog; the app ends after it.
            popDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            running = false;
                            System.exit(0);
                        } });

            popDialog.create();
            popDialog.show();
        } else {
            Log.v("**onbackpressed else**","onbackpressed else");
            running = false;
            System.exit(0);
        }


    }

    /**
     * Each pass first connects the client if permission is known, then sleeps 200 ms, then stores
     * a point under the activity lock, and finally, outside the lock, evaluates the outline when
     * stop has set collected.
     */
    class positioncheck implements Runnable {
        public void run() {
            Log.v("****positioncheck****", "ffff");
            while (running) {

                Log.v("**** inside mgoogleapi ", String.valueOf(permission_granted) + " " + String.valueOf(googleapiclient_started));
                // The client connects only after permission is granted, once per activity. onConnected
                // later reads mLocationRequest, so the 1000/200 ms high-accuracy request is set here.
                if (mGoogleApiClient != null && !googleapiclient_started && permission_granted) {
                    Log.v("****positioncheck_in**", "ffff");
                    mGoogleApiClient.connect();
                    mLocationRequest = new LocationRequest();
                    mLocationRequest.setInterval(1000);       // in milliseconds
                    mLocationRequest.setFastestInterval(200);
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    googleapiclient_started = true;
                }

                try {Thread.sleep(200);} catch (InterruptedException e) { e.printStackTrace();}

                // store a position only if it changed, unless a single point was requested
                synchronized (MainActivity.this) {
                    // Needs collection on, a real fix with both coordinates non-zero, and a change
                    // from the last stored point, except that a single-point request skips the
                    // change test.
                    if (collect == true && newLatitude != 0 && newLongitude != 0
                            && (oldLatitude != newLatitude || oldLongitude != newLongitude || collect_single == true)) {

                        e[i] = new Pos_Element();

                        // Turns degrees into metres by multiplying by the length of one degree at
                        // the fix's latitude; 0.0174532... is pi/180 for the cosines. At the
                        // equator one degree of latitude gives 111132.92 - 559.82 + 1.175 - 0.0023
                        // = about 110574.27 m, and one degree of longitude 111412.84 - 93.5 +
                        // 0.118 = about 111319.46 m.
                        double metric_latitude = newLatitude * (111132.92 - 559.82 * Math.cos(2 * newLatitude * 0.01745329251994329576923690768489) +
                                1.175 * Math.cos(4 * newLatitude * 0.01745329251994329576923690768489) -
                                0.0023 * Math.cos(newLatitude * 0.01745329251994329576923690768489 * 6));   //m
                        double metric_longitude = newLongitude * (111412.84 * Math.cos(newLatitude * (0.01745329251994329576923690768489)) -
                                93.5 * Math.cos(newLatitude * 0.01745329251994329576923690768489 * 3) +
                                0.118 * Math.cos(newLatitude * 0.01745329251994329576923690768489 * 5));   //m

                        e[i].set_latitude(newLatitude);
                        e[i].set_longitude(newLongitude);
                        e[i].set_latitude_m(metric_latitude);
                        e[i].set_longitude_m(metric_longitude);

                        // Single points are listed in blue so they stand out from walked points.
                        if (collect_single == true) {
                            gpstext_src += "<br>--------------<br><font color='blue'>Lat:" + String.valueOf(newLatitude) + "<br>Lon:" + String.valueOf(newLongitude)+"</font>";
                        } else {
                            gpstext_src += "<br>--------------<br>Lat:" + String.valueOf(newLatitude) + "<br>Lon:" + String.valueOf(newLongitude);
                        }

                        // The HTML is parsed on this worker thread and only setText runs on the UI
                        // thread.
                        gpstext = Html.fromHtml(gpstext_src);
                        gps_position.post(new Runnable() {
                            @Override
                            public void run() {
                                gps_position.setText(gpstext);
                                gps_position.invalidate(); }} );

                        // i moves past the new point, so during collection it always names the
                        // next free slot.
                        i++;
                        oldLatitude = newLatitude;
                        oldLongitude = newLongitude;

                    }
                }


                // A single-point press therefore stores at most one point before collection stops.
                if (collect_single == true) {collect = false;}

                // Runs once per stop: computes the result, posts it to the views, builds the GPX
                // and clears collected at the end.
                if (collect == false && collected == true) {
                    Area = 0; Perimeter = 0; email_body = "";
                    // Time of the calculation in the device's default time zone, used in the GPX
                    // metadata and the email.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    gpx_string_date = df.format(new Date());
                    gpx_string_part1 = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                            "<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
                            " <metadata>\n  <time>";
                    gpx_string_part2 = gpx_string_date;
                    gpx_string_part3 = "</time>\n" +
                            " </metadata>\n" +
                            " <trk>\n" +
                            "  <name>GPS area measure</name>\n" +
                            "  <trkseg>";
                    gpx_string_part4 = "";
                    gpx_string_part5 = "\n  </trkseg>\n" +
                            " </trk>\n" +
                            "</gpx>\n" +
                            "\n";
                    gpx_string_complete = "";

                    // Starting above any metre value lets the first point set each minimum;
                    // subtracting the minima keeps the numbers small, and the constant shift
                    // cancels out of both sums over a closed outline.
                    double min_lat = 9E22;
                    double min_lon = 9E22;

                    // j starts at the last point, so the first edge is the closing one from point
                    // i back to point 0.
                    j = i;

                    // shoelace formula for the area, summed edge lengths for the perimeter
                    for (int g=0; g<i+1; g++) {min_lat = Math.min(e[g].latitude_m, min_lat); min_lon = Math.min(e[g].longitude_m, min_lon);}
                    for (h=0; h<i+1; h++) {
                        // Each term is (x_prev + x_cur)(y_prev - y_cur), with x the longitude and
                        // y the latitude in metres. Example: a 10 m square
                        // (0,0),(10,0),(10,10),(0,10) with i = 3 gives 0 + 0 - 200 + 0 = -200,
                        // which halves to -100 and becomes 100 m² below.
                        Area += (e[j].longitude_m-min_lon + (e[h].longitude_m-min_lon)) * (e[j].latitude_m-min_lat - (e[h].latitude_m-min_lat));
                        // Edge length between consecutive points, including the closing edge; the
                        // square above gives 4 x 10 = 40 m.
                        Perimeter += Math.sqrt(Math.pow((e[j].longitude_m-min_lon - (e[h].longitude_m-min_lon)),2) + Math.pow((e[j].latitude_m-min_lat - (e[h].latitude_m-min_lat)),2));
                        // Track points are written in stored order with the raw degrees, not the
                        // metre values.
                        gpx_string_part4 += "\n   <trkpt lat=\""+e[h].get_latitude()+"\" lon=\""+e[h].get_longitude()+"\"></trkpt>";

                        // The current point becomes the previous one for the next edge.
                        j=h;
                    }
                    // The sign depends on walking direction, so only the magnitude is kept.
                    Area /= 2; Area = Math.abs(Area);
                    // Factors are the acre (4046.8564224 m²), the square foot (0.09290304 m²), the
                    // foot (0.3048 m) and the yard (0.9144 m).
                    Area_acres = Area/4046.8564224;
                    Area_hectare = Area/10000;  // 1 Ha = 10000 m^2

                    Area_sqft = Area/0.09290304;
                    Perimeter_ft = Perimeter/0.3048;
                    Perimeter_yards = Perimeter/0.9144;

                    // Each runnable rounds to two decimals (1234.567 becomes 123456.7, then
                    // 123457, then 1234.57) and appends its line to email_body on the UI thread.
                    // They are queued as area, acre, hectare, square feet, metres, feet, yards,
                    // which gives the email text its order.
                    area.post(new Runnable() {
                        @Override
                        public void run() {String ss = String.valueOf((Math.round(Area*100))/100.0);
                            area.setText(ss);

                            email_body += "Date/Time of measurement: "+gpx_string_date+"\n\n"+ "Area: \n"+ss+" m2";
                            area.invalidate(); }} );

                    area_acre.post(new Runnable() {
                        @Override
                        public void run() {
                            String ss = String.valueOf((Math.round(Area_acres*100))/100.0);
                            area_acre.setText(ss);
                            email_body += "\n"+ss+" acre";
                            area_acre.invalidate(); }} );

                    area_hectare.post(new Runnable() {
                        @Override
                        public void run() { String ss = String.valueOf((Math.round(Area_hectare*100))/100.0);
                            area_hectare.setText(ss);
                            email_body += "\n"+ss+" hectares";
                            area_hectare.invalidate(); }} );

                    area_squarefeet.post(new Runnable() {
                        @Override
                        public void run() {String ss = String.valueOf((Math.round(Area_sqft*100))/100.0);
                            area_squarefeet.setText(ss);
                            email_body += "\n"+ss+" squarefeet";
                            area_squarefeet.invalidate(); }} );

                    perimeter.post(new Runnable() {
                        @Override
                        public void run() {String ss = String.valueOf((Math.round(Perimeter*100))/100.0);
                            perimeter.setText(ss);
                            email_body += "\n\nPerimeter: \n"+ss+" m"; perimeter.invalidate(); }} );


                    length_feet.post(new Runnable() {
                        @Override
                        public void run() {
                            String ss = String.valueOf((Math.round(Perimeter_ft*100))/100.0);
                            length_feet.setText(ss);
                            email_body += "\n"+ss+" feet";
                            length_feet.invalidate(); }} );

                    length_yards.post(new Runnable() {
                        @Override
                        public void run() {String ss = String.valueOf((Math.round(Perimeter_yards*100))/100.0);
                            length_yards.setText(ss);
                            email_body += "\n"+ss+" yards\n\n\n\nGPX-data: cut and paste into a GPS-visualizer\n\n";
                            length_yards.invalidate(); }} );

                    // Emptying the buffer and resetting i makes the next walk start at index 0;
                    // the posted runnables read only the result fields, not the points.
                    for (int g=0;g<100000;g++) {e[g] = null;}
                    i=0;
                    j=0;
                    h=0;
                    // sendEmail appends this document to the email text.
                    gpx_string_complete = gpx_string_part1+gpx_string_part2+gpx_string_part3+gpx_string_part4+gpx_string_part5;
                    // Clearing collected keeps the result from being computed again until the next
                    // stop.
                    collected = false;

                }
            }

        }
    }

    /**
     * Polls the GPS provider every ten seconds once lm is set and both permission_granted and
     * locationservices_started are true, and shows a toast while it is disabled.
     */
    class checkgps implements Runnable {
        public void run() {
            Log.v("*****checkgps**********", "ffff");
            boolean gps_enabled = false;

            while (running) {

                if (lm != null) {
                    if (permission_granted && locationservices_started) {

                        try {
                            // If the check throws, gps_enabled keeps its previous value, which
                            // starts as false.
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } catch (Exception e) {
                        }

                        if (!gps_enabled) {
                            // Toasts need a Looper thread, so the message is posted to the main
                            // looper rather than shown from this worker.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "please enable GPS (Location-service) in your Settings", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        try {Thread.sleep(10000);} catch (InterruptedException e) { e.printStackTrace();}
                    }

                }
            }
        }
    }


}
