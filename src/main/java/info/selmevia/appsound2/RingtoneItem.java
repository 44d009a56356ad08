/*
 * Plain holder for one media-store sound, with default values for unset fields.
 */
package info.selmevia.appsound2;

import android.net.Uri;

public class RingtoneItem {
    long mediaId = -1;
    Uri uri = null;
    String title = "";
    String duration = "";
}
