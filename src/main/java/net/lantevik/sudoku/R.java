package net.lantevik.sudoku;

public final class R {

    private R() {
    }

}
