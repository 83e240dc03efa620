/*
 * Tests two custom widgets under Robolectric screen configurations. For ColumnGridLayoutManager,
 * the column count asked for must be changed to fit the width of a landscape tablet and kept as
 * given on a phone, including after the view is detached and attached again. For
 * CustomCheckboxPreference, a bound title view must show the title without being single-line.
 */
package com.midero.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The mdpi density makes one dp equal one pixel, so the sizes in the qualifiers can be read
     * directly as the pixel numbers used in the test comment.
     */
    private static final String LANDSCAPE_TABLET = "sw600dp-w960dp-h600dp-land-mdpi";

    /**
     * Each test gets its own fully created and resumed activity to host the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A RecyclerView filling the screen, its layout manager set before its first layout.
     */
    private ColumnGridLayoutManager showGrid() {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Idling runs the layout pass that was queued when the view was attached, and the span
        // count read afterwards depends on that pass.
        Host.idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = LANDSCAPE_TABLET)
    public void landscapeTabletFitsColumnsToTheWidth() {
        // 600 px portrait width / 3 gives 200 px columns; 960 px fits 5 of 192 px best.
        ColumnGridLayoutManager grid = showGrid();
        assertEquals(5, grid.getSpanCount());
        // Detached and attached again, it starts from the 3 columns asked for once more.
        RecyclerView recyclerView = grid.recyclerRef.get();
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        // Putting the view back re-attaches it, and idling runs its layout again; the count must
        // still come out at 5, not a value derived from the previous 5.
        Host.idle();
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void phoneKeepsTheGivenColumns() {
        // At 360 px wide in portrait, the three requested columns are kept unchanged.
        assertEquals(3, showGrid().getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download every track of the playlist over mobile data as well as Wi-Fi");
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The holder is created and bound through the adapter, as a preference list would do,
        // without laying out the RecyclerView.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // A long title must wrap onto several lines, so the title TextView must not be in
        // single-line mode.
        assertFalse(title.isSingleLine());
    }
}
