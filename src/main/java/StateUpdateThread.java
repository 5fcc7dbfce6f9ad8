class StateUpdateThread extends Thread {

    private final DerSchuhDesManitu owner;

    StateUpdateThread(DerSchuhDesManitu owner) {
        this.owner = owner;
    }

    public void run() {
        switch (DerSchuhDesManitu.getNextScreen(owner))
        {
        // Screen 11 builds the game on this thread, with creatingScreen raised for the duration.
        case 11:
            owner.creatingScreen = true;
            owner.startGame(owner.resumeRequested);
            owner.creatingScreen = false;
            break;
        }
        // The changing flag is cleared before switching, and the pending screen is reset to -1
        // afterwards.
        DerSchuhDesManitu.setChangingScreen(owner, false);
        owner.changeScreen(DerSchuhDesManitu.getNextScreen(owner));
        DerSchuhDesManitu.getNextScreen(owner);
        DerSchuhDesManitu.setNextScreen(owner, -1);
    }
}
