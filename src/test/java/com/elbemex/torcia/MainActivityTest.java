/*
 * Tests MainActivity under Robolectric by clicking its light button and checking which drawables
 * the button and the root background were created from, the torch state, and the ad objects.
 * startApp builds a fresh activity before every test. flash() and addCamera() change the package
 * manager, SDK_INT and camera manager only after setup, so they affect only code that later taps
 * run. SDK 35 exercises the CameraManager torch path and SDK 22 the legacy Camera preview path.
 * The ad tests rely on the stub InterstitialAd in the stubs folder.
 */
package com.elbemex.torcia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.widget.ImageView;

import com.google.android.gms.ads.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private CameraManager cameraManager;

    @Before
    public void startApp() {
        // setup() runs the create, start and resume lifecycle, so views, ads and listeners exist
        // before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cameraManager = activity.getSystemService(CameraManager.class);
    }

    private void flash(boolean hasFlash, int sdk) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        // SDK_INT is a static final field, so it can only be overridden through reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void addCamera() {
        // Registers camera id "0" with default characteristics; until this is called, the camera
        // manager reports no camera.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private void tap(int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.button).performClick();
        }
    }

    /**
     * Drawables cannot be compared directly, so this compares the resource ids the shadows record
     * for the button image and the root background.
     */
    private void assertShows(int button, int background) {
        ImageView lightButton = activity.findViewById(R.id.button);
        assertEquals(button, shadowOf(lightButton.getDrawable()).getCreatedFromResId());
        assertEquals(background, shadowOf(activity.findViewById(R.id.activity_main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void startsOffWithBannersAndAnInterstitial() {
        assertShows(R.drawable.spento, R.drawable.sonfospento);
        assertTrue(activity.findViewById(R.id.adViewsuperiore) instanceof AdView);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // The stub's loadAd marks the ad loaded at once, so loading during setup is enough.
        assertTrue(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void tapsSwitchTorchModeAndTorchErrorIsOnlyLogged() {
        flash(true, 35);
        // No camera is registered yet, so this tap fails. The images stay off and no toast
        // appears.
        tap(1);
        assertShows(R.drawable.spento, R.drawable.sonfospento);
        assertNull(ShadowToast.getLatestToast());
        addCamera();
        tap(1);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertShows(R.drawable.acceso, R.drawable.sfondotorica);
        tap(1);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertShows(R.drawable.spento, R.drawable.sonfospento);
    }

    @Test
    public void beforeAndroid6TorchUsesCameraPreview() {
        flash(true, 22);
        tap(1);
        Camera camera = activity.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertShows(R.drawable.acceso, R.drawable.sfondotorica);
        tap(1);
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.camera);
        assertShows(R.drawable.spento, R.drawable.sonfospento);
        // Turning the torch on again leaves a camera open, so onDestroy must release it;
        // activity.camera is still non-null here.
        tap(1);
        activity.onDestroy();
        assertTrue(shadowOf(activity.camera).isReleased());
    }

    @Test
    public void withoutFlashTapsChangeNothing() {
        flash(false, 35);
        addCamera();
        tap(1);
        assertShows(R.drawable.spento, R.drawable.sonfospento);
    }

    /**
     * Counts load and show calls. The constructor reuses the listener the activity set on its own
     * interstitial, read from the stub's private field, so closing still reaches the activity.
     */
    static class RecordingInterstitial extends InterstitialAd {
        int shows;
        int loads;

        RecordingInterstitial(MainActivity activity) {
            super(activity);
            setAdListener(ReflectionHelpers.getField(activity.mInterstitialAd, "listener"));
        }

        @Override
        public void loadAd(AdRequest request) {
            loads++;
            super.loadAd(request);
        }

        @Override
        public void show() {
            shows++;
            super.show();
        }
    }

    @Test
    public void interstitialIsOfferedOnEveryEleventhTap() {
        RecordingInterstitial interstitial = new RecordingInterstitial(activity);
        activity.mInterstitialAd = interstitial;
        // This interstitial starts unloaded, so the eleventh tap shows nothing.
        tap(11);
        interstitial.loadAd(new AdRequest.Builder().build());
        tap(10);
        assertEquals(0, interstitial.shows);
        tap(1);
        // Tap 22 is the next offering tap and finds the ad loaded; the stub's show then calls
        // onAdClosed.
        assertEquals(1, interstitial.shows);
        // One load is the manual one and the other comes from the activity's close handler. So the
        // eleventh tap, finding no ad, did not load one.
        assertEquals(2, interstitial.loads);
    }

    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        /**
         * Makes Camera.open throw, as if the camera were held elsewhere.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraFailureShowsFlashErrorToast() {
        flash(true, 22);
        tap(1);
        assertEquals("Si è verificato un errore con il flash", ShadowToast.getTextOfLatestToast());
    }
}
