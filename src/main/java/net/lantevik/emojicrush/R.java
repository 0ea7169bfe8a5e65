package net.lantevik.emojicrush;

public final class R {

    private R() {
    }

}
