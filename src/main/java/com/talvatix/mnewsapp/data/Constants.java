/*
 * Integer section ids for stories; the data-migration step assigns TAMIL or ENGLISH to each copied
 * story.
 */
package com.talvatix.mnewsapp.data;

public class Constants {
    public static final int SECTION_ID_NONE = 0;
    public static final int SECTION_ID_TAMIL = 1;
    public static final int SECTION_ID_ENGLISH = 2;
    public static final int SECTION_ID_PHOTOS = 3;
    public static final int SECTION_ID_FAVORITES = 4;
    public static final int SECTION_ID_MALAY = 5;
}
