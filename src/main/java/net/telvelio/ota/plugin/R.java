package net.telvelio.ota.plugin;

public final class R {
    private R() {}
}
