/*
 * Callbacks for the outcome of a weather-audio request: failure to get the weather or the
 * location, a service error with its reason, and the end of playback.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how a weather-audio request ends.
 */
public interface WeatherAudioListener {

    /**
     * The audio state before the weather audio; it is handed back to restore it, and set to null
     * once the weather audio is over.
     */
    void setStoredAudioServiceState(Object storedAudioServiceState);

    void onFailReceiveWeather();

    void onFailReceiveLocation();

    void onAudioStopped();

    void onErrorFromService(String reason);
}
