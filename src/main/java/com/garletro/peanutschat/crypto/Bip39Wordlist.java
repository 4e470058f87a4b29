/*
 * Reads the English BIP39 wordlist from a classpath resource on first use and keeps it as an
 * immutable 2048-entry list, so callers can map an 11-bit index (0 to 2047) to a word. Loading is
 * lazy and, once it succeeds, is not repeated; double-checked locking on the volatile field guards
 * it.
 */
package com.garletro.peanutschat.crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the 2048-word BIP39 English wordlist once and serves index→word.
 */
public final class Bip39Wordlist {

    private static final String RESOURCE = "/assets/peanutschat/bip39-english.txt";
    /**
     * Null until the first successful load; volatile so a thread that sees it non-null also sees
     * the fully built list.
     */
    private static volatile List<String> WORDS;

    private Bip39Wordlist() {}

    public static int size() {
        return load().size();
    }

    public static String get(int index) {
        List<String> w = load();
        if (index < 0 || index >= w.size()) {
            throw new IndexOutOfBoundsException("index=" + index);
        }
        return w.get(index);
    }

    private static List<String> load() {
        List<String> local = WORDS;
        if (local != null) return local;
        synchronized (Bip39Wordlist.class) {
            if (WORDS != null) return WORDS;
            try (InputStream in = Bip39Wordlist.class.getResourceAsStream(RESOURCE)) {
                if (in == null) throw new IllegalStateException("missing resource " + RESOURCE);
                ArrayList<String> list = new ArrayList<>(2048);
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String w = line.strip();
                        // Lines are trimmed and blank ones dropped, so trailing newlines or
                        // padding do not count toward the 2048.
                        if (!w.isEmpty()) list.add(w);
                    }
                }
                // Any failure leaves WORDS null, so the next call tries to load again rather than
                // caching a broken list.
                if (list.size() != 2048) {
                    throw new IllegalStateException("expected 2048 words, got " + list.size());
                }
                WORDS = Collections.unmodifiableList(list);
                return WORDS;
            } catch (IOException e) {
                throw new IllegalStateException("failed to load wordlist", e);
            }
        }
    }
}
