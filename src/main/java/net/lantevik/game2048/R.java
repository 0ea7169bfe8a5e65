package net.lantevik.game2048;

public final class R {

    private R() {
    }

}
