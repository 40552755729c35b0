package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound manager.
// Sound ids 0-11 name the game's twelve clips: 0-3 the music (1 = menu, 0/2/3 = race), 4-6 the
// menu effects, 7-11 the race effects. A player is created when its id is acquired (or first
// played) and closed when it is released. Nothing plays while Engine.isSoundOn() is false.
public final class Audio {
    /** Resource id of each sound id. */
    static final int[] CLIPS = {97, 98, 101, 102, 91, 94, 99, 92, 95, 96, 93, 100};

    private final Player[] players = new Player[CLIPS.length];

    public void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    synchronized void acquire(int id) {
        if (players[id] == null) {
            String path = GameResources.resourcePaths[CLIPS[id]];
            try {
                players[id] = Manager.createPlayer(getClass().getResourceAsStream(path),
                        path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                players[id].prefetch();
            } catch (Exception e) {
                System.out.println(path + ": " + e);
            }
        }
    }

    synchronized void release(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

    // Starts sound id from its beginning; loop repeats it until stopped.
    synchronized void play(int id, boolean loop) {
        if (id < 0 || !Engine.isSoundOn()) {
            return;
        }
        acquire(id);
        Player player = players[id];
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0);
                player.setLoopCount(loop ? -1 : 1);
                player.start();
            } catch (Exception e) {
                System.out.println("sound " + id + ": " + e);
            }
        }
    }

    synchronized boolean isPlaying(int id) {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    synchronized void stop(int id) {
        if (players[id] != null) {
            try {
                players[id].stop();
            } catch (Exception e) {
            }
        }
    }
}
