/*
 * Each call picks one of the three drawables with equal chance from one shared Random, so the same
 * backdrop can come twice in a row.
 */
package com.talvatix.mnewsapp;

import java.util.Random;

/**
 * Placeholder backdrops for the detail screen.
 */
public class Cheeses {

    private static final int[] CHEESE_DRAWABLES = {
            R.drawable.cheese_1, R.drawable.cheese_2, R.drawable.cheese_3
    };
    private static final Random RANDOM = new Random();

    public static int getRandomCheeseDrawable() {
        return CHEESE_DRAWABLES[RANDOM.nextInt(CHEESE_DRAWABLES.length)];
    }
}
