package net.lantevik.slidingpuzzle;

public final class R {

    private R() {
    }

}
