package net.lantevik.snake;

public final class R {

    private R() {
    }

}
