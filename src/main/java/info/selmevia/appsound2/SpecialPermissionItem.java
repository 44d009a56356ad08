package info.selmevia.appsound2;

public class SpecialPermissionItem {
    String label;
    String artist = "";
    String album = "";
    String path = "";
}
