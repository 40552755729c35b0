package unnamed;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator without a window, once per test JVM, so tests can use lcdui (Display,
 * Canvas, Image). Like org.microemu.app.Headless it sets up the default device with in-memory
 * record stores; no MIDlet is started (its launcher runs), so a test creates the MIDlet it needs.
 */
final class Emulator {
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            booted = true;
            Headless.main(new String[0]);
        }
    }
}
