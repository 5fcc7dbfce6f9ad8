class PlaybackThread extends Thread {

    private final SoundPlayer owner;
    private final int index;

    PlaybackThread(SoundPlayer owner) {
        this.owner = owner;
        this.index = SoundPlayer.getCurrentIndex(owner);
    }

    /**
     * Runs the load-and-start of the sound chosen by play() off the calling thread. The index is
     * read when play() makes the thread, and these threads run one at a time, so a later play()
     * neither changes which sound starts nor loads the same slot at once.
     */
    public void run() {
        synchronized (owner) {
            if (SoundPlayer.getConfig(owner)[index][2] == 1)SoundPlayer.startPlayerFor(owner, index); else
            {
                SoundPlayer.loadPlayerFor(owner, index);
                SoundPlayer.startPlayerFor(owner, index);
            }
        }
    }
}
