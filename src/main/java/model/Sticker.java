package model;

/** A sticker image of the sticker lists; keyword is what sticker search matches. */
public class Sticker {
    public String fileName;
    public int width;
    public int height;
    public String keyword;

    public Sticker(String fileName, int width, int height, String keyword) {
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.keyword = keyword;
    }
}
