class PlaybackThread extends Thread {

    private final SoundPlayer owner;
    private final int index;

    PlaybackThread(SoundPlayer owner) {
        this.owner = owner;
        this.index = owner.currentIndex;
    }

    /**
     * Runs the load-and-start of the sound chosen by play() off the calling thread. The index is
     * read when play() makes the thread, and these threads run one at a time, so a later play()
     * neither changes which sound starts nor loads the same slot at once.
     */
    public void run() {
        synchronized (owner) {
            if (owner.config[index][2] == 1)owner.startPlayer(index); else
            {
                owner.loadPlayer(index);
                owner.startPlayer(index);
            }
        }
    }
}
