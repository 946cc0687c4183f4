/*
 * Drives weather audio from car mode. setUp starts the host, switches the launcher to car mode and
 * keeps the hosted CarActivity, and each test double-taps its background. Tests set preferences
 * and a shadow GPS fix, then check the message car mode last showed or the URL the audio
 * controller plays, waiting set times to step through the clips.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Weather audio, asked for by a double tap in car mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherAudioTest {

    /**
     * Prefix of every clip URL the weather service stub builds from its base URL; the assertions
     * need the host's weather base setting to equal this.
     */
    private static final String WEATHER = "http://127.0.0.1:8000/weather";

    private AppHost host;
    private AudioServiceController audio;
    private CarActivity car;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        host = new AppHost().setting("preroll_ad_url", "").setting("breaking_news_urls", "").start();
        audio = host.audio();
        locations = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        host.activity().findViewById(R.id.launcher_car_mode_button).performClick();
        AppHost.idleFor(400);
        // Car mode runs inside the launcher's LocalActivityManager, so the activity is read from
        // there once the 400 ms switch has settled; a ClassCastException means car mode never
        // opened.
        car = (CarActivity) host.activity().getLocalActivityManager().getCurrentActivity();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * Two taps on one view stamped 150 ms apart make one double tap; the idle then lets the
     * weather request and any message it raises finish.
     */
    private void doubleTap() {
        View background = car.findViewById(R.id.car_mode_background);
        long time = SystemClock.uptimeMillis();
        CarModeTest.tap(background, time);
        CarModeTest.tap(background, time + 150);
        AppHost.idle();
    }

    /**
     * Turns on the app's GPS setting and gives the GPS provider a fresh fix at longitude -0.12;
     * with latitude 51.5 the stub's %.2f format yields lat=51.50&lon=-0.12.
     */
    private void allowAndLocate(double latitude) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("gps_enabled", true).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-0.12);
        location.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void assertMessage(int id) {
        assertEquals(host.app.getString(id), CarModeTest.lastMessage());
    }

    @Test
    public void doubleTapNeedsPermissionAProviderAndALocation() {
        doubleTap();
        assertMessage(R.string.gps_disallowed);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("gps_enabled", true).commit();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        doubleTap();
        assertMessage(R.string.gps_disabled_all_providers);
        // A provider is on again, but no last known fix was ever set, so getting the location is
        // what fails.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        doubleTap();
        assertMessage(R.string.gps_get_location_problems);
    }

    @Test
    public void playsLeadForecastAndPrerollThenWhatPlayedBefore() {
        allowAndLocate(51.5);
        audio.playRadio();
        AppHost.idleFor(200);
        doubleTap();
        assertEquals(WEATHER + "/lead.mp3", audio.getCurrentServiceUrl());
        assertTrue(audio.isWeatherAudioPlay());
        WeatherAudio weather = audio.getWeatherAudio();
        // A second double tap while weather plays keeps the same WeatherAudio and clip; it does
        // not start over.
        doubleTap();
        assertSame(weather, audio.getWeatherAudio());
        assertEquals(WEATHER + "/lead.mp3", audio.getCurrentServiceUrl());
        // Each 5200 ms wait outlasts one clip, so playback goes from lead to forecast to preroll,
        // then back to the radio stream that played before the tap.
        AppHost.idleFor(5200);
        assertEquals(WEATHER + "/forecast.mp3?lat=51.50&lon=-0.12", audio.getCurrentServiceUrl());
        AppHost.idleFor(5200);
        assertEquals(WEATHER + "/preroll.mp3", audio.getCurrentServiceUrl());
        AppHost.idleFor(5200);
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
        assertTrue(audio.isRadioPlaying());
    }

    @Test
    public void anErrorInTheLeadIsMarkedAndTheForecastPlaysUntilOtherAudioTakesOver() {
        // Robolectric throws this IOException when the lead URL is set as a player's data source,
        // so the lead fails at once and the forecast follows.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEATHER + "/lead.mp3"), new IOException("gone"));
        allowAndLocate(51.5);
        doubleTap();
        assertTrue(audio.getWeatherAudio().isLeadAudioPlayError());
        assertEquals(WEATHER + "/forecast.mp3?lat=51.50&lon=-0.12", audio.getCurrentServiceUrl());
        audio.playRadio();
        AppHost.idleFor(200);
        assertNull(audio.getWeatherAudio());
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
    }

    @Test
    public void failuresOfTheServiceAndOfTheLocation() {
        // A latitude of 95 is beyond 90, so the stub throws IllegalArgumentException, which shows
        // as an incorrect location.
        allowAndLocate(95);
        doubleTap();
        assertMessage(R.string.weather_incorrect_location);
        // configure re-reads the settings, so the empty base URL is used: it fails the stub's
        // http(s) pattern and gives an IOException, while 51.5 stays a valid place.
        host.setting("weather_base_url", "");
        audio.configure(host.app, null);
        allowAndLocate(51.5);
        doubleTap();
        assertMessage(R.string.weather_service_unavalable);

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        final boolean[] failed = {false};
        audio.startWeatherAudio(new WeatherAudioListener() {
            public void setStoredAudioServiceState(Object state) {
            }

            public void onFailReceiveWeather() {
            }

            public void onFailReceiveLocation() {
                failed[0] = true;
            }

            public void onAudioStopped() {
            }

            public void onErrorFromService(String reason) {
            }
        });
        // This is checked with no idle after the call, so startWeatherAudio must tell the listener
        // of the missing fix before it returns.
        assertTrue(failed[0]);
    }
}
