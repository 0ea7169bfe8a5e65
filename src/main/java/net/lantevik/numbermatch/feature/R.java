package net.lantevik.numbermatch.feature;

public final class R {

    private R() {
    }

}
