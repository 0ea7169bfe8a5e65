package net.lantevik.tetris;

public final class R {

    private R() {
    }

}
