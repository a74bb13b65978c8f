package model;

/** One member's row of a channel's speech count (ChatClient.speechList). */
public class CountItem {
    public int aid;
    public int times;
    public String name = "";
    public String account = "";
    public String fullUnitID = "";
    public String departName = "";
}
