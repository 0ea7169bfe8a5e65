package net.lantevik.minesweeper;

public final class R {

    private R() {
    }

}
