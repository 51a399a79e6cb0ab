/*
 * Lists the bundled sound clips as raw resource ids, with a matching string resource for each
 * clip, plus one shared listener that frees a MediaPlayer when its clip ends.
 */
package hima.app.alpaga.kankoku.data;

import android.media.MediaPlayer;

import hima.app.alpaga.kankoku.R;

/**
 * Class containing all the Sound Ids
 */
public class Sounds {

    public static final String SOUND = "SOUND:";

    /**
     * Holds 16 raw clips; index i here and in soundsName refers to the same clip, so both arrays
     * must keep the same order and length.
     */
    public static int[] sounds = new int[]{
            R.raw.vent,
            R.raw.voiture,
            R.raw.alarme,
            R.raw.cris_abeille,
            R.raw.cris_ane,
            R.raw.cris_caneton,
            R.raw.cris_chat,
            R.raw.cris_cheval,
            R.raw.cris_chevre,
            R.raw.cris_chien,
            R.raw.cris_cochon,
            R.raw.cris_grenouille,
            R.raw.cris_lion,
            R.raw.cris_otarie,
            R.raw.cris_serpent,
            R.raw.cris_vache
    };
    public static int[] soundsName = new int[]{
            R.string.sound_vent,
            R.string.sound_voiture,
            R.string.sound_alarme,
            R.string.sound_cris_abeille,
            R.string.sound_cris_ane,
            R.string.sound_cris_caneton,
            R.string.sound_cris_chat,
            R.string.sound_cris_cheval,
            R.string.sound_cris_chevre,
            R.string.sound_cris_chien,
            R.string.sound_cris_cochon,
            R.string.sound_cris_grenouille,
            R.string.sound_cris_lion,
            R.string.sound_cris_otarie,
            R.string.sound_cris_serpent,
            R.string.sound_cris_vache
    };

    /**
     * Releases a player once it has played to the end.
     */
    public static final MediaPlayer.OnCompletionListener release = new MediaPlayer.OnCompletionListener() {
        // Holds no state, so one shared instance can serve any number of players; after release a
        // player cannot be reused, and a new one is needed for the next play.
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

}
