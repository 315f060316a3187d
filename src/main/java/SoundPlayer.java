import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The background music (GameScreen.sound): the tune loops as set and plays at the set volume.
public final class SoundPlayer {
    private static final String TUNE = "/sound/menu.mid";
    private Player player;
    private int loopCount = 1;
    private int volume = 100;

    final void setLoop(int count) {
        loopCount = count;
    }

    final void setVolume(int level) {
        volume = level;
    }

    final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    // starts the music of GameScreen.sound with its loop count and volume
    static void play() {
        SoundPlayer sound = GameScreen.sound;
        sound.stop();
        try {
            if (sound.player == null) {
                InputStream in = SoundPlayer.class.getResourceAsStream(TUNE);
                sound.player = Manager.createPlayer(in, "audio/midi");
                sound.player.realize();
            }
            sound.player.setLoopCount(sound.loopCount);
            VolumeControl control = (VolumeControl) sound.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(sound.volume);
            }
            sound.player.start();
        } catch (Exception e) {
            // a phone without a sound device plays nothing
        }
    }
}
