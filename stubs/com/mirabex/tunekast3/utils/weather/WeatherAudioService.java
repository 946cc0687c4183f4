/*
 * Stand-in for the weather-audio server, which can't be had here. For a location it answers with
 * the audio to play, served under its base URL (a setting pointed at this machine): the lead, the
 * forecast for that place, and a preroll. A location outside the world's coordinates is one it
 * can't serve; with no base URL set the service can't be reached.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.location.LocationPair;

import java.io.IOException;
import java.util.Locale;

public class WeatherAudioService {

    private final String baseUrl;

    public WeatherAudioService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public WeatherAudio requestWeatherAudio(LocationPair location) throws IOException {
        if (baseUrl == null || !baseUrl.matches("https?://.+")) {
            throw new IOException("no weather-audio service at '" + baseUrl + "'");
        }
        if (Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) {
            throw new IllegalArgumentException("Incorrect location");
        }
        String forecast = String.format(Locale.US, "%s/forecast.mp3?lat=%.2f&lon=%.2f", baseUrl, location.getLatitude(), location.getLongitude());
        return new WeatherAudio(baseUrl + "/lead.mp3", forecast, baseUrl + "/preroll.mp3");
    }
}
