/*
 * Drives the launcher's episode player through the real controller and media service. The launcher
 * starts from an intent that names episode ep1, its URL and an optional preroll. The host's media
 * table knows EPISODE as 300 s long. play, touch and hold press player views and idle afterwards,
 * using simulated idle time for playback and real sleeps where the forward and rewind buttons step
 * on a timer. Results are read back through the AudioServiceController and the views, and one test
 * reaches the controller's private episodePositions map by reflection.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The episode player of a launcher started with an episode 300 s long.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlayerTest {

    private static final String EPISODE = "http://127.0.0.1:8000/episodes/1.mp3";
    private static final String SHORT_EPISODE = "http://127.0.0.1:8000/episodes/2.mp3";
    private static final String PREROLL = "http://127.0.0.1:8000/ads/episode.mp3";

    private AppHost host;
    private AudioServiceController audio;

    private void start(String url, String preroll) {
        AppHost started = new AppHost().setting("preroll_ad_url", "").setting("breaking_news_urls", "");
        started.media.put(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(300_000, 100));
        // The media entry goes in before start, so it is in place before anything plays.
        host = started.start(new Intent(started.app, BaseExtendedActivity.class).putExtra(BaseExtendedActivity.EXTRA_EPISODE_ID, "ep1")
                .putExtra(BaseExtendedActivity.EXTRA_EPISODE_URL, url).putExtra(BaseExtendedActivity.EXTRA_PREROLL_URL, preroll));
        audio = host.audio();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private View view(int id) {
        return host.activity().findViewById(id);
    }

    private void play() {
        view(R.id.episode_button_frame_layout).performClick();
        AppHost.idleFor(200);
    }

    private void touch(int id, int action) {
        // The point (5,5) lies inside the view. The event is recycled once dispatched, and the
        // idle lets work the handlers posted run before the caller goes on.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
        view(id).dispatchTouchEvent(event);
        event.recycle();
        AppHost.idle();
    }

    /**
     * Holds the button down for a while of real time (its steps run on a timer), then lets go.
     */
    private void hold(int id, long millis, int release) throws InterruptedException {
        touch(id, MotionEvent.ACTION_DOWN);
        Thread.sleep(millis);
        AppHost.idle();
        touch(id, release);
    }

    private void seekTo(int position) {
        audio.seekPlayingPosition(position);
        AppHost.idle();
    }

    @Test
    public void prerollPlaysWithTheTrackHiddenThenTheEpisode() {
        start(EPISODE, PREROLL);
        // Before any play the elapsed label is hidden. While the preroll plays, the pause icon
        // shows but seeking and forward stay disabled. 5 s later the episode has taken over with
        // its controls enabled.
        assertEquals(View.INVISIBLE, view(R.id.episode_start_time_textview).getVisibility());
        play();
        assertEquals(PREROLL, audio.getCurrentServiceUrl());
        assertEquals(View.VISIBLE, view(R.id.episode_pause_image_view).getVisibility());
        assertFalse(view(R.id.episode_seekbar).isEnabled());
        assertFalse(view(R.id.episode_forward_button).isEnabled());
        AppHost.idleFor(5000);
        assertEquals(EPISODE, audio.getCurrentServiceUrl());
        assertEquals(5, audio.getEpisodeInfo().getPrerollRequest());
        assertEquals(View.VISIBLE, view(R.id.episode_end_time_textview).getVisibility());
        assertTrue(view(R.id.episode_rewind_button).isEnabled());
        assertTrue(view(R.id.episode_seekbar).isEnabled());
    }

    @Test
    public void playShowsPositionAndBufferingAndPauseThenResume() throws Exception {
        start(EPISODE, "");
        view(R.id.episode_button_frame_layout).performClick();
        AppHost.idle();
        // Right after the click only the loading icon shows. 2.1 s of idle time plays the episode,
        // then a real 1.1 s sleep lets the timer update the seek bar and labels.
        assertEquals(View.VISIBLE, view(R.id.episode_loading_image_view).getVisibility());
        AppHost.idleFor(2100);
        Thread.sleep(1100);
        AppHost.idle();
        SeekBar seekBar = (SeekBar) view(R.id.episode_seekbar);
        assertEquals(300_000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", ((TextView) view(R.id.episode_start_time_textview)).getText().toString());
        // The end label counts the time left of the 5 minutes, here 4:57 with 0:02 played.
        assertEquals("4:57", ((TextView) view(R.id.episode_end_time_textview)).getText().toString());
        host.service.onBufferingUpdate(ReflectionHelpers.getField(host.service, "player"), 40);
        AppHost.idle();
        // Worked example: 40% of the 300,000 ms maximum is 120,000 ms of secondary progress.
        assertEquals(120_000, seekBar.getSecondaryProgress());

        // A second click on the same button pauses. The position read then is the floor the
        // resumed position must not fall below.
        view(R.id.episode_button_frame_layout).performClick();
        AppHost.idleFor(1000);
        assertEquals(View.VISIBLE, view(R.id.episode_play_image_view).getVisibility());
        int paused = audio.getEpisodePosition();
        assertEquals(AudioUiController.PAUSE_EPISODE, audio.getCurrentUiState());
        play();
        assertTrue(audio.isEpisodePlaying());
        assertTrue(audio.getEpisodePosition() >= paused);
        assertEquals(View.VISIBLE, view(R.id.episode_pause_image_view).getVisibility());
    }

    @Test
    public void seekbarRewindAndForwardSeek() throws Exception {
        start(EPISODE, "");
        play();
        SeekBar seekBar = (SeekBar) view(R.id.episode_seekbar);
        // Setting the progress alone does not seek; the seek happens when tracking stops.
        seekBar.setProgress(60_000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppHost.idle();
        assertEquals(60_000, audio.getEpisodePosition(), 100);

        seekTo(250_000);
        // Holding forward for 1.5 s from 250 s stops at 299 s, a second short of the end, shown as
        // 4:59.
        hold(R.id.episode_forward_button, 1500, MotionEvent.ACTION_UP);
        assertEquals("4:59", ((TextView) view(R.id.episode_start_time_textview)).getText().toString());
        assertEquals(299_000, audio.getEpisodePosition(), 100);

        seekTo(10_000);
        // Holding rewind from 10 s stops at 0 rather than going below it.
        hold(R.id.episode_rewind_button, 300, MotionEvent.ACTION_UP);
        assertEquals(0, audio.getEpisodePosition(), 100);

        seekTo(10_000);
        // Ending the hold with ACTION_CANCEL leaves the position where it was, within 200 ms.
        hold(R.id.episode_forward_button, 300, MotionEvent.ACTION_CANCEL);
        assertEquals(10_000, audio.getEpisodePosition(), 200);
    }

    @Test
    public void theEndClearsTheAudioAndAnInterruptedStreamPlaysAgain() {
        start(SHORT_EPISODE, "");
        audio.playRadio();
        AppHost.idleFor(200);
        // The focus loss interrupts the stream before the episode starts, which is what brings the
        // stream back once the episode ends.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        play();
        assertEquals(SHORT_EPISODE, audio.getMediaServiceFacade().getEpisodeAudioUrl());
        AppHost.idleFor(5000);
        // When the episode ends its URL is cleared to an empty string and the interrupted stream
        // plays again.
        assertEquals("", audio.getMediaServiceFacade().getEpisodeAudioUrl());
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
    }

    @Test
    public void viewsForTheLoadedEpisodeShowItsStateAndAnotherEpisodesViewWaitsForItsPlay() {
        start(EPISODE, "");
        play();
        AudioUiController ui = host.ui();
        ViewGroup same = (ViewGroup) LayoutInflater.from(host.activity()).inflate(R.layout.episode_player, null);
        // A view added for the episode already loaded picks up its playing state and 300 s maximum
        // at once.
        ui.addEpisodePlayerView(same, "ep1", EPISODE, "", false);
        assertEquals(View.VISIBLE, same.findViewById(R.id.episode_pause_image_view).getVisibility());
        assertEquals(300_000, ((SeekBar) same.findViewById(R.id.episode_seekbar)).getMax());

        ViewGroup other = (ViewGroup) LayoutInflater.from(host.activity()).inflate(R.layout.episode_player, null);
        // A view for a different episode stays empty (max 0) and does not change what plays until
        // its own button is clicked. That click runs its preroll before ep2.
        ui.addEpisodePlayerView(other, "ep2", SHORT_EPISODE, PREROLL, false);
        assertEquals(0, ((SeekBar) other.findViewById(R.id.episode_seekbar)).getMax());
        assertEquals(EPISODE, audio.getCurrentServiceUrl());
        other.findViewById(R.id.episode_button_frame_layout).performClick();
        AppHost.idleFor(200);
        assertEquals(PREROLL, audio.getCurrentServiceUrl());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.episode_start_time_textview).getVisibility());
        assertFalse(other.findViewById(R.id.episode_seekbar).isEnabled());
        AppHost.idleFor(5000);
        assertEquals(SHORT_EPISODE, audio.getCurrentServiceUrl());
        assertTrue(other.findViewById(R.id.episode_seekbar).isEnabled());
        assertEquals("ep2", audio.getEpisodeInfo().getEpisodeId());

        // Once removed, the first view gets no more updates. After the stop it keeps its play icon
        // gone while the remaining view shows it.
        ui.removeEpisodePlayerView(same);
        ui.stopEpisode();
        AppHost.idle();
        assertTrue(ui.isEpisodeStopped());
        assertEquals(View.VISIBLE, other.findViewById(R.id.episode_play_image_view).getVisibility());
        assertEquals(View.GONE, same.findViewById(R.id.episode_play_image_view).getVisibility());
    }

    /**
     * Interrupted (2), replaced (4) or ended by the service (5): the episode's position is saved
     * when it, or the episode it was changed from, played (state 5), the first one loaded too; a
     * paused preroll saves none.
     */
    @Test
    public void stopsByTheServiceSaveThePositionOfAPlayedEpisode() {
        start(EPISODE, PREROLL);
        play();
        // Pausing during the preroll saves no position.
        view(R.id.episode_button_frame_layout).performClick();
        AppHost.idle();
        assertTrue(ReflectionHelpers.<java.util.Map<?, ?>>getField(audio, "episodePositions").isEmpty());

        play();
        AppHost.idleFor(5000);
        seekTo(150_000);
        // Starting the radio from its button replaces the episode at 150 s, and playing the
        // episode again resumes there.
        view(R.id.pause_image_button).performClick();
        AppHost.idleFor(200);
        assertEquals(AppHost.STREAM, audio.getCurrentServiceUrl());
        play();
        assertEquals(150_000, audio.getEpisodePosition(), 300);

        seekTo(40_000);
        // A full focus loss interrupts the episode at 40 s, and onPlayEpisode with no arguments
        // resumes from the saved position.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.ui().onPlayEpisode();
        AppHost.idleFor(200);
        assertEquals(40_000, audio.getEpisodePosition(), 300);

        seekTo(70_000);
        // Switching to ep2 saves ep1's 70 s, which is restored when ep1 is played again.
        host.ui().onPlayEpisode("ep2", SHORT_EPISODE, "");
        AppHost.idleFor(200);
        host.ui().onPlayEpisode("ep1", EPISODE, "");
        AppHost.idleFor(200);
        assertEquals(70_000, audio.getEpisodePosition(), 300);

        seekTo(90_000);
        // A stop with STOP_DESTROYED from the service also keeps the 90 s position.
        host.service.stop(MediaPlayerService.STOP_DESTROYED);
        host.ui().onPlayEpisode();
        AppHost.idleFor(200);
        assertEquals(90_000, audio.getEpisodePosition(), 300);
    }
}
