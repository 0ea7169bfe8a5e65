package net.lantevik.colorball;

public final class R {

    private R() {
    }

}
