package com.example.live555;

public final class R {
    private R () {
    }
}
