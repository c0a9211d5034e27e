/*
 * Plays the MIDI tracks through MMAPI, looping, one player per slot. A track id is the index of
 * its loaded bytes. A device without MIDI output plays nothing, and nothing fails.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    private final Player[] players;
    private final Vector tracks = new Vector();
    private boolean muted;

    public MusicPlayer(int slots) {
        players = new Player[slots];
    }

    public int loadTrack(String path) {
        tracks.addElement(Draw.loadBytes(path));
        return tracks.size() - 1;
    }

    public void releaseTrack(int id) {
        if (id >= 0 && id < tracks.size()) {
            tracks.setElementAt(null, id);
        }
    }

    public void play(int id, int slot) {
        if (muted || id < 0 || id >= tracks.size() || tracks.elementAt(id) == null) {
            return;
        }
        close(slot);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
            player.setLoopCount(-1);
            player.start();
            players[slot] = player;
        } catch (Exception e) {
            // no MIDI output on this device
        }
    }

    public void stop() {
        for (int i = 0; i < players.length; i++) {
            close(i);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            stop();
        }
    }

    private void close(int slot) {
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }
}
