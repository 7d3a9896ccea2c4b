/*
 * Shows one random quote from the quotes string array, labelled "Pill #" plus its zero-based
 * index, in a bold asset font over one of nine randomly chosen color palettes. onCreate fills
 * _textView, _typeface and _quotesList, and the button handlers renewView, shareOnClick and
 * takeAScreenshot all read these fields, so they rely on onCreate having run first. renewView
 * fades the text out and, when that animation ends, picks a new quote and palette. takeAScreenshot
 * saves the root layout as a JPEG on external storage once write permission is held, and
 * onRequestPermissionsResult handles the answer to that request, code 2.
 */
package com.tellelin.dobrowins.trpquotes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    private TextView _textView;
    private Typeface _typeface;
    private ArrayList<String> _quotesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The view must be found before applyRandomTheme runs, because that method sets this
        // view's text color.
        _textView = findViewById(R.id.quoteText);

        applyRandomTheme();

        // The cache is local to this call, so it saves no loads across calls; the loaded font is
        // kept in _typeface so renewView can reuse it.
        TypefaceCache typefaceCache = new TypefaceCache();
        _typeface = typefaceCache.loadTypeface("fonts/domine_bold.ttf");

        String[] quotes = getResources().getStringArray(R.array.quotes);
        // If the array were empty, nextInt(0) below would throw IllegalArgumentException, so at
        // least one quote is required.
        _quotesList = new ArrayList<>(Arrays.asList(quotes));

        Random rand = new Random();
        int newNumber;

        // The bound is exclusive, so the index runs from 0 to size - 1; with 50 quotes it lies in
        // 0..49.
        newNumber = rand.nextInt(_quotesList.size());

        PillIndex PillInstance = new PillIndex();
        PillInstance.setNumber(newNumber);

        _textView.setTypeface(_typeface);
        // The label shows the zero-based index, so the first quote in the array appears as "Pill
        // #0".
        _textView.setText("Pill #" + PillInstance.getNumber() + "\n\n" + _quotesList.get(PillInstance.getNumber()));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Any request code other than 2 falls through the switch and is ignored.
        switch (requestCode) {
            // Code 2 matches the request code used by takeAScreenshot and by the Snackbar's
            // re-request below, so every retry comes back to this case.
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted; nothing more to do here.

                } else {

                    // if the user has denied the permission previously check ActivityCompat.shouldShowRequestPermissionRationale
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // This returns true when the user has refused before without choosing not
                        // to be asked again, so the rationale is shown only in that case.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // The indefinite Snackbar stays until it is dismissed or its action is
                            // tapped, and tapping YES starts a new request whose answer returns
                            // here.
                            Snackbar.make(findViewById(R.id.activity_main_container), R.string.writeStorageRationale, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.YES, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // request the permission.
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    2);
                                        }
                                    })
                                    .show();
                        } else {

                            // The user chose not to be asked again, so a new request would be denied
                            // at once; the screenshot is not taken.
                            Toast.makeText(this, R.string.screenshotTakenNOT, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            }
        }
    }

    /* ************************************************************
        Randomly picking a color palette:
        1) Create an array of 'palette index numbers'
        2) Shuffle it
        3) Apply the palette at the first position
    ***************************************************************/

    static void shuffle(int[] a) {
        // Fisher-Yates shuffle in place: each pass swaps position i with a random position from 0
        // to i, so with a uniform nextInt every order is equally likely; arrays of length 0 or 1
        // are left unchanged because the loop never runs.
        Random rand = new Random();
        for (int i = a.length - 1; i > 0; i--) {
            // For a length of 9, i runs from 8 down to 1, and index is drawn from 0..8 on the
            // first pass and from 0..1 on the last.
            int index = rand.nextInt(i + 1);
            // Simple swap
            int tmp = a[index];
            a[index] = a[i];
            a[i] = tmp;
        }
    }

    private void applyRandomTheme() {
        LinearLayout linearLayout;
        linearLayout = findViewById(R.id.activity_main_container);

        // theme_numbers array; indexes: 0 to 8
        int theme_numbers[] = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        // After the shuffle only the first element is used, which gives an even pick among the
        // nine palettes.
        shuffle(theme_numbers);

        // The loop runs only once, with i = 0, so exactly one palette is applied.
        for (int i = 0; i < 1; i++) {
            // Palette number n selects the pair backgroundN+1/textN+1; for example, 4 gives
            // background5 and text5, and each case sets both the container background and the
            // quote text color.
            switch (theme_numbers[i]) {
                case 0:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background1));
                    _textView.setTextColor(getResources().getColor(R.color.text1));
                    break;
                case 1:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background2));
                    _textView.setTextColor(getResources().getColor(R.color.text2));
                    break;
                case 2:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background3));
                    _textView.setTextColor(getResources().getColor(R.color.text3));
                    break;
                case 3:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background4));
                    _textView.setTextColor(getResources().getColor(R.color.text4));
                    break;
                case 4:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background5));
                    _textView.setTextColor(getResources().getColor(R.color.text5));
                    break;
                case 5:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background6));
                    _textView.setTextColor(getResources().getColor(R.color.text6));
                    break;
                case 6:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background7));
                    _textView.setTextColor(getResources().getColor(R.color.text7));
                    break;
                case 7:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background8));
                    _textView.setTextColor(getResources().getColor(R.color.text8));
                    break;
                case 8:
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.background9));
                    _textView.setTextColor(getResources().getColor(R.color.text9));
                    break;
            }
        }
    }

    /* ******************************
             'renewView' section
     *******************************/

    public void renewView(View view) {

        // Get the animation from xml file
        Animation textAnimationOut;
        textAnimationOut = AnimationUtils.loadAnimation(this, R.anim.text_out);

        // Start the animation
        _textView.startAnimation(textAnimationOut);

        // The new quote is chosen in onAnimationEnd, so the old text stays on screen while it
        // animates out.
        textAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }

            public void onAnimationRepeat(Animation animation) { }

            public void onAnimationEnd(Animation animation) {
                Random rand = new Random();
                int newNumber;

                // No previous index is excluded, so the same quote can come up again.
                newNumber = rand.nextInt(_quotesList.size());

                PillIndex PillInstance = new PillIndex();
                PillInstance.setNumber(newNumber);

                // The palette is picked afresh on every renewal and may repeat the current one.
                applyRandomTheme();

                _textView.setTypeface(_typeface);
                _textView.setText("Pill #" + PillInstance.getNumber() + "\n\n" + _quotesList.get(PillInstance.getNumber()));
            }
        });
    }

    /* ******************************
            'shareOnClick' section
     *******************************/

    public void shareOnClick(View view) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        // The shared text is whatever the view shows, including the "Pill #" label and the blank
        // lines, wrapped in guillemets.
        i.putExtra(android.content.Intent.EXTRA_TEXT, "«" + _textView.getText() + "»\n - The Red Pill");
        // A chooser is shown so the user picks the target app for each share.
        startActivity(Intent.createChooser(i, "Share via"));
    }

    /**
     * Inner rather than static because loadTypeface calls the activity's getAssets().
     */
    public class TypefaceCache {

        /**
         * Maps each asset path to the Typeface loaded from it.
         */
        private final Hashtable<String, Typeface> typefaces;

        public TypefaceCache() {
            typefaces = new Hashtable<String, Typeface>();
        }

        Typeface loadTypeface(String filename) {
            // Each path is loaded from assets only the first time it is seen; later calls return
            // the stored object.
            if (!typefaces.containsKey(filename)) {
                Typeface tf = Typeface.createFromAsset(getAssets(), filename);
                typefaces.put(filename, tf);
            }

            return typefaces.get(filename);
        }
    }


    /* *****************************
            'takeScreenshot' section
     *******************************/

    public void takeAScreenshot(View view){

        // check if we have permission to save a file on external storage
        if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // if we have no permission we ask the user to allow us to write to external storage
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        } else {
            // This branch runs only when permission is already held; after a first grant the user
            // has to tap again, because the grant case in onRequestPermissionsResult takes no
            // action.
            Date now = new Date();
            // The dashes and underscore keep colons out of the file name; "hh" is the 12-hour
            // field.
            CharSequence date = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);

            try {

                // current date is screenshot file name
                String fileName = Environment.getExternalStorageDirectory().toString() + "/" + date + ".jpg";
                // This is the same root layout that applyRandomTheme colors, so the picture
                // includes the current palette.
                View container = findViewById(R.id.activity_main_container);

                // Hide buttons while capturing
                ImageButton buttonShare, buttonScreenshot;

                buttonShare = findViewById(R.id.shareButton);
                buttonScreenshot = findViewById(R.id.imageButton);

                // The buttons are set to GONE so they are absent from the captured image, and they
                // are shown again right after the copy.
                buttonShare.setVisibility(View.GONE);
                buttonScreenshot.setVisibility(View.GONE);


                // The drawing cache is read while it is enabled, and it is switched off again once
                // the bitmap has been made.
                container.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(container.getDrawingCache());

                buttonShare.setVisibility(View.VISIBLE);
                buttonScreenshot.setVisibility(View.VISIBLE);
                container.setDrawingCacheEnabled(false);

                File imageFile = new File(fileName);

                // Opening the file can throw, for example when the directory cannot be written;
                // the outer catch then shows the failure toast.
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                // 100 is the top of the JPEG quality range, 0 to 100.
                int quality = 100;
                try {
                    // compress reports a failed write by returning false, not by throwing.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
                        throw new IOException("JPEG could not be written");
                    }
                    outputStream.flush();
                } finally {
                    // The finally block closes the stream even when compress fails or flush
                    // throws.
                    outputStream.close();
                }

                // The success toast is reached only after the file has been written and closed.
                Toast.makeText(this, "Screenshot is saved to sdcard", Toast.LENGTH_LONG).show();

                // media scanner scans the screenshots and add it to the gallery app
                MediaScannerConnection.scanFile(this, new String[]{imageFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // The scan result is not used; the scan is started only so that
                            // gallery apps can list the new file.
                            public void onScanCompleted(String path, Uri uri) {}
                        });

            } catch (Throwable e) {
                // Every Throwable in the capture or the write ends here, so the user sees the same
                // failure toast whatever the cause.
                e.printStackTrace();
                Toast.makeText(this, R.string.screenshotTakenNOT, Toast.LENGTH_LONG).show();
            }
        }
    }
}
