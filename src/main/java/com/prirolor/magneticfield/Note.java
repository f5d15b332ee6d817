/*
 * Wraps one MediaPlayer built from a raw sound resource. playNote rewinds it and starts it only
 * while MainActivity.sound is true and MainActivity.pause is false. stopPlaying pauses it and rel
 * releases it.
 */
package com.prirolor.magneticfield;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class Note {

    /**
     * Static, so every new Note overwrites it with its own context.
     */
    public static Context ctx;

    int sound_id;
    MediaPlayer sound;

    public Note(int inSound, Context c){
        this.sound_id = inSound;
        this.ctx = c;
        this.sound = MediaPlayer.create(ctx, sound_id);
        this.sound.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void rel(){
        try {
            this.sound.release();
        }  catch (Exception e) {

        }
    }

    public void playNote(){
        try {
            // Rewinding first makes each call restart the sound from the beginning instead of
            // resuming it.
            sound.seekTo(0);
        }  catch (Exception e){
        }
        if(MainActivity.sound && !MainActivity.pause){
            sound.start();
        }
    }

    public void stopPlaying(){
        try {
            if (sound.isPlaying()){
                sound.pause();
            }
        } catch (Exception e){
        }
    }

}
