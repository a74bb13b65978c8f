package model;

import java.util.ArrayList;

/** A sticker category: its tab image and its stickers. */
public class StickerCategory {
    public String categoryFilename = "";
    public ArrayList<Sticker> stickers = new ArrayList<>();
    // the category shown
    public boolean selected;
}
