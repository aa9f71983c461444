/*
 * Plays one of several sound clips preloaded as byte arrays, creating a fresh Player for each
 * request after stopping and closing the previous one. loadSounds must run first to fill the
 * sequences by index, and play and playWithLoops then pick a clip by that index. The volume set by
 * configure is kept and applied to the current player and to each new one. Turning sound off stops
 * playback and makes later plays return without playing.
 */
package cylalio.mobile.wtk.midp20;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import cylalio.mobile.Util;

public final class MidiPlayer {

    private boolean enabled;

    private Player player;

    private byte[][] sequences;

    /**
     * -1 means the player's own level is left untouched.
     */
    private int volume = -1;

    /**
     * Appended to each resource name in loadSounds and also chooses the content type in
     * playWithLoops, so set it before both.
     */
    public String fileExtension = ".mid";

    public MidiPlayer() {
        super();
        enabled = true;
        sequences = new byte[0][0];
    }

    /**
     * Set MIDI sequences.
     */
    public final void loadSounds(final String[] resources) {
        sequences = new byte[resources.length][];
        for (int i = 0; i < resources.length; i++) {
            // A resource that cannot be read leaves a null entry; playing it fails inside the try
            // and is ignored.
            sequences[i]= Util.readResourceBytes(resources[i] + fileExtension);
        }
    }

    public final boolean isSoundOn() {
        return enabled;
    }
    public final boolean isPlaying() {
        // A stopped or closed player reports another state, so this is false after stop.
        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void play(int index) {
        playWithLoops(index, 1, true);
    }

    /*
     * Play sequence with loops.
     */
    public final void playWithLoops(int index, int loopCount, boolean stopOthers) {

        // Out-of-range indexes, including any index before loadSounds runs, are ignored without
        // playing.
        if (!isSoundOn() || index < 0 || index >= sequences.length) {
            return;
        }

        stop();

        try {
            // The extension picks the content type: any name containing "mid" is MIDI, one
            // containing "amr" is AMR.
            if (fileExtension.indexOf("mid") != -1) {
                player = Manager.createPlayer(new ByteArrayInputStream(sequences[index]),
                    "audio/midi");
            } else if (fileExtension.indexOf("amr") != -1) {
                player = Manager.createPlayer(new ByteArrayInputStream(sequences[index]),
                    "audio/amr");
            }
            
            player.realize();
            applyVolume();
            // A count of 0 or below becomes -1, which the MMAPI Player treats as looping without
            // end.
            player.setLoopCount(loopCount > 0 ? loopCount : -1);
            player.start();
        }
        catch (Exception e) {
            // ignore
        }

    }

    public final void setSoundOn(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            stop();
        }
    }

    /** Set volume (0-100). */
    public final void configure(int volume) {
        if (volume < 0 || volume > 100) {
            // Out-of-range values such as 150 reset to -1 instead of being clamped.
            volume = -1;
        }
        this.volume = volume;
        applyVolume();
    }

    /** Stop MIDI playback. */
    public final void stop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    private void applyVolume() {
        if (player != null) {
            try {
                final VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");

                // Skips players that offer no volume control, and skips the unset -1 level.
                if (volCtrl != null && volume != -1) {
                    volCtrl.setLevel(volume);
                }
            }
            catch (Exception e) {
                // ignore
            }
        }
    }

}
