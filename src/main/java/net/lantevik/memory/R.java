package net.lantevik.memory;

public final class R {

    private R() {
    }

}
