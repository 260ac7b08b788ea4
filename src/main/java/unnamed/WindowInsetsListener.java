/*
 * Applies system bar, display cutout and keyboard insets for MainActivity. Side insets and the
 * keyboard height become padding on the view, and top padding stays 0. The top and bottom bar
 * sizes are stored on the activity in density-independent units before activity.applyInsets() uses
 * them. API 30 and above read the keyboard height directly, while older versions infer it from a
 * 200-pixel threshold.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import app.elretia.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
   public final MainActivity activity;

   public WindowInsetsListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
      float density = activity.getResources().getDisplayMetrics().density;
      if (Build.VERSION.SDK_INT >= 30) {
         Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
         int imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
         // The keyboard height becomes bottom padding, which lifts content above it.
         view.setPadding(bars.left, 0, bars.right, imeBottom);
         activity.insetTop = bars.top / density;
         float bottomInset = 0.0F;
         // While the keyboard shows, insetBottom is 0 so bar space is not added on top of the
         // keyboard padding; otherwise a 120 px bar at density 2.5 gives 48.
         if (imeBottom <= 0) {
            bottomInset = (float)bars.bottom / density;
         }

         activity.insetBottom = bottomInset;
      } else {
         int systemBottom = insets.getSystemWindowInsetBottom();
         // A bottom inset above 200px is treated as the keyboard and padded for.
         int paddingBottom = 0;
         if (systemBottom > 200) {
            paddingBottom = systemBottom;
         }

         view.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), paddingBottom);
         activity.insetTop = (float)insets.getSystemWindowInsetTop() / density;
         float bottomInset = 0.0F;
         // Below the threshold the inset is taken as bar space and stored in dp, so 96 px at
         // density 2.0 gives 48.
         if (systemBottom <= 200) {
            bottomInset = (float)systemBottom / density;
         }

         activity.insetBottom = bottomInset;
      }

      activity.applyInsets();
      // The insets are returned unconsumed.
      return insets;
   }
}
