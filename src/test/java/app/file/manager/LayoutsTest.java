/*
 * Inflates every layout listed as a field of R.layout in a plain Activity and collects each
 * failure by name, so one run reports all broken layouts at once.
 */
package app.file.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void inflatesEveryLayout() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> failed = new ArrayList<String>();
		for (Field field : R.layout.class.getFields()) {
			try {
				// With attachToRoot false, the FrameLayout only supplies layout parameters.
				LayoutInflater.from(activity).inflate(field.getInt(null), new FrameLayout(activity), false);
			} catch (RuntimeException e) {
				failed.add(field.getName() + ": " + e);
			}
		}
		assertTrue(failed.toString(), failed.isEmpty());
	}
}
