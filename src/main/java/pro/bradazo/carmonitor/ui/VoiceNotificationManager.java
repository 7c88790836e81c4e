/*
 * Plays short recorded voice clips for car events. The Builder collects VoiceEvent entries and
 * drops duplicates of the same type and locale. The manager fixes its locale once, to "ru" for a
 * Russian default locale and "en" otherwise. declaimTheSpeech plays the first matching event's
 * audio under transient audio focus when both sound preferences allow it and marks it as called.
 * clearProgress resets those marks, and onDestroy releases the last player.
 */
package pro.bradazo.carmonitor.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Locale;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.models.VoiceEvent;

/**
 * Модуль озвучавания событий в голосовой помощник
 */
public class VoiceNotificationManager {

    public static final String TAG = VoiceNotificationManager.class.getSimpleName();

    private BradazoApp app;
    private ArrayList<VoiceEvent> voiceEvents = null;
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager;


    private Locale currentLocale = null;
    private String voiceEventLocale;

    public static class Builder {
        private BradazoApp app;
        private ArrayList<VoiceEvent> voiceEvents = null;

        public Builder(BradazoApp app) {
            this.app = app;
            this.voiceEvents = new ArrayList<>();
        }

        /**
         * Keeps the first event for each type and locale pair, so a later duplicate is ignored
         * silently. Example: adding ("speed", "en") twice keeps one entry.
         */
        public Builder addVoiceEvent(VoiceEvent voiceEvent) {
            boolean canAddVoiceEvent = true;
            for (int i = 0; i < this.voiceEvents.size(); i++) {
                if (this.voiceEvents.get(i).getEventType()
                        .equals(voiceEvent.getEventType()) &&
                        this.voiceEvents.get(i).getEventLocale()
                                .equals(voiceEvent.getEventLocale()))
                {
                    canAddVoiceEvent = false;
                    break;
                }
            }

            if (canAddVoiceEvent) {
                this.voiceEvents.add(voiceEvent);
            }

            return this;
        }

        public VoiceNotificationManager build() {
            return new VoiceNotificationManager(this);
        }
    }

    private VoiceNotificationManager(Builder builder) {
        this.voiceEvents = builder.voiceEvents;
        currentLocale = Locale.getDefault();
        // Every non-Russian default locale falls back to English clips.
        if (currentLocale.getLanguage().equals("ru"))
            voiceEventLocale = "ru";
        else
            voiceEventLocale = "en";
        app = builder.app;

        // Audio manager to manage audio focus
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Public API for call to voice notification feedback event once time
     * per car event.
     * @param eventType - the event type of voice resource
     **/
    public void declaimTheSpeech(String eventType) {
        SharedPreferences sharedPrefs = BradazoApp.getPreferences();
        String prefVoiceNotifications = app.getString(R.string.prefKeyVoiceNotifications);
        String prefSoundNotifications = app.getString(R.string.prefKeySoundNotifications);

        if (sharedPrefs.getBoolean(prefSoundNotifications, true) &&
                sharedPrefs.getBoolean(prefVoiceNotifications, true))
        {
            // With no events registered, the player is released and nothing plays.
            if (voiceEvents.size() == 0) {
                onDestroy();
                return;
            }

            // For to make voice event mediaPlayer single time per trip
            for (int i = 0; i < voiceEvents.size(); i++) {

                // For each event judge on type named event and language
                if (voiceEvents.get(i).getEventType().equals(eventType) &&
                        voiceEvents.get(i).getEventLocale().equals(voiceEventLocale)) {

                    // Only the first event that matches both type and locale is considered. The
                    // loop then stops whether or not it played.
                    if (voiceEvents.get(i).canUse()) {

                        mediaPlayer = MediaPlayer
                                .create(app, voiceEvents.get(i).getAudioResourceId());

                        // When playback has completed
                        mediaPlayer.setOnCompletionListener(mp -> {
                            mp.release();
                            audioManager.abandonAudioFocus(null);
                        });

                        // The transient duck request lets other audio continue quieter. Focus is
                        // abandoned in the completion listener once the clip ends.
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        mediaPlayer.start();
                        voiceEvents.get(i).setWasCalled(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the called flags of voice events
     **/
    public void clearProgress() {
        // Flags are reset only after a player has been created, that is after at least one clip
        // has played and before onDestroy.
        if (mediaPlayer != null) {
            for (int i = 0; i < voiceEvents.size(); i++) {
                voiceEvents.get(i).setWasCalled(false);
            }
        }
    }

    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
