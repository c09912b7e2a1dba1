/*
 * A one-screen flashlight that lights and darkens the camera flash as a torch on each button tap,
 * swapping the button image and screen background to match, while showing two banner ads and an
 * interstitial. On Android M and later it switches torch mode on the first camera id through
 * CameraManager. On older versions it opens the legacy Camera, sets torch flash mode and starts or
 * stops the preview. Both paths read and flip flashOn. Every tap also advances clickCount, which
 * brings up the interstitial on every eleventh tap.
 */
package com.elbemex.torcia;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    /**
     * Reloaded after each close and once at startup, so a later tap can find a loaded ad.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Flipped only after the torch call returns, so a call that throws leaves the recorded state
     * unchanged.
     */
    private boolean flashOn;
    private ImageView lightButton;
    private RelativeLayout backgroundLayout;
    /**
     * Holds the opened legacy camera from the tap that lights the torch until the tap that turns
     * it off.
     */
    Camera camera;
    /**
     * Goes 0 to 10 over ten taps, and the eleventh tap resets it to 0.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any ad request below is made.
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.id_app));

        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        AdView topAdView = findViewById(R.id.adViewsuperiore);
        topAdView.loadAd(new AdRequest.Builder().build());


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitia));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // An interstitial is shown once per load, so a new one is requested as soon as it
                // closes.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        lightButton = findViewById(R.id.button);
        backgroundLayout = findViewById(R.id.activity_main);

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // For example, the eleventh tap finds 10, resets the count and tries to show
                    // the ad.
                    if (clickCount == 10) {

                        clickCount = 0;
                        // If no ad has loaded yet, this cycle's show is skipped but the count
                        // still resets.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }


                    } else {
                        clickCount = clickCount + 1;
                    }




                    // Without a flash the tap only updates the counter.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                CameraManager camMgr = (CameraManager) getSystemService(CAMERA_SERVICE);
                                if(!flashOn) {
                                    // If the id list is empty, the index throws and the inner
                                    // catch only prints it.
                                    camMgr.setTorchMode(camMgr.getCameraIdList()[0], true);
                                    flashOn = true;
                                    lightButton.setImageResource(R.drawable.acceso);
                                    backgroundLayout.setBackgroundResource(R.drawable.sfondotorica);
                                } else {
                                    camMgr.setTorchMode(camMgr.getCameraIdList()[0], false);
                                    flashOn = false;
                                    lightButton.setImageResource(R.drawable.spento);
                                    backgroundLayout.setBackgroundResource(R.drawable.sonfospento);
                                }
                            } catch (Exception e) {
                                // Errors on this path are logged but show no toast.
                                e.printStackTrace();
                            }
                        } else {
                            // Parameters are set once per open, not on every tap.
                            if (camera == null) {
                                camera = Camera.open();
                                Camera.Parameters parameter = camera.getParameters();
                                parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameter);
                            }
                            if (!flashOn) {
                                camera.startPreview();
                                lightButton.setImageResource(R.drawable.acceso);
                                backgroundLayout.setBackgroundResource(R.drawable.sfondotorica);
                                flashOn = true;
                            } else {
                                camera.stopPreview();
                                // Releasing and nulling makes the next tap open the camera again.
                                camera.release();
                                camera = null;
                                flashOn = false;
                                lightButton.setImageResource(R.drawable.spento);
                                backgroundLayout.setBackgroundResource(R.drawable.sonfospento);
                            }
                        }
                    }

                } catch (Exception e){

                    // Covers the legacy camera path, whose errors are not caught closer in.
                    Toast.makeText(MainActivity.this, "Si è verificato un errore con il flash", Toast.LENGTH_SHORT).show();

                }

            }
        });
    }

    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees a legacy camera still held when the screen closes.
        if (camera != null) {
            camera.release();
        }
    }




}
