package net.lantevik.arkanoid;

public final class R {

    private R() {
    }

}
