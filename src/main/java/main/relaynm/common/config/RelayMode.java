package main.relaynm.common.config;

import java.util.Locale;

/**
 * The presets that RelayConfig.forMode switches on; the config file names them by id().
 */
public enum RelayMode {
    VANILLA_SAFE,
    UNSTABLE_LINK,
    HIGH_LATENCY,
    BANDWIDTH_SAVE,
    STRICT_HARDENING;

    /**
     * The lowercase name, for example "vanilla_safe".
     */
    public String id() {
        // Locale.ROOT keeps the ids the same under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
