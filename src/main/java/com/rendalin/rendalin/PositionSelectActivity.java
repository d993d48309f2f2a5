/*
 * Lets the user pick a coreo and a seat in a fixed two-sector stadium, then reads that seat's
 * pixel and its eight neighbours from each of the coreo's images and hands the colours to the
 * colour screen. Coreo data arrives as JSON through one shared HttpClient, whose tag routes each
 * reply; it is cached on disk for offline starts and fetched again on a repeating timer while the
 * screen is active. Four spinners cascade: a coreo fills the sector list, a sector fills the rows
 * and a row fills the seats, and each spinner records its position in a selected index. On
 * connect, images missing from the coreos folder are downloaded one at a time by a chain of
 * background tasks before the colours are read. A single progress dialog field is reused by every
 * wait and is dismissed by whichever reply, failure or download step ends it.
 */
package com.rendalin.rendalin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.facebook.login.LoginManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for the internet-required dialog, the no-internet retry dialog and HttpClient replies,
 * so the callbacks near the end of the class all run on this activity.
 */
public class PositionSelectActivity
        extends AppCompatActivity
        implements RequireInternetDialog.RequireInternetListener, HttpClient.HttpContentListener, NoInternetDialog.NoInternetDialogListener {

    /**
     * One client serves every request. Its tag is set just before each getUrl so that
     * onHttpContentGet can tell a site check from a coreo data reply.
     */
    private HttpClient client;
    private Button connectButton;
    private Button logoutButton;
    private Spinner coreoSpinner;
    private Spinner sectorSpinner;
    private Spinner rowSpinner;
    private Spinner seatSpinner;
    /**
     * Holds the progress dialog currently on screen. Each new wait overwrites it, and replies,
     * failures and the download chain dismiss whatever it holds at that moment.
     */
    private ProgressDialog netWaitDialog;
    private Handler netHandler;
    /**
     * Positions chosen in each spinner, -1 until a choice is made. OpenColorActivity indexes the
     * coreo and stadium lists with them, so they are valid only once the cascade has reached the
     * seat.
     */
    private int selectedCoreo = -1;
    private int selectedSector = -1;
    private int selectedRow = -1;
    private int selectedSeat = -1;
    private AppData app;
    private ArrayList<Coreo> coreos;
    private ArrayList<Stadium> stadiums;
    private Stadium stadium;
    /**
     * Maps image id to image file name. It is restored from imageMap.ser, only ever gains entries,
     * and an id keeps the first name seen for it.
     */
    private Map<Integer, String> imageNames;
    /**
     * Names still to fetch. Element 0 is always the download in progress, because the tasks run
     * one after another.
     */
    private ArrayList<String> imagesToDownload;
    /**
     * Decoded bitmaps keyed by file name, filled from disk in OnConnectClick or by downloads, and
     * read by OpenColorActivity.
     */
    private HashMap<String, Bitmap> loadedImages;
    /**
     * The last JSON that parsed completely, used to skip reparsing when a periodic reload returns
     * the same text.
     */
    private String currentLoadedJson;
    /**
     * Delay between reloads in milliseconds.
     */
    private int coreoCheckInterval;
    private Handler repeatHandler;
    /**
     * Guards against posting the checker twice, because onCreate and onResume both start it.
     */
    private boolean repeatingCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Creates the image folder before anything lists, reads or writes images in it.
        File f = new File(getFilesDir() + "/coreos" );
        if (!f.exists())
            try {
                f.mkdir();
            } catch (Exception e) {
                Log.e("File IO", e.getMessage());
            }

        app = AppData.getInstance();

        // generate Udine stadium
        coreos = new ArrayList<Coreo>();
        imageNames = new HashMap<Integer, String>();
        loadedImages = new HashMap<String, Bitmap>();
        // May replace the empty map created just above with the saved dictionary, so it must run
        // after that map exists.
        LoadImageDictionary();
        // Built before any coreo data is parsed, because every Coreo is constructed with this
        // stadium.
        stadium = CreateUdineStadium();

        // Util needs its context before HttpClient is created and before CheckNetwork is called
        // below.
        Util.SetContext(getApplicationContext());
        client = new HttpClient("Check Net", this);

        setContentView(R.layout.activity_position_select);

        connectButton = (Button)findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                OnConnectClick();

            }

        });
        // Stays disabled until a row is chosen in OnRowSpinner.
        connectButton.setEnabled(false);

        logoutButton = (Button)findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                OnLogoutClick();

            }

        });

        coreoSpinner = (Spinner)findViewById(R.id.stadiumSpinner);
        sectorSpinner = (Spinner)findViewById(R.id.sectorSpinner);
        rowSpinner = (Spinner)findViewById(R.id.rowSpinner);
        seatSpinner = (Spinner)findViewById(R.id.seatSpinner);

        // Each lower spinner is enabled only after its parent spinner has a selection.
        sectorSpinner.setEnabled(false);
        rowSpinner.setEnabled(false);
        seatSpinner.setEnabled(false);

        coreoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                OnCoreoSpinner(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

                OnCoreoSpinner(-1);

            }

        });

        sectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                OnSectorSpinner(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

                OnSectorSpinner(-1);

            }

        });

        rowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                OnRowSpinner(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

                OnRowSpinner(-1);

            }

        });

        seatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                OnSeatSpinner(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

                OnSeatSpinner(-1);

            }

        });

        // The resource counts seconds and postDelayed takes milliseconds, so a value of 60 gives
        // 60000.
        coreoCheckInterval = getResources().getInteger(R.integer.coreo_reload_check_time) * 1000;

        repeatHandler = new Handler();

        // Calling this here and again in onResume posts the checker only once, because the flag
        // blocks the second post.
        StartRepeatingCheck();

        // When offline, the JSON cached by SaveCoreoData is used if it exists. When online, a
        // fresh copy is always requested.
        if (!Util.CheckNetwork()) {

            // load cached coreo data if available
            String cachedCoreo = ReadCoreoData();

            if (cachedCoreo != null) {

                LoadCoreoData(cachedCoreo);

            }
            else

                Util.ShowMessageDialog(getResources().getString(R.string.request_connect_internet), getSupportFragmentManager());

        } else
            RequestCoreoData();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removes the pending reload so the checker does not fire after the activity is gone.
        StopRepeatingCheck();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Restarts the timer after returning from the colour screen, where ShowColorActivity
        // stopped it.
        StartRepeatingCheck();

    }

    Runnable coreoChecker = new Runnable() {

        @Override
        public void run() {

            Log.d("RELOAD", "Reloading coreos");

            try {

                RepeatCoreoCheck();

            } finally {

                // Reposting in finally keeps the timer running even if RepeatCoreoCheck throws.
                repeatHandler.postDelayed(coreoChecker, coreoCheckInterval);

            }

        }

    };

    /**
     * Builds sector C1 (id 1) and then C2 (id 0), so C1 is stadium.sectors index 0 and C2 is index
     * 1. Each seat stores its pixel position in the coreo images.
     */
    private Stadium CreateUdineStadium() {

        Stadium s = new Stadium(0, "Udine");

        Sector c1 = new Sector(1, "C1");

        for (int y = 0; y < 14; y++) {

            // For y = 0 this is row "14". Each seat gets an id equal to its index before the
            // reversal, the name 40 - x and the position (x, y + 16), so seat "40" sits at (0, 16)
            // and seat "1" at (39, 16).
            SeatRow row = new SeatRow(c1.rows.size(), String.valueOf(14 - y));

            for (int x = 0; x < 40; x++) {

                // seat numbers count down from left to right in the picture
                Seat seat = new Seat(row.seats.size(), String.valueOf(40 - x), x, y + 16);
                row.seats.add(seat);

            }

            // After reversal, seat "1" comes first in the list, so the spinner counts upward. The
            // ids keep their pre-reversal values, so that first seat has id 39.
            Collections.reverse(row.seats);
            c1.rows.add(row);

        }

        // After this reversal, row "1" (posY 29) is at index 0 and row "14" (posY 16) is last.
        Collections.reverse(c1.rows);
        s.sectors.add(c1);

        // Rows are named "28" down to "15" at y 0 to 13, and seats "37" down to "10" at x 6 to 33.
        // After both reversals, row "15" and seat "10" (posX 33) come first.
        Sector c2 = new Sector(0, "C2");

        for (int y = 0; y < 14; y++) {

            SeatRow row = new SeatRow(c2.rows.size(), String.valueOf(28 - y));

            for (int x = 0; x < 28; x++) {

                Seat seat = new Seat(row.seats.size(), String.valueOf(37 - x), x + 6, y);
                row.seats.add(seat);

            }

            Collections.reverse(row.seats);
            c2.rows.add(row);

        }

        Collections.reverse(c2.rows);
        s.sectors.add(c2);

        return s;

    }

    private void StartRepeatingCheck() {

        if (!repeatingCheck) {

            repeatingCheck = true;
            repeatHandler.postDelayed(coreoChecker, coreoCheckInterval);

        }

    }

    private void StopRepeatingCheck() {

        repeatHandler.removeCallbacks(coreoChecker);
        repeatingCheck = false;

    }

    /**
     * Skips the reload while offline; the next tick tries again.
     */
    private void RepeatCoreoCheck() {

        if (Util.CheckNetwork())
            RequestCoreoData();

    }

    /**
     * The RequireInternetDialog reports back through onInternetRequestAccept or
     * onInternetRequestCancel.
     */
    private void CheckConnection() {

        if (!Util.CheckNetwork()) {

            DialogFragment dialog = new RequireInternetDialog();
            dialog.show( getSupportFragmentManager(), "Require Internet Dialog" );

        } else
            CheckWebsite();

    }

    /**
     * The dialog cannot be cancelled, so it stays until onHttpContentGet receives "Check Net" or
     * onHttpContentFail dismisses it.
     */
    private void CheckWebsite() {

        ProgressDialog p = new ProgressDialog(this);
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        p.setMessage(getResources().getString(R.string.checking_internet));
        p.setIndeterminate(true);
        p.setCanceledOnTouchOutside(false);
        p.setCancelable(false);
        p.show();

        netWaitDialog = p;

        String checkUrl = getResources().getString(R.string.icoreo_server) + getResources().getString(R.string.icoreo_check_url);
        client.setTag("Check Net");
        client.getUrl(checkUrl);

    }

    /**
     * If the file is missing or unreadable, the empty map from onCreate stays in use. The cast
     * assumes the file holds the map that SaveImageDictionary wrote.
     */
    private void LoadImageDictionary() {

        File f = new File(getFilesDir() + "/imageMap.ser" );
        if (f.exists()) {

            try {

                FileInputStream fis = new FileInputStream(getFilesDir() + "/imageMap.ser");
                ObjectInputStream ois = new ObjectInputStream(fis);
                imageNames = (Map<Integer, String>)ois.readObject();
                ois.close();

            } catch (Exception e) {

                Log.e("File IO", e.toString());
                e.printStackTrace();

            }

        }

    }

    private void SaveImageDictionary() {

        try
        {

            FileOutputStream fos = new FileOutputStream(getFilesDir() + "/imageMap.ser");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(imageNames);
            oos.close();

        } catch(Exception e)
        {

            Log.e("File IO", e.getMessage());
            e.printStackTrace();

        }

    }

    /**
     * Stores the raw JSON text as a serialized String so ReadCoreoData can restore it on an
     * offline start.
     */
    private void SaveCoreoData(String data) {

        try {

            FileOutputStream fos = new FileOutputStream(getFilesDir() + "/coreoData.ser");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.close();

        } catch (Exception e) {

            Log.e("File IO", e.getMessage());

        }

    }

    /**
     * Returns null both when the file is absent and when it cannot be read back as a String, and
     * onCreate treats either case as no cache.
     */
    private String ReadCoreoData() {

        String data;

        File f = new File(getFilesDir() + "/coreoData.ser" );
        if (!f.exists())
            data = null;
        else {

            try {

                FileInputStream fis = new FileInputStream(getFilesDir() + "/coreoData.ser");
                ObjectInputStream ois = new ObjectInputStream(fis);
                data = (String) ois.readObject();
                ois.close();

            } catch (Exception e) {

                Log.e("File IO", e.toString());
                data = null;

            }

        }

        return data;

    }

    /**
     * Shows a blocking dialog on every call, including the timer reloads, and LoadCoreoData or
     * onHttpContentFail dismisses it.
     */
    private void RequestCoreoData() {

        ProgressDialog p = new ProgressDialog(this);
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        p.setMessage(getResources().getString(R.string.loading_label));
        p.setIndeterminate(true);
        p.setCanceledOnTouchOutside(false);
        p.setCancelable(false);
        p.show();

        netWaitDialog = p;

        client.setTag("Load Coreo Data");
        String url = getResources().getString(R.string.icoreo_server) + getResources().getString(R.string.icoreo_data_url);
        client.getUrl(url);

    }

    /**
     * Rebuilds the coreo list from JSON, persists the dictionary and the JSON, and prunes image
     * files that no name in the dictionary refers to.
     */
    private void LoadCoreoData(String json) {

        // is this the same data we already have?
        if (currentLoadedJson == null || !currentLoadedJson.equals(json)) {

            try {

                JSONObject data = new JSONObject(json);
                JSONArray coreos = data.getJSONArray("coreos");
                // A reload replaces the list rather than adding to it.
                this.coreos.clear();

                for (int i = 0; i < coreos.length(); i++) {

                    JSONObject coreo = coreos.getJSONObject(i);

                    // Ids arrive as strings. A non-numeric id throws into the catch below and
                    // leaves the list only partly filled.
                    int id = Integer.valueOf(coreo.getString("id"));
                    String name = coreo.getString("name");
                    JSONArray images = coreo.getJSONArray("images");

                    Coreo newCoreo = new Coreo(id, name, stadium);

                    for (int j = 0; j < images.length(); j++) {

                        JSONObject image = images.getJSONObject(j);

                        int imgid = Integer.valueOf(image.getString("id"));
                        String imgname = image.getString("name");
                        newCoreo.images.add(imgid);

                        // An id already known keeps its stored name, even if the server now sends
                        // a different one.
                        if (!imageNames.containsKey(imgid))
                            imageNames.put(imgid, imgname);

                    }

                    this.coreos.add(newCoreo);

                }

                // Set only after the whole parse succeeds, so JSON that failed is parsed again
                // when it next arrives.
                currentLoadedJson = json;
                SaveImageDictionary();
                SaveCoreoData(json);
                // Runs after the dictionary has been updated, so files named by newly added images
                // are kept.
                DeleteUnusedImages();

            } catch (Exception e) {

                Log.e("Coreo Data", e.getMessage());
                Util.ShowErrorDialog(getSupportFragmentManager());

            }

            // Outside the try, coreos is the field list again, because the JSONArray local existed
            // only inside the try. The adapter is rebuilt even after a failed parse.
            ArrayAdapter<Coreo> cadapter = new ArrayAdapter<Coreo>(getApplicationContext(), R.layout.spinner_item, coreos);
            coreoSpinner.setAdapter(cadapter);

        }

        // Runs even when the JSON was unchanged, so the dialog from a timer reload always closes.
        if (netWaitDialog != null)
            netWaitDialog.dismiss();

    }

    /**
     * The sector list is the same for every coreo, so only the coreo position is recorded. On -1,
     * the previous selectedCoreo stays.
     */
    private void OnCoreoSpinner(int pos) {

        if (pos == -1) {

            sectorSpinner.setEnabled(false);
            rowSpinner.setEnabled(false);
            seatSpinner.setEnabled(false);

        } else {

            selectedCoreo = pos;

            ArrayAdapter<Sector> sadapter = new ArrayAdapter<Sector>(getApplicationContext(), R.layout.spinner_item, stadium.sectors);
            sectorSpinner.setAdapter(sadapter);

            sectorSpinner.setEnabled(true);

        }

    }

    private void OnSectorSpinner(int pos) {

        if (pos == -1) {

            rowSpinner.setEnabled(false);
            seatSpinner.setEnabled(false);

        } else {

            selectedSector = pos;

            // Shows the rows of the sector at the recorded position, for example C2's rows when
            // position 1 is chosen.
            ArrayAdapter<SeatRow> radapter = new ArrayAdapter<SeatRow>(getApplicationContext(), R.layout.spinner_item, stadium.sectors.get(selectedSector).rows);
            rowSpinner.setAdapter(radapter);

            rowSpinner.setEnabled(true);

        }

    }

    private void OnRowSpinner(int pos) {

        if (pos == -1) {

            seatSpinner.setEnabled(false);

        } else {

            selectedRow = pos;

            // The connect button is enabled as soon as a row is chosen, before any seat event
            // arrives.
            ArrayAdapter<Seat> sadapter = new ArrayAdapter<Seat>(getApplicationContext(), R.layout.spinner_item, stadium.sectors.get(selectedSector).rows.get(selectedRow).seats);
            seatSpinner.setAdapter(sadapter);

            seatSpinner.setEnabled(true);
            connectButton.setEnabled(true);

        }

    }

    private void OnSeatSpinner(int pos) {

        // Clearing the seat selection disables connect but leaves selectedSeat at its previous
        // value.
        if (pos == -1)
            connectButton.setEnabled(false);
        else {

            selectedSeat = pos;
            connectButton.setEnabled(true);

        }

    }

    /**
     * Sorts each image of the chosen coreo into one of three cases. An image already on disk is
     * decoded into loadedImages, a missing one is queued for download, and an id with no known
     * name is skipped.
     */
    private void OnConnectClick() {

        Coreo coreo = coreos.get(selectedCoreo);
        imagesToDownload = new ArrayList<String>();

        for (int i = 0; i < coreo.images.size(); i++) {

            if (imageNames.containsKey(coreo.images.get(i))) {

                String image = imageNames.get(coreo.images.get(i));
                // getCoreoImageFile returns null for a name that resolves outside the coreos
                // folder, so such an image is skipped.
                File f = image != null ? getCoreoImageFile(image) : null;
                if (f != null) {

                    if (!f.exists())
                        imagesToDownload.add(image);
                    else {

                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        loadedImages.put(image, bitmap);

                    }

                }

            }

        }

        // Only the first queued name is fetched here. DownloadTask.onPostExecute starts each
        // following download and opens the colours after the last one.
        if (imagesToDownload.size() > 0) {

            String url = getResources().getString(R.string.icoreo_server) + getResources().getString(R.string.icoreo_images_url) + imagesToDownload.get(0);

            try {

                ProgressDialog p = new ProgressDialog(this);
                p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                p.setMessage(getResources().getString(R.string.loading_label));
                p.setIndeterminate(true);
                p.setCanceledOnTouchOutside(false);
                p.setCancelable(false);
                p.show();

                netWaitDialog = p;

                netWaitDialog.show();
                new DownloadTask().execute(new URL(url));

            } catch (Exception e) {

                Log.e("Image IO", e.getMessage());
                Util.ShowMessageDialog(getResources().getString(R.string.error_general), getSupportFragmentManager());

            }

        } else
            OpenColorActivity();

    }

    /**
     * Collects one PixelColor per loaded image for the chosen seat, stores the seat's names in
     * AppData and opens the colour screen.
     */
    private void OpenColorActivity() {

        Log.d("PositionActivity", "Opening colors");
        Seat seat = stadium.sectors.get(selectedSector).rows.get(selectedRow).seats.get(selectedSeat);

        // pixel bounds of the selected sector in the coreo images
        int minX = 0, minY = 16;
        // These defaults match C1's seats from CreateUdineStadium, x 0 to 39 and y 16 to 29. C2's
        // seats span x 6 to 33 and y 0 to 13.
        int maxX = 39, maxY = 29;
        if (stadium.sectors.get(selectedSector).name == "C2") {

            minX = 6; minY = 0;
            maxX = 33; maxY = 13;

        }

        // Replaced on every call, so colours from an earlier seat never carry over.
        app.colors = new ArrayList<PixelColor>();

        // One PixelColor per image of the chosen coreo, in the order of its image list. Images
        // that OnConnectClick skipped have no bitmap and give no colour.
        for (int imageId : coreos.get(selectedCoreo).images) {

            Bitmap bmp = loadedImages.get(imageNames.get(imageId));
            if (bmp == null)
                continue;
            // Bitmap y grows downward, so posY - 1 is the pixel above the seat.
            int pixel = bmp.getPixel(seat.posX, seat.posY);

            PixelColor color = new PixelColor(pixel);
            // Neighbours go clockwise from the top-left: 0 is above-left, 1 above, 2 above-right,
            // 3 right, 4 below-right, 5 below, 6 below-left and 7 left. Slots outside the sector
            // bounds are not set; for a C1 seat at posX 0, slots 0, 6 and 7 stay untouched.
            int x = seat.posX - 1, y = seat.posY - 1;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[0] = bmp.getPixel(x, y);

            x = seat.posX; y = seat.posY - 1;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[1] = bmp.getPixel(x, y);

            x = seat.posX + 1; y = seat.posY - 1;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[2] = bmp.getPixel(x, y);

            x = seat.posX + 1; y = seat.posY;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[3] = bmp.getPixel(x, y);

            x = seat.posX + 1; y = seat.posY + 1;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[4] = bmp.getPixel(x, y);

            x = seat.posX; y = seat.posY + 1;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[5] = bmp.getPixel(x, y);

            x = seat.posX - 1; y = seat.posY + 1;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[6] = bmp.getPixel(x, y);

            x = seat.posX - 1; y = seat.posY;

            if (inBounds(x, y, minX, minY, maxX, maxY))
                color.neighbors[7] = bmp.getPixel(x, y);

            app.colors.add(color);

        }

        // Row and seat names are the displayed labels, for example row "1" and seat "1", not the
        // list positions.
        app.sectorName = stadium.sectors.get(selectedSector).name;
        app.rowName = stadium.sectors.get(selectedSector).rows.get(selectedRow).name;
        app.seatName = stadium.sectors.get(selectedSector).rows.get(selectedRow).seats.get(selectedSeat).name;
        ShowColorActivity();

    }

    /**
     * Both bounds are inclusive, so with C1's bounds, x 39 passes and x 40 fails.
     */
    private boolean inBounds(int x, int y, int minx, int miny, int maxx, int maxy) {

        return x <= maxx && y <= maxy && x >= minx && y >= miny;

    }

    /**
     * Deletes every .png under the coreos folder, at any depth, whose file name is not a value in
     * imageNames.
     */
    private void DeleteUnusedImages() {

        File dir = new File(getFilesDir() + "/coreos" );
        List<File> files = getListFiles(dir);

        for (int i = 0; i < files.size(); i++)
            if (!imageNames.containsValue(files.get(i).getName()))
                files.get(i).delete();

    }

    private void OnLogoutClick() {

        // Resets the saved login so the next start shows the login choice again.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("login", false);
        editor.putBoolean("fblogin", false);
        editor.putString("email", "");
        editor.putString("hash", "");
        editor.commit();

        // This must run before currentUser is cleared below, because it reads that user.
        if (app.currentUser.isFacebook())
            LoginManager.getInstance().logOut();

        app.currentUser = null;

        Intent i = new Intent(this, ChooseLoginActivity.class);
        // Clears this activity from the back stack, and finish ends it as well.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();

    }

    void ShowColorActivity() {

        // Stops the reload timer so no loading dialog opens while the colour screen is shown;
        // onResume starts it again.
        StopRepeatingCheck();
        Intent i = new Intent(this, ColorActivity.class );
        if (netWaitDialog != null)
            netWaitDialog.dismiss();
        Log.d("DEBUG", "Starting color activity (" + app.colors.size() + " colors)");
        startActivity(i);

    }

    @Override
    public void onInternetRequestAccept() {

        // If there is a connection, check the website; otherwise wait a moment and check again.
        if (Util.CheckNetwork())
            CheckWebsite();
        else {

            ProgressDialog p = new ProgressDialog(this);
            p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            p.setMessage(getResources().getString(R.string.loading_label));
            p.setIndeterminate(true);
            p.setCanceledOnTouchOutside(false);
            p.setCancelable(false);
            p.show();

            netWaitDialog = p;

            netHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    netWaitDialog.dismiss();
                    CheckConnection();

                }

            };

            // After 3000 ms the dialog closes and CheckConnection runs. If the device is still
            // offline, the require-internet dialog appears again, so this repeats until a
            // connection is found or the user cancels.
            netHandler.sendEmptyMessageDelayed(0, 3000);

        }

    }

    @Override
    public void onInternetRequestCancel() {

        // Declining to connect ends the whole process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }

    @Override
    public void onInternetCheckRetry() {

        CheckConnection();

    }

    @Override
    public void onHttpContentGet(String tag, String content) {

        // A site check reply closes its checking dialog; coreo data is loaded; any other tag is
        // logged.
        switch (tag) {

            case "Load Coreo Data":
                LoadCoreoData(content);
                break;

            case "Check Net":
                // The site check only needs its dialog closed; the reply body is not used.
                if (netWaitDialog != null)
                    netWaitDialog.dismiss();
                break;

            default:

                Log.e("Position Select", "Unrecognized tag: " + tag);
                break;

        }

    }

    @Override
    public void onHttpContentFail(String tag) {

        if (netWaitDialog != null)
            netWaitDialog.dismiss();
        // Cleared so that later null checks do not act on a dialog that is already dismissed.
        netWaitDialog = null;
        Util.ShowMessageDialog(getResources().getString(R.string.connection_error), getSupportFragmentManager());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated, so the bar shows no items.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed with no action, and any other item goes to the default
        // handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);

    }

    /**
     * Writes the bitmap as PNG into the coreos folder. A name outside that folder is logged and
     * nothing is written.
     */
    protected void saveImageToInternalStorage(String filename, Bitmap bitmap) {

        File file = getCoreoImageFile(filename);
        if (file == null) {

            Log.e("File IO", "Invalid image name: " + filename);
            return;

        }

        try {

            OutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    /**
     * Resolves the name inside the coreos folder and returns null if the resolved path leaves that
     * folder or cannot be resolved.
     */
    private File getCoreoImageFile(String name) {

        try {

            File base = new File(getFilesDir() + "/coreos").getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            // Requiring the separator rejects sibling paths. For example, .../coreosX/a.png starts
            // with .../coreos but not with .../coreos/, and "../a.png" resolves outside the folder
            // as well.
            if (!file.getPath().startsWith(base.getPath() + File.separator))
                return null;
            return file;

        } catch (IOException e) {

            return null;

        }

    }

    /**
     * Walks the folder tree breadth-first with a queue and collects only files ending in .png.
     */
    private List<File> getListFiles(File parentDir) {

        List<File> inFiles = new ArrayList<File>();
        Queue<File> files = new LinkedList<File>();
        files.addAll(Arrays.asList(parentDir.listFiles()));

        while (!files.isEmpty()) {

            File file = files.remove();
            if (file.isDirectory())
                files.addAll(Arrays.asList(file.listFiles()));
            else if (file.getName().endsWith(".png"))
                inFiles.add(file);

        }

        return inFiles;

    }

    /**
     * One task fetches one image. Each task starts the next, so downloads never overlap and the
     * head of imagesToDownload always matches the running task.
     */
    private class DownloadTask extends AsyncTask<URL, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs off the main thread. Returns null on an I/O error, or when the stream does not
         * decode as an image.
         */
        @Override
        protected Bitmap doInBackground(URL... urls) {

            URL url = urls[0];
            HttpURLConnection connection = null;

            try {

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                return BitmapFactory.decodeStream(bufferedInputStream);

            } catch (IOException e) {

                e.printStackTrace();

            } finally { connection.disconnect(); }

            return null;

        }

        /**
         * Runs on the main thread, so it can update the lists and the dialogs.
         */
        @Override
        protected void onPostExecute(Bitmap result) {

            if (result != null) {

                // The head of the queue is this download's name, because only one task runs at a
                // time.
                String filename = imagesToDownload.get(0);
                imagesToDownload.remove(0);

                loadedImages.put(filename, result);
                saveImageToInternalStorage(filename, result);

                // A further name in the queue starts the next task; an empty queue means every
                // image is loaded and the colours can be read.
                if (imagesToDownload.size() > 0) {

                    String url = getResources().getString(R.string.icoreo_server) + getResources().getString(R.string.icoreo_images_url) + imagesToDownload.get(0);

                    try {

                        new DownloadTask().execute(new URL(url));

                    } catch (Exception e) {

                        Log.e("Image IO", e.getMessage());
                        Util.ShowMessageDialog(getResources().getString(R.string.error_general), getSupportFragmentManager());

                    }

                } else {

                    netWaitDialog.dismiss();
                    OpenColorActivity();

                }

            } else {

                // The chain stops here and the remaining names stay queued. The next connect click
                // rebuilds the list from scratch.
                Log.e("Image IO", "Download null result");
                netWaitDialog.dismiss();
                Util.ShowMessageDialog(getResources().getString(R.string.error_general), getSupportFragmentManager());

            }

        }

    }

}
