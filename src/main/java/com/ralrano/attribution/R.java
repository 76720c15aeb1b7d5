package com.ralrano.attribution;

public final class R {
    private R() {}
}
