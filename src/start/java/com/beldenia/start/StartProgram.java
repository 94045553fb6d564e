package com.beldenia.start;

/**
 * What the start programs share: stores the credentials given as start.login, start.password and
 * start.operatorCode, launches the app on a Device as Android would, and prints what the screen
 * shows each time it changes, for start.seconds (default 30).
 */
public final class StartProgram {
    private StartProgram() {
    }

    public static void run() {
        Device device = new Device();
        String login = System.getProperty("start.login");
        if (login != null)
            device.account(login, System.getProperty("start.password", ""), System.getProperty("start.operatorCode"));
        long t0 = System.nanoTime(), end = t0 + Long.getLong("start.seconds", 30) * 1000000000L;
        String shown = "";
        device.launch(null);
        while (System.nanoTime() < end) {
            String s = device.screen();
            if (!s.equals(shown))
                System.out.printf("%5.1fs %s%n", (System.nanoTime() - t0) / 1e9, shown = s);
            device.step();
        }
    }
}
