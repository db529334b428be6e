/*
 * Checks how ColumnGridLayoutManager chooses its span count for a RecyclerView in a bare activity,
 * on a 1200dp-wide tablet screen or a 360dp-wide phone screen. Because the qualifiers use mdpi,
 * view widths in pixels equal dp. Each case starts the manager at 3 spans and attaches it either
 * to a view already laid out or to one before its first layout pass.
 */
package com.velvevia.laguandmesh.lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-mdpi")
public class ColumnGridLayoutManagerTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RecyclerView show(final RecyclerView view, final int width)
    {
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * The manager attached to a view already laid out at the given width; returns its span count.
     */
    private int spanCountAtAttach(final int width)
    {
        final RecyclerView view = show(new RecyclerView(activity), width);
        // Idling the main looper runs layout, so the view's width is known when the manager
        // attaches.
        shadowOf(Looper.getMainLooper()).idle();
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    public void onATabletTheSpanCountFollowsTheWidthAtAttach()
    {
        // Screen 1200 wide and at least 3 columns: columns near 400 wide.
        assertEquals(3, spanCountAtAttach(1000));
        // 1000 / 400 is 2.5, so the minimum of 3 applies. 2000 / 400 gives exactly 5.
        assertEquals(5, spanCountAtAttach(2000));
    }

    @Test
    public void onATabletAViewNotYetLaidOutGetsItsCountAfterTheFirstLayoutPass()
    {
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        show(view, 2000);
        // Before layout the count is still the starting 3. It changes only once the looper runs
        // the first layout pass.
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void onAPhoneTheSpanCountStays()
    {
        // On a phone the count stays at 3 even for a view 2000 wide.
        assertEquals(3, spanCountAtAttach(2000));
    }
}
