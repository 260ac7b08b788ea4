/*
 * Stand-in for the system UI's side of a quick settings tile on Android 14+: Robolectric's
 * TileService shadow lacks startActivityAndCollapse(PendingIntent), so here the shade has nothing
 * to collapse and the PendingIntent is simply sent.
 */
package android.service.quicksettings;

import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsTile extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
