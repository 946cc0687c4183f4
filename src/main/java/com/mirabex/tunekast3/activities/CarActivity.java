/*
 * Car-mode screen over audio playback: a status label, an exit button and one background surface
 * that turns gestures into player commands. onCreate wires the exit button and touch handling,
 * posts the sliding open animation, sets the label from the controller's current state and then
 * registers a receiver whose broadcasts keep the label current; onDestroy unregisters it. On the
 * background a single tap toggles radio play and pause, a horizontal scroll changes volume, and a
 * double tap starts weather audio after location checks. Closing runs a sliding close animation
 * that pops this activity from its parent, and onPause broadcasts that car mode closed when the
 * activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

    @Inject
    private StorageDAO storageDAO;
    @InjectView(R.id.car_mode_exit)
    private View exitButton;
    @InjectView(R.id.car_mode_background)
    private View backgroundImage;
    @InjectView(R.id.car_mode_status_label)
    private TextView playStatusLabel;
    @Inject
    private AudioServiceController controller;
    @Inject
    private TestingHelper testingHelper;

    @Inject
    private UiCalculations uiCalculations;

    /**
     * Maps each audio broadcast to a status label: buffering actions and ResumeEpisode show
     * connecting, play actions show playing, and pause actions and StoppedEpisode show stopped.
     * ReconnectedStream only shows a toast. An action handled here must also be added in
     * getIntentFilter, or it is never delivered.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            final String intentAction = intent.getAction();

            if ("com.mirabex.WFFHFMAudioUiController.BufferingRadio".equals(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WFFHFMAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WFFHFMAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WFFHFMAudioUiController.PlayRadio".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WFFHFMAudioUiController.PauseRadio".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WFFHFMAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WFFHFMAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WFFHFMAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WFFHFMAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WFFHFMAudioUiController.ReconnectedStream".equalsIgnoreCase(intentAction)) {
                CustomToast.showBigToast(ctx, getString(R.string.stream_reconnected));
            }
        }
    };
    /**
     * Root view cached by getLayout and cleared in onDestroy.
     */
    private RelativeLayout rootLayout;
    /**
     * Set once by closeActivity and never reset, so repeated exit taps start the close animation
     * only once.
     */
    private boolean closePressed;
    private GestureDetector detector;
    /**
     * Width in pixels that onScroll divides scroll distance by; each setupSizes call replaces it.
     */
    private float screenWidth;

    /**
     * Lists the same ten actions the receiver checks; setupAudioStatusBar registers with this
     * filter.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.BufferingEpisode");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.BufferingEpisodePercent");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.BufferingRadio");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.PlayEpisode");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.PlayRadio");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.PauseEpisode");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.PauseRadio");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.ResumeEpisode");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.StoppedEpisode");
        intentFilter.addAction("com.mirabex.WFFHFMAudioUiController.ReconnectedStream");
        return intentFilter;
    }

    private void changeStatus(final int stringId) {
        // Posts the label change through handlerWrapper instead of setting it in the caller's
        // frame, so each status change is applied later as a queued task. stringId must be a
        // string resource.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                playStatusLabel.setText(stringId);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);

        // Width from the launching intent, falling back to the display width in pixels. It sizes
        // the layout until the open animation ends and setupSizes runs again with the measured
        // width.
        int intentWidth = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });
        detector = new GestureDetector(new CustomGestureDetector());
        // Every touch on the background goes to the gesture detector; returning false leaves the
        // event unconsumed.
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
        // Posting instead of starting inline makes the open animation begin only after onCreate
        // has returned.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                getOpenAnimationChain().startAnimation();
            }
        });

        setupAudioStatusBar();
        setupSizes(intentWidth);
    }

    private void setupAudioStatusBar() {
        // With no media service the label shows stopped. Otherwise the controller's last UI state
        // is translated once, with null or empty treated as connecting and any unknown state as
        // stopped; unlike the receiver, ResumeEpisode and ReconnectedStream map to stopped here.
        if (!controller.getRawIsMediaServiceAvailable()) {
            changeStatus(R.string.car_mode_status_stopped);
        } else {
            final String controllerUiState = controller.getCurrentUiState();
            if (TextUtils.isEmpty(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WFFHFMAudioUiController.BufferingRadio".equals(controllerUiState) || "com.mirabex.WFFHFMAudioUiController.BufferingEpisode".equals(controllerUiState) ||
                    "com.mirabex.WFFHFMAudioUiController.BufferingEpisodePercent".equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WFFHFMAudioUiController.PlayRadio".equals(controllerUiState) || "com.mirabex.WFFHFMAudioUiController.PlayEpisode".equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WFFHFMAudioUiController.PauseRadio".equals(controllerUiState) || "com.mirabex.WFFHFMAudioUiController.ResumeEpisode".equals(controllerUiState)
                    || "com.mirabex.WFFHFMAudioUiController.PauseEpisode".equals(controllerUiState) || "com.mirabex.WFFHFMAudioUiController.StoppedEpisode".equals(controllerUiState) ||
                    "com.mirabex.WFFHFMAudioUiController.ReconnectedStream".equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else {
                changeStatus(R.string.car_mode_status_stopped);
            }
        }
        // Registered after the initial status is set, so later broadcasts overwrite it; the
        // matching unregister is in onDestroy.
        audioServiceReceiver.registerReceiver(this, getIntentFilter());
    }

    private RelativeLayout getLayout() {
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
        }
        return rootLayout;
    }

    private AnimationsChain getOpenAnimationChain() {
        // When the open animation ends, the root becomes visible and the sizes are recomputed from
        // the layout's measured width.
        return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                getLayout().setVisibility(View.VISIBLE);
                setupSizes(getLayout().getMeasuredWidth());
            }
        });
    }

    /**
     * Scales the exit button in proportion to width while keeping the aspect ratio of its
     * dimension resources. Example: with a default width of 320, an exit size of 64 by 32 and a
     * width of 720, scale is 0.2 and aspect 0.5, so the button becomes 144 by 72 pixels.
     * uiCalculations then lays out the play, volume and weather areas.
     */
    private void setupSizes(float width) {
        float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
        screenWidth = width;
        float exitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
        float exitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
        float aspect = exitHeight / exitWidth;
        float scale = (exitWidth / defaultWidth);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
        float w = (width * scale);
        float h = (w * aspect);

        params.width = (int) w;
        params.height = (int) h;
        exitButton.setLayoutParams(params);

        uiCalculations.setup(R.id.car_mode_background_play, this);
        uiCalculations.setup(R.id.car_mode_background_volume, this);
        uiCalculations.setup(R.id.car_mode_background_weather, this);
    }

    @Override
    protected void onPause() {
        // Only a pause that ends the activity sends the car-mode-closed broadcast; ordinary pauses
        // send nothing.
        if (isFinishing()) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WFFHFM.actionCarModeClosed");
            intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
            getApplicationContext().sendBroadcast(intent);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private AnimationsChain getCloseAnimationChain() {
        return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
            }

            // Requires this activity to run inside a parent that is a BaseExtendedActivity, or the
            // cast fails; the parent pops it once the close animation ends.
            public void onAnimationEnd(Animation animation) {
                ((BaseExtendedActivity) getParent()).popActivity();
            }
        });
    }

    @Override
    public void closeActivity() {
        if (!closePressed) {
            closePressed = true;
            getCloseAnimationChain().startAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the cached layout and unregisters the receiver that setupAudioStatusBar
        // registered.
        rootLayout = null;
        audioServiceReceiver.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Stores the user's location consent under gps_enabled, which onDoubleTap checks. The positive
     * button carries the don't-allow label and the negative one the ok label. The positive button
     * and a cancel save false and run onDialogNo, while the negative button saves true and runs
     * onDialogYes; null callbacks are skipped.
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_your_current_location_message);

        builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the flag is stored before the callback runs.
                preferences.edit().putBoolean("gps_enabled", false).commit();
                if (onDialogNo != null) {
                    onDialogNo.run();
                }
            }
        }).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("gps_enabled", true).commit();
                if (onDialogYes != null) {
                    onDialogYes.run();
                }
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                preferences.edit().putBoolean("gps_enabled", false).commit();
                if (onDialogNo != null) {
                    onDialogNo.run();
                }
            }
        }).create().show();
    }

    public void showGPSSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The back key cannot dismiss this dialog. The settings button shows an error box when
        // launchGPSOptions returns false, and the cancel button cancels the dialog, whose cancel
        // listener then dismisses it.
        builder.setMessage(R.string.gps_disabled_all_providers).setCancelable(false).setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if (!locationProvider.launchGPSOptions()) {
                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
                }
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Each failed check shows its own message: location not allowed, no provider enabled,
            // or no latest location. If weather audio is already playing, the double tap does
            // nothing.
            if (preferences.getBoolean("gps_enabled", false)) {
                if (locationProvider.isAnyLocationProviderEnabled()) {
                    final LocationPair location = locationProvider.getLatestLocationPair();
                    if (location != null) {
                        final AudioServiceController audioController = audioUiController.getController();
                        if (!audioController.isWeatherAudioPlay()) {
                            // The listener keeps the state passed to setStoredAudioServiceState
                            // and hands it to restoreCurrent when onAudioStopped is called.
                            audioController.startWeatherAudio(new WeatherAudioListener() {
                                private Object audioServiceStoreData;

                                @Override
                                public void setStoredAudioServiceState(Object storedAudioServiceState) {
                                    audioServiceStoreData = storedAudioServiceState;
                                }

                                @Override
                                public void onFailReceiveWeather() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
                                }

                                @Override
                                public void onFailReceiveLocation() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                                }

                                @Override
                                public void onAudioStopped() {
                                    audioController.restoreCurrent(audioServiceStoreData);
                                }

                                @Override
                                public void onErrorFromService(String reason) {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
                                }
                            });
                        }
                    } else {
                        DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                    }
                } else {
                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
                }
            } else {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A finger moving right gives a negative distanceX, so val is positive and the volume
            // rises. Example: on an 800 px width with maximum volume 20, a 200 px move right gives
            // val 0.25 and +5; each step truncates toward zero, so a 10 px step, worth 0.25 of a
            // level, changes nothing.
            float val;
            val = -(distanceX / screenWidth);
            int newVolume = controller.getVolume() + ((int) (val * controller.getMaxVolume()));
            LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
            controller.setVolume(newVolume);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Using the confirmed single tap keeps the first tap of a double tap from also
            // toggling playback.
            if (controller.isRadioPlaying()) {
                controller.pauseRadio();
                LogFactory.get().i(CarActivity.class, "Pause");
            } else {
                controller.playRadio();
                LogFactory.get().i(CarActivity.class, "Play");
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }
}
