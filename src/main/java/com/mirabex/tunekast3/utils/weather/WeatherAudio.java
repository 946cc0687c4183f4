/*
 * Holds the three URLs of a weather report and hands them out one per call to startNextAudio,
 * recording which ones have started. The play-error flags are set from outside and do not change
 * the order startNextAudio follows.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * The audio of one weather report, played in turn: lead, forecast, preroll.
 */
public class WeatherAudio {

    private final String leadAudioUrl;
    private final String forecastAudioUrl;
    private final String preRollAudioUrl;
    /**
     * Each started flag is set before its URL is returned and is never cleared, so each part of a
     * report is handed out at most once.
     */
    private boolean leadAudioStarted;
    private boolean forecastAudioStarted;
    private boolean preRollAudioStarted;
    private boolean leadAudioPlayError;
    private boolean forecastAudioPlayError;

    public WeatherAudio(String leadAudioUrl, String forecastAudioUrl, String preRollAudioUrl) {
        this.leadAudioUrl = leadAudioUrl;
        this.forecastAudioUrl = forecastAudioUrl;
        this.preRollAudioUrl = preRollAudioUrl;
    }

    /**
     * Marks the next audio as started and gives its URL, or null when all three have started.
     */
    public String startNextAudio() {
        // Example: the first call returns the lead URL, the second the forecast, the third the
        // preroll and the fourth null. A null URL is still returned and counted as started.
        if (!leadAudioStarted) {
            leadAudioStarted = true;
            return leadAudioUrl;
        } else if (!forecastAudioStarted) {
            forecastAudioStarted = true;
            return forecastAudioUrl;
        } else if (!preRollAudioStarted) {
            preRollAudioStarted = true;
            return preRollAudioUrl;
        }
        return null;
    }

    public boolean isLeadAudioStarted() {
        return leadAudioStarted;
    }

    public boolean isForecastAudioStarted() {
        return forecastAudioStarted;
    }

    public boolean isPreRollAudioStarted() {
        return preRollAudioStarted;
    }

    public boolean isLeadAudioPlayError() {
        return leadAudioPlayError;
    }

    public void setLeadAudioPlayError(boolean leadAudioPlayError) {
        this.leadAudioPlayError = leadAudioPlayError;
    }

    public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
        this.forecastAudioPlayError = forecastAudioPlayError;
    }
}
