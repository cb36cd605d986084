/*
 * Drives MainActivity under Robolectric through its map view, simulated location fixes, touch
 * taps, the photo dialog and sending a report, and checks what it shows. Before each test, start
 * builds a fresh activity and keeps it, its controller and its map in fields that every test and
 * helper works on. The helpers feed input and then idle the main looper, so each assertion sees
 * the activity after it has handled that input: fix for locations, tap for touches, takePhoto for
 * a camera result and send for the send button. Replies to a send arrive only after a real HTTP
 * round trip, so awaitReply polls for them.
 */
package np.com.naxa.swmanepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the gallery photo
     * and everything the report server stores.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CustomMapView map;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so it begins in front.
        // followsLocationOnlyWhileInFront depends on this when it later calls pause().
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = (CustomMapView) activity.findViewById(R.id.mapview);
    }

    @Test
    public void opensFormCentredOnKathmandu() {
        assertEquals(27.71347, map.getCenter().getLatitude(), 1e-4);
        assertEquals(85.31579, map.getCenter().getLongitude(), 1e-4);
        assertEquals(13, map.getZoomLevel(), 0.01);
        assertEquals(R.id.radio_mixed, ((RadioGroup) activity.findViewById(R.id.radioType)).getCheckedRadioButtonId());
        assertFalse(map.isMarkerAdded());
    }

    /**
     * The first GPS fix places the marker titled "Your Location" and zooms to 17, and a network
     * fix moves it too. Once the activity is paused, a new fix leaves the marker at 27.71, 85.33.
     */
    @Test
    public void followsLocationOnlyWhileInFront() {
        fix(LocationManager.GPS_PROVIDER, 27.70, 85.32);
        assertMarker(27.70, 85.32);
        assertEquals(17, map.getZoomLevel(), 0.01);
        assertEquals("Your Location", map.getItemizedOverlays().get(0).getItem(0).getTitle());
        fix(LocationManager.NETWORK_PROVIDER, 27.71, 85.33);
        assertMarker(27.71, 85.33);

        controller.pause();
        fix(LocationManager.GPS_PROVIDER, 27.72, 85.34);
        assertMarker(27.71, 85.33);
    }

    @Test
    public void shortTapPicksTheSpotAndFixesLeaveIt() {
        // A press held for 300 ms is not taken as a pick. A 50 ms press whose finger moves from
        // 100,100 to 250,250 is not taken as one either, so neither adds a marker.
        tap(100, 100, 300);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 250, 250, 0));
        assertFalse(map.isMarkerAdded());

        // The coordinate under pixel 100,100 is read just before the tap that should put the
        // marker there.
        ILatLng tapped = map.getProjection().fromPixels(100, 100);
        tap(100, 100, 50);
        assertMarker(tapped.getLatitude(), tapped.getLongitude());
        assertTrue(map.isMarkerMoved());

        // Once the user has picked a spot, a GPS fix no longer moves the marker, but another short
        // tap does.
        fix(LocationManager.GPS_PROVIDER, 27.70, 85.32);
        assertMarker(tapped.getLatitude(), tapped.getLongitude());
        ILatLng moved = map.getProjection().fromPixels(200, 200);
        tap(200, 200, 50);
        assertMarker(moved.getLatitude(), moved.getLongitude());
    }

    @Test
    public void photoFromCameraOrGalleryIsScaledToTheViewWidth() throws Exception {
        ImageView view = (ImageView) activity.findViewById(R.id.camera);
        ShadowActivity shadow = shadowOf(activity);

        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the package manager can
        // resolve the capture intent that "From Camera" starts.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chooseInPhotoDialog("From Camera");
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888)));
        // The 100x75 camera bitmap keeps its 4:3 ratio when scaled to the view width. A 400 px
        // wide view, for example, gives 400 * 3 / 4 = 300 px of height, in integer arithmetic.
        assertShown(view, view.getWidth() * 3 / 4);

        File file = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(50, 100, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // A one-element array, so the fake cursor reads whatever path is current at the time of
        // the query: null first, the JPEG's path later.
        final String[] path = {null};
        Uri uri = Uri.parse("content://gallery/images/7");
        // This cursor answers a query for the gallery uri with path[0] for any column, standing in
        // for the media store lookup.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndexOrThrow(String column) { return 0; }
            public String getString(int column) { return path[0]; }
            public void close() { }
        });
        chooseInPhotoDialog("From Gallery");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // With a null path the image view still holds the camera photo, so the height is still
        // width * 3 / 4.
        assertShown(view, view.getWidth() * 3 / 4);

        path[0] = file.getPath();
        chooseInPhotoDialog("From Gallery");
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The 50x100 JPEG is twice as tall as it is wide, so scaled to the view width its height
        // is width * 2.
        assertShown(view, view.getWidth() * 2);
    }

    @Test
    public void sendsTheReportAndClearsTheForm() throws Exception {
        // Passes only when the activity posts to localhost on this port. The server writes
        // reports.tsv and one .jpg per report into the temporary folder.
        HttpServer server = ReportServer.start(8080, folder.getRoot());
        try {
            takePhoto();
            ((RadioGroup) activity.findViewById(R.id.radioType)).check(R.id.radio_biod);
            ((EditText) activity.findViewById(R.id.commentbox)).setText("bags by the river");
            // The marker's coordinates are read after the tap, so they can be compared exactly
            // with the x and y the server stored.
            tap(160, 150, 50);
            double lat = map.getMarkerLatLng().getLatitude();
            double lon = map.getMarkerLatLng().getLongitude();

            send();
            // A ProgressDialog is the first dialog while the post is in flight.
            assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
            assertEquals(activity.getString(R.string.report_success), awaitReply());
            List<String> reports = Files.readAllLines(new File(folder.getRoot(), "reports.tsv").toPath());
            assertEquals(1, reports.size());
            // The columns are type, comment, x, y, by and the photo's file name. x holds the
            // latitude and y the longitude, and "by" is not checked.
            String[] report = reports.get(0).split("\t");
            assertEquals("biodegradable", report[0]);
            assertEquals("bags by the river", report[1]);
            assertEquals(lat, Double.parseDouble(report[2]), 1e-9);
            assertEquals(lon, Double.parseDouble(report[3]), 1e-9);
            assertNotNull(ImageIO.read(new File(folder.getRoot(), report[5])));

            // A successful send clears the comment, the marker and the photo, so a second send
            // asks for a photo again.
            assertEquals("", ((EditText) activity.findViewById(R.id.commentbox)).getText().toString());
            assertFalse(map.isMarkerAdded());
            send();
            assertEquals("Please provide a photo!", dialogText());
        } finally {
            // stop(0) frees port 8080 at once, even when an assertion above has failed, so later
            // tests can bind it.
            server.stop(0);
        }
    }

    /**
     * No server is started here, so the post cannot connect. The activity then shows report_fail
     * and keeps the comment and the marker.
     */
    @Test
    public void failedSendKeepsTheForm() {
        takePhoto();
        ((EditText) activity.findViewById(R.id.commentbox)).setText("kept");
        tap(160, 150, 50);
        send();
        assertEquals(activity.getString(R.string.report_fail), awaitReply());
        assertEquals("kept", ((EditText) activity.findViewById(R.id.commentbox)).getText().toString());
        assertTrue(map.isMarkerAdded());
    }

    /**
     * Each send fails on the first missing piece: first the photo, then the marker, then the fix
     * at 27.6727, 85.3253, which gives a marker outside the boundary.
     */
    @Test
    public void sendChecksPhotoThenMarkerThenBoundary() {
        send();
        assertEquals("Please provide a photo!", dialogText());
        takePhoto();
        send();
        assertEquals(activity.getString(R.string.location_not_received), dialogText());
        fix(LocationManager.GPS_PROVIDER, 27.6727, 85.3253);
        send();
        assertEquals(activity.getString(R.string.report_outside), dialogText());
        // None of the three refusals opened a ProgressDialog, so no post was started.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void centresOnTheChosenSpotOrTheLastFix() {
        activity.viewSelectedLoc(null);
        assertEquals("Location not selected!", ShadowToast.getTextOfLatestToast());
        activity.viewMyLoc(null);
        assertEquals("Waiting for location!", ShadowToast.getTextOfLatestToast());

        fix(LocationManager.GPS_PROVIDER, 27.70, 85.32);
        ILatLng tapped = map.getProjection().fromPixels(200, 200);
        tap(200, 200, 50);
        // Moves the centre away first, so that each of the two calls below has to re-centre the
        // map.
        map.setCenter(27.75, 85.30);
        activity.viewSelectedLoc(null);
        assertEquals(tapped.getLatitude(), map.getCenter().getLatitude(), 1e-4);
        activity.viewMyLoc(null);
        // viewMyLoc centres on the last fix and also moves the marker back to it, replacing the
        // tapped spot.
        assertEquals(27.70, map.getCenter().getLatitude(), 1e-4);
        assertMarker(27.70, 85.32);
    }

    /**
     * Turning GPS off prompts with gps_not_enabled. Turning it on shows a toast, and turning it
     * off again adds no second dialog, so exactly one dialog is shown.
     */
    @Test
    public void gpsNoticesToastAndPromptOnce() {
        LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.gps_not_enabled), dialogText());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gps enabled! ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private void fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each listener takes at most one fix every 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Stamps the fix with the clock after the 3 s advance, so successive fixes carry
        // increasing times.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered for that provider, and the idle below runs
        // their callbacks.
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down at time 0 and up at millis, so the event times differ by millis. This is the length the
     * tap tests vary between 50 and 300 ms.
     */
    private void tap(float x, float y, long millis) {
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMarker(double lat, double lon) {
        assertEquals(lat, map.getMarkerLatLng().getLatitude(), 1e-6);
        assertEquals(lon, map.getMarkerLatLng().getLongitude(), 1e-6);
    }

    /**
     * openCamera shows the "Get Photo" list of three items. Picking by index means a change in
     * their order fails here, not later.
     */
    private void chooseInPhotoDialog(String item) {
        activity.openCamera(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get Photo", shadowOf(dialog).getTitle().toString());
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertEquals(Arrays.asList("From Camera", "From Gallery", "Cancel"), items);
        shadowOf(dialog).clickOnItem(items.indexOf(item));
    }

    private void assertShown(ImageView view, int height) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(view.getWidth(), shown.getWidth());
        assertEquals(height, shown.getHeight());
    }

    /**
     * Skips the dialog by handing a 100x75 camera thumbnail straight to onActivityResult under the
     * capture request code.
     */
    private void takePhoto() {
        activity.onActivityResult(MainActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888)));
    }

    private void send() {
        activity.getDataAndSend(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about 10 s, idling the main looper each time so the
     * reply can be shown. After that it returns null, which fails the caller's assertEquals.
     */
    private String awaitReply() {
        String shown = dialogText();
        for (int i = 0; i < 200 && shown == null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            shown = dialogText();
        }
        return shown;
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is an AlertDialog subclass, so the progress dialog and the photo list
        // both read as null here. Only the plain message dialog, whose text view is the first
        // child of its content, yields text.
        if (dialog == null || dialog instanceof AlertDialog) {
            return null;
        }
        return ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }
}
