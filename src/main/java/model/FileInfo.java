package model;

/** A local file made by FileUtils (compressed image, picked file). */
public class FileInfo {
    public String path = "";
}
