/*
 * Text view that draws its text bold in a typeface loaded from the bundled font assets, applied by
 * both constructors as soon as the view is built.
 */
package ibnn.file.manager.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.file.manager.AppState;

public class CBoldTextView extends TextView {

	public CBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }
    
    public CBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }
    
    private void setFont(Context c) {
    	// The typeface is created only while the shared AppState field is null, so later instances
    	// reuse the first one loaded.
    	if(AppState.typeface == null)
    		AppState.typeface = Typeface.createFromAsset(c.getAssets(),"fonts/Exo2_Regular.ttf");
        setTypeface(AppState.typeface, Typeface.BOLD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);
    }
}
