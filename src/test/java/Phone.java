import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, the way the emulator starts it, and
 * presses keys through the game canvas. One per test JVM: the game keeps its state in statics.
 */
final class Phone {
    static final int KEY_5 = 53, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String... extraArgs) throws Exception {
        final String[] args = new String[6 + extraArgs.length];
        String[] base = { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", "tnawrestling.jad" };
        System.arraycopy(base, 0, args, 0, 6);
        System.arraycopy(extraArgs, 0, args, 6, extraArgs.length);
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "tnawrestling";
        Thread t = new Thread(() -> Headless.main(all));
        t.setDaemon(true);
        t.start();
    }

    /** Waits until Engine.state equals state; fails after timeoutMs. */
    static void waitFor(int state, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Engine.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; state is " + Engine.state);
            }
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key, each held over a few game ticks. */
    static void press(int keyCode) throws InterruptedException {
        Engine.instance.keyPressed(keyCode);
        Thread.sleep(150);
        Engine.instance.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Presses each key in turn. */
    static void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            press(c);
        }
    }
}
