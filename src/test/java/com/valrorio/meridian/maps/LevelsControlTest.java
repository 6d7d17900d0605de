/*
 * Tests the levels picker view and the selected look of a map button. The control is built on the
 * application context, and its list is found by position in the view tree. A listener records
 * "loaded" and each picked MapInfo into events in call order. Tests set a map group key, wait for
 * the asynchronous load with TestApp.waitUntil, then check the adapter rows and the highlight
 * colour, and check that an unknown group and superseded requests report nothing.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.appviewer.TestApp;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LevelsControlTest {
    private static final EditorKey APP = EditorKey.forApp("central");

    /**
     * "loaded" comes first, then each pick; the click assertion below reads index 1 because of
     * this order.
     */
    private final List<Object> events = new ArrayList<>();
    private final LevelsControl control = new LevelsControl(RuntimeEnvironment.getApplication(), null);
    /**
     * The list is the second child of the control's first child; if the layout moves it, every
     * test here breaks.
     */
    private final ListView list = (ListView) ((ViewGroup) control.getChildAt(0)).getChildAt(1);

    {
        control.setListener(new LevelsControl.LevelsControlListener() {
            @Override
            public void onLevelsLoaded() {
                events.add("loaded");
            }

            @Override
            public void onLevelSelected(MapInfo mapInfo) {
                events.add(mapInfo);
            }
        });
    }

    @Test
    public void aButtonWithoutAnIconIsSelectedByItsBackground() {
        // With 0 as the second argument, the button is expected to show selection through its
        // background resource.
        MapButton button = new MapButton(RuntimeEnvironment.getApplication(), 0);
        button.setSelected(true);
        assertEquals(R.drawable.mr_map_controls_bg_highlighted, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void loadsTheGroupSortedByLevelAndReportsThePick() throws Exception {
        // The test app's "central-terminal" group is expected to hold two maps in ascending level
        // order: row 0 is central-l1 and row 1 has level 2.
        control.setMapGroupKey(new EditorKey("central-terminal", APP));
        TestApp.waitUntil(() -> events.contains("loaded"));
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(EditorKey.forMap("central-l1", APP), ((MapInfo) adapter.getItem(0)).key);
        assertEquals(2, ((MapInfo) adapter.getItem(1)).level);

        // performItemClick needs a row view; position 1 with id 1 picks the second level.
        View row = adapter.getView(1, null, list);
        list.performItemClick(row, 1, 1);
        // events.get(0) is "loaded", so the pick sits at index 1 and must be the very adapter
        // item, not an equal copy.
        assertSame(adapter.getItem(1), events.get(1));
        // A fresh row built after the click shows the level number as text and the highlight
        // colour.
        TextView picked = (TextView) adapter.getView(1, null, list);
        assertEquals("2", picked.getText().toString());
        assertEquals(control.getResources().getColor(R.color.mr_highlighted), picked.getCurrentTextColor());

        // Selecting by key from outside moves the highlight to row 0 without a click.
        control.setSelectedLevel(EditorKey.forMap("central-l1", APP));
        assertEquals(control.getResources().getColor(R.color.mr_highlighted),
                ((TextView) adapter.getView(0, null, list)).getCurrentTextColor());
    }

    @Test
    public void anUnknownGroupClearsTheLevelsAndAPendingRequestIsDropped() throws Exception {
        control.setMapGroupKey(new EditorKey("central-terminal", APP));
        TestApp.waitUntil(() -> events.contains("loaded"));
        events.clear();
        // Three quick changes: the same group again, a group of another app, then an unknown
        // group; only the last is meant to count.
        control.setMapGroupKey(new EditorKey("central-terminal", APP));
        control.setMapGroupKey(new EditorKey("harbor-terminal", EditorKey.forApp("harbor")));
        control.setMapGroupKey(new EditorKey("nowhere", APP));
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 0);
        // The pause and the looper drain give any answer to an earlier, superseded request time to
        // arrive and run, so the empty events list shows none of them reported "loaded" or a pick.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, events.size());
    }
}
