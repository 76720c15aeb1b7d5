package com.cytarel.igplugin;

public final class R {
    private R() {}
}
