public final class TickLoop implements Runnable {
    private Engine game;
    public volatile boolean running;

    private TickLoop() {
    }

    public TickLoop(Engine game) {
        this.game = game;
        // Set here, not in run, so that a stop asked for before the thread runs holds.
        running = true;
    }

    public final void run() {
        while (running) {
            Engine.repaintNow();
            try {
                // The game ticks about four times a second; an interrupt does not stop the loop,
                // only clearing running does.
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }
        }
    }
}
