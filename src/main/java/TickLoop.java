public final class TickLoop implements Runnable {
    private Engine game;
    public boolean running;

    private TickLoop() {
    }

    public TickLoop(Engine game) {
        this.game = game;
    }

    public final void run() {
        running = true;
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
