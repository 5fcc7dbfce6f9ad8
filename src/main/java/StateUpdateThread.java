class StateUpdateThread extends Thread {

    private final DerSchuhDesManitu owner;

    StateUpdateThread(DerSchuhDesManitu owner) {
        this.owner = owner;
    }

    public void run() {
        switch (owner.nextScreen)
        {
        // Screen 11 builds the game on this thread, with creatingScreen raised for the duration.
        case 11:
            owner.creatingScreen = true;
            owner.startGame(owner.resumeRequested);
            owner.creatingScreen = false;
            break;
        }
        // The loading flag is cleared before switching, and the pending screen is reset to -1
        // afterwards.
        owner.loading = false;
        owner.changeScreen(owner.nextScreen);
        owner.nextScreen = -1;
    }
}
