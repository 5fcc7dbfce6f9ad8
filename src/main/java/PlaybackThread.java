class PlaybackThread extends Thread {

    private final SoundPlayer owner;

    PlaybackThread(SoundPlayer owner) {
        this.owner = owner;
    }

    /**
     * Runs the load-and-start of the sound chosen by play() off the calling thread, reading
     * currentIndex when it runs, so a later play() may change which sound starts.
     */
    public void run() {
        if (SoundPlayer.getConfig(owner)[SoundPlayer.getCurrentIndex(owner)][2] == 1)SoundPlayer.startPlayerFor(owner, SoundPlayer.getCurrentIndex(owner)); else
        {
            SoundPlayer.loadPlayerFor(owner, SoundPlayer.getCurrentIndex(owner));
            SoundPlayer.startPlayerFor(owner, SoundPlayer.getCurrentIndex(owner));
        }
    }
}
