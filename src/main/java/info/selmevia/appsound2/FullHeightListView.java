/*
 * A ListView that takes the full height of all its rows instead of a scrolling window.
 */
package info.selmevia.appsound2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FullHeightListView extends ListView {

	public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override 
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // measure with a huge height limit so every row is laid out
	    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	    // The bound is shifted right by two because MeasureSpec packs the mode into the top two
	    // bits. AT_MOST with this bound lets ListView report the summed height of every row.
	    super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
