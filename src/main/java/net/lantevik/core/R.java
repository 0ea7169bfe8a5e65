package net.lantevik.core;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int abekadd = 0x7f040000;
        public static int abekaddsur = 0x7f040001;
        public static int arkanoid = 0x7f040002;
        public static int colorball = 0x7f040003;
        public static int emoji_balloon = 0x7f040004;
        public static int emoji_beer = 0x7f040005;
        public static int emoji_clown = 0x7f040006;
        public static int emoji_eggplant = 0x7f040007;
        public static int emoji_gift = 0x7f040008;
        public static int emoji_heart = 0x7f040009;
        public static int emoji_hot = 0x7f04000a;
        public static int emoji_ilikeit = 0x7f04000b;
        public static int emoji_jollyroger = 0x7f04000c;
        public static int emoji_lol = 0x7f04000d;
        public static int emoji_love = 0x7f04000e;
        public static int emoji_moneyflies = 0x7f04000f;
        public static int emoji_ohno = 0x7f040010;
        public static int emoji_party = 0x7f040011;
        public static int emoji_peach = 0x7f040012;
        public static int emoji_poo = 0x7f040013;
        public static int emoji_puke = 0x7f040014;
        public static int emoji_squirt = 0x7f040015;
        public static int emoji_sunglasses = 0x7f040016;
        public static int emoji_trophy = 0x7f040017;
        public static int emojicrush = 0x7f040018;
        public static int game2048 = 0x7f040019;
        public static int main = 0x7f040023;
        public static int match3_bomb = 0x7f040024;
        public static int match3_lightning = 0x7f040025;
        public static int match3_star = 0x7f040026;
        public static int memory = 0x7f040027;
        public static int memory_01 = 0x7f040028;
        public static int memory_02 = 0x7f040029;
        public static int memory_03 = 0x7f04002a;
        public static int memory_04 = 0x7f04002b;
        public static int memory_05 = 0x7f04002c;
        public static int memory_06 = 0x7f04002d;
        public static int memory_07 = 0x7f04002e;
        public static int memory_08 = 0x7f04002f;
        public static int memory_09 = 0x7f040030;
        public static int memory_10 = 0x7f040031;
        public static int memory_11 = 0x7f040032;
        public static int memory_12 = 0x7f040033;
        public static int memory_13 = 0x7f040034;
        public static int memory_14 = 0x7f040035;
        public static int memory_15 = 0x7f040036;
        public static int memory_16 = 0x7f040037;
        public static int memory_17 = 0x7f040038;
        public static int memory_18 = 0x7f040039;
        public static int minesweeper = 0x7f04003a;
        public static int numbermatch = 0x7f040048;
        public static int puzzle_01 = 0x7f040049;
        public static int puzzle_02 = 0x7f04004a;
        public static int puzzle_03 = 0x7f04004b;
        public static int puzzle_04 = 0x7f04004c;
        public static int puzzle_05 = 0x7f04004d;
        public static int puzzle_06 = 0x7f04004e;
        public static int puzzle_07 = 0x7f04004f;
        public static int puzzle_08 = 0x7f040050;
        public static int puzzle_09 = 0x7f040051;
        public static int puzzle_10 = 0x7f040052;
        public static int puzzle_11 = 0x7f040053;
        public static int puzzle_12 = 0x7f040054;
        public static int puzzle_13 = 0x7f040055;
        public static int puzzle_14 = 0x7f040056;
        public static int puzzle_15 = 0x7f040057;
        public static int puzzle_16 = 0x7f040058;
        public static int puzzle_17 = 0x7f040059;
        public static int puzzle_18 = 0x7f04005a;
        public static int puzzle_19 = 0x7f04005b;
        public static int puzzle_20 = 0x7f04005c;
        public static int puzzle_21 = 0x7f04005d;
        public static int puzzle_22 = 0x7f04005e;
        public static int puzzle_23 = 0x7f04005f;
        public static int puzzle_24 = 0x7f040060;
        public static int puzzle_25 = 0x7f040061;
        public static int slidingpuzzle = 0x7f040062;
        public static int snake = 0x7f040063;
        public static int sudoku = 0x7f040064;
        public static int tetris = 0x7f040065;

        private drawable() {
        }

    }

}
