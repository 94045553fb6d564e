package com.beldenia.start;

import java.time.Clock;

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
        // the real clock: Robolectric fakes System.currentTimeMillis and nanoTime in sandboxed classes
        Clock clock = Clock.systemUTC();
        device.launch(null);
        long t0 = clock.millis(), end = t0 + Long.getLong("start.seconds", 30) * 1000L;
        String shown = "";
        while (clock.millis() < end) {
            String s = device.screen();
            if (!s.equals(shown))
                System.out.printf("%5.1fs %s%n", (clock.millis() - t0) / 1e3, shown = s);
            device.step();
        }
    }
}
