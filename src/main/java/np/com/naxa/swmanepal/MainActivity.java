/*
 * Runs a single screen for filing a report: the user attaches a photo from the camera or gallery,
 * picks a category, writes a comment and fixes a location on the map, then submits. Location
 * updates and map taps both feed the one marker in CustomMapView. getDataAndSend reads that marker
 * back, checks it against a boundary polygon and posts every field through ReportHelper. Fields
 * such as image, gotImage and selectedType carry state between the callbacks. After a successful
 * reply, ReportHelper clears the photo, comment and marker so the next report starts empty.
 */
package np.com.naxa.swmanepal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import np.com.naxa.swmanepal.polygon.Point;
import np.com.naxa.swmanepal.polygon.Polygon;

import org.json.JSONObject;

public class MainActivity extends Activity implements LocationListener {
    private Bitmap image;
    private ImageView imageview;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * camera shot from a gallery pick.
     */
    final static int REQUEST_IMAGE_CAPTURE = 1;
    final static int REQUEST_SELECT_FILE = 2;
    private boolean gotImage = false;
    private EditText commentBox;
    private String selectedType;
    /**
     * Makes the GPS-disabled dialog appear at most once for this activity instance.
     */
    private boolean gpsNotPrompted = true;
    private ProgressDialog barProgressDialog;
    private CustomMapView mapView;
    private LocationManager lm;
    private Location lastKnownLocation;
    /**
     * Set by the first location fix; viewMyLoc checks it before reading lastKnownLocation.
     */
    private boolean gotLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the imageview
        imageview = (ImageView) findViewById(R.id.camera);
        imageview.requestFocus();

        // Prepare the comment box
        commentBox = (EditText) findViewById(R.id.commentbox);

