package info.selmevia.appsound2;

/**
 * Plain holder for one special-permission entry: brand, title, setting and subtitle.
 */
public class SpecialPermissionItem {
    String brand;
    String title = "";
    String setting = "";
    String subtitle = "";
}