        // Initialize the categories
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioType);
        // Starts as the mixed category, so a report sent before any radio change carries that
        // type.
        selectedType = getString(R.string.mixed);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.radio_mixed:
                        selectedType = getString(R.string.mixed);
                        break;
                    case R.id.radio_biod:
                        selectedType = getString(R.string.biod);
                        break;
                    case R.id.radio_nonbiod:
                        selectedType = getString(R.string.nonbiod);
                        break;
                }

            }
        });

        // Initialize the mapping
        mapView = (CustomMapView) findViewById(R.id.mapview);
        mapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        mapView.setTileSource(new MapboxTileLayer("YOUR_MAPBOX_MAP_ID"));
        // Starting center and zoom used until a location fix arrives; onLocationChanged later
        // zooms to 17, the same as the maximum set here.
        mapView.setCenter(27.713470109159296, 85.3157901763916);
        mapView.setZoom(13);
        mapView.setMaxZoomLevel(17);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the two registrations in onResume, so no location callbacks reach the
        // activity while it is paused.
        lm.removeUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both providers report to this same listener at most every 2000 ms and after 2 m of
        // movement; whichever fix arrives last is the one onLocationChanged keeps.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 2, this);
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 2, this);
    }

    public void openCamera(View view) {
        final CharSequence[] items = {"From Camera", "From Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Get Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Choices are matched by their label text, so these strings must equal the ones in
                // items.
                if (items[item].equals("From Camera")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                } else if (items[item].equals("From Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Bitmap tempImage;

            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                Bundle extras = data.getExtras();
                // The camera result carries its picture in the data extra, which is a small
                // thumbnail rather than a full-size photo.
                tempImage = (Bitmap) extras.get("data");
                image = rescaleImage(tempImage);
                imageview.setImageBitmap(image);
            }

            else if (requestCode == REQUEST_SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                // Resolves the picked content URI to a file path through the DATA column; tempPath
                // stays null when the cursor has no row.
                String[] projection = { MediaStore.MediaColumns.DATA };
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                String tempPath = null;
                if (cursor.moveToFirst())
                {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    tempPath = cursor.getString(column_index);
                }
                cursor.close();

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                tempImage = BitmapFactory.decodeFile(tempPath, bitmapOptions);
                // No path, as for a cloud-backed item, or an undecodable file gives no photo.
                if (tempImage == null) return;
                image = rescaleImage(tempImage);
                imageview.setImageBitmap(image);
            }
            // Set on any RESULT_OK return that gives a photo. getDataAndSend relies on it to require
            // a photo.
            gotImage = true;

        }
    }

    /**
     * Scales to the image view's current width and keeps the aspect ratio. For example, a 1200x800
     * picture in a 600-pixel-wide view gives floor(600/1200*800) = 400 pixels high. The result is
     * stored in image as well as returned.
     */
    private Bitmap rescaleImage(Bitmap tempImage) {
        int imgWidth = tempImage.getWidth();
        int imgHeight = tempImage.getHeight();
        int newWidth = imageview.getWidth();
        int newHeight = (int) Math.floor(((double)newWidth / imgWidth) * imgHeight);
        image=Bitmap.createScaledBitmap(tempImage, newWidth, newHeight, true);
        return image;
    }

    private String getImageString(Bitmap image) {
        String encodedImage = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 100 keeps as much detail as the format allows, and Base64.DEFAULT
            // wraps the text with line breaks. Any failure leaves the empty string as the photo
            // value.
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedImage;
    }

    /**
     * Checks run in order: first a photo, then a marker, then a point inside the boundary. Each
     * failed check shows a dialog and scrolls to the part that needs attention, and the report is
     * sent only when all of them pass.
     */
    public void getDataAndSend(View view) {

        if (gotImage) {
            if (!mapView.isMarkerAdded()) {
                makeDialog(getString(R.string.location_not_received));
                // Posting the scroll to the main thread's queue makes it run after this click
                // handler returns.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = (ScrollView) MainActivity.this.findViewById(R.id.scrollView);
                        scrollView.smoothScrollTo(0, mapView.getBottom());
                    }
                });
            }
            else {
                LatLng loc = mapView.getMarkerLatLng();

                if (!isWithinKtm(loc.getLatitude(), loc.getLongitude())) {
                    makeDialog(getString(R.string.report_outside));
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView scrollView = (ScrollView) MainActivity.this.findViewById(R.id.scrollView);
                            scrollView.smoothScrollTo(0, mapView.getBottom());
                        }
                    });

                }
                else {
                    // A new helper is built with the host for each submission, then the path and
                    // every field are set before execute starts the send.
                    ReportHelper reportHelper = new ReportHelper(getString(R.string.api_host));
                    reportHelper.setPath(getString(R.string.report_api));

                    String imageString = getImageString(image);
                    String comment = commentBox.getText().toString();
                    // Latitude goes in x and longitude in y, as plain decimal strings.
                    String x = "" + loc.getLatitude();
                    String y = "" + loc.getLongitude();

                    reportHelper.addNameValuePairs("type", selectedType);
                    reportHelper.addNameValuePairs("photo", imageString);
                    reportHelper.addNameValuePairs("comment", comment);
                    reportHelper.addNameValuePairs("x", x);
                    reportHelper.addNameValuePairs("y", y);
                    // The identifier returned by TelephonyManager is sent as the reporter.
                    reportHelper.addNameValuePairs("by", getPhoneDeviceId());

                    reportHelper.execute();
                }
            }
        }
        else {
            makeDialog("Please provide a photo!");
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView = (ScrollView) MainActivity.this.findViewById(R.id.scrollView);
                    scrollView.smoothScrollTo(0, imageview.getBottom());
                }
            });
        }


    }

    public String getPhoneDeviceId(){
        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getDeviceId();
    }

    @Override
    public void onLocationChanged(Location location) {
        gotLocation = true;
        lastKnownLocation = location;

        // Each fix zooms to 17. The marker follows the device until a tap moves it; after that
        // markerMoved is true, and later fixes only change the zoom and lastKnownLocation.
        mapView.setZoom(17);
        if (mapView.isMarkerAdded()) {
            if (!mapView.isMarkerMoved()) {
                mapView.moveMarker(location.getLatitude(), location.getLongitude());
                mapView.setCenter(location.getLatitude(), location.getLongitude());
            }
        }
        else {
            // When no marker exists yet, the fix creates one labelled as the user's location.
            mapView.createMarker(location.getLatitude(), location.getLongitude(), "Your Location", "");
            mapView.setCenter(location.getLatitude(), location.getLongitude());
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, provider + " enabled! ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider triggers the dialog, so turning off network location shows
        // nothing.
        if (provider.equals(LocationManager.GPS_PROVIDER) && gpsNotPrompted) {
            makeDialog(getString(R.string.gps_not_enabled));
            gpsNotPrompted = false;
        }
    }

    public void viewSelectedLoc(View view) {
        if (mapView.isMarkerAdded()) {
            LatLng point = mapView.getMarkerLatLng();
            mapView.setCenter(point.getLatitude(), point.getLongitude());
        }
        else {
            Toast.makeText(this, "Location not selected!", Toast.LENGTH_SHORT).show();
        }
    }

    public void viewMyLoc(View view) {
        if (gotLocation) {
            // Moves the marker back to the last fix without clearing markerMoved, so later fixes
            // still leave the marker where it is.
            mapView.setCenter(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            mapView.moveMarker(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
        else {
            Toast.makeText(this, "Waiting for location!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the activity's UI steps around a Sender: a progress dialog before the send and handling
     * of the reply after it.
     */
    private class ReportHelper  extends Sender {
        public ReportHelper(String host) {
            super(host);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user cannot touch the form
            // while the report is being sent.
            barProgressDialog = new ProgressDialog(MainActivity.this);
            barProgressDialog.setTitle("Sending Report");
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            barProgressDialog.setProgress(1);
            barProgressDialog.setMax(1);
            barProgressDialog.setCancelable(false);
            barProgressDialog.setIndeterminate(true);
            barProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("cleanktm-debuglog", result);
            barProgressDialog.dismiss();
            boolean error = false;
            try {
                // Success needs a JSON reply whose success field is exactly yes. A non-JSON reply,
                // or one missing that field, counts as a failure.
                JSONObject json = new JSONObject(result);
                if (!json.getString("success").equals("yes")) {
                    error = true;
                }
            } catch(Exception e) {
                error = true;
            }

            if (error) {
                makeDialog(getString(R.string.report_fail));
            }
            else {
                // On success, clearing gotImage and resetting the marker means the next submission
                // again needs a new photo and location; selectedType keeps its current choice.
                makeDialog(getString(R.string.report_success));

                // Make everything empty
                gotImage = false;
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.orangecircle));
                commentBox.setText("");
                mapView.resetMapView();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shows a dialog with no title and no buttons, holding only centered text in a fixed blue
     * shade.
     */
    private void makeDialog(String content) {
        Dialog dialog = new Dialog(this);
        TextView textView = new TextView(this);
        textView.setText(content);
        textView.setTextColor(Color.argb(255, 87, 163, 195));
        textView.setTextSize(20);
        textView.setPadding(15, 18, 15, 18);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(textView);
        dialog.show();
    }

    // Checks the point against the boundary polygon read from assets/metro.csv
    private boolean isWithinKtm(double lat, double lon) {
        boolean result = false;
        try {
            // The file is read again on every call. Each line must hold two comma-separated
            // numbers, in the same latitude, longitude order as the point tested below.
            InputStreamReader is = new InputStreamReader(getAssets().open("metro.csv"));
            BufferedReader reader = new BufferedReader(is);
            String line = "";
            Polygon.Builder builder = Polygon.Builder();
            while ((line = reader.readLine()) != null) {
                String[] latlng = line.split(",");
                builder.addVertex(new Point(Float.parseFloat(latlng[0]), Float.parseFloat(latlng[1])));
            }
            reader.close();

            Polygon polygon = builder.build();
            // Both the vertices and the tested point are narrowed to float before the containment
            // test.
            result = polygon.contains(new Point((float) lat, (float) lon));
            Toast.makeText(this, "result: " + result, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
