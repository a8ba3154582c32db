package tmpcheck;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavInflater;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.smartadserver.android.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TmpResCheckTest {
    @Test
    public void inflate() {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Context ctx = new ContextThemeWrapper(act, R.style.AppTheme);
        LayoutInflater li = LayoutInflater.from(ctx);
        int[] layouts = {R.layout.fragment_showcase, R.layout.activity_recycler_view_app_bar_no_shadow,
                R.layout.activity_recycler_view_app_bar_shadow, R.layout.list_content_cell, R.layout.list_history_display_cell,
                R.layout.alert_dialog_scanner_result_item, R.layout.fragment_adviewer, R.layout.fragment_creativeviewer,
                R.layout.fragment_vast_inspector, R.layout.activity_contact, R.layout.activity_qr_code_manager,
                R.layout.showcase_recycler_view_header_cell, R.layout.showcase_recycler_view_category_cell_layout,
                R.layout.showcase_recycler_view_placement_cell_layout, R.layout.alert_dialog_transparency_report_item,
                R.layout.svs_exo_player_view, R.layout.svs_vpaid_player_view};
        for (int l : layouts) {
            View v = li.inflate(l, new FrameLayout(ctx), false);
            assertNotNull(v);
        }
        assertTrue(li.inflate(R.layout.fragment_showcase, null) instanceof SwipeRefreshLayout);
        assertTrue(li.inflate(R.layout.svs_exo_player_view, null) instanceof com.google.android.exoplayer2.ui.PlayerView);
        AnimatedVectorDrawable d = (AnimatedVectorDrawable) ContextCompat.getDrawable(ctx, R.drawable.liveupdate_running_anim);
        d.start();
        for (int id : new int[]{R.drawable.ic_baseline_check_circle_24, R.drawable.ic_baseline_error_24, R.drawable.ic_menu_camera,
                R.drawable.ic_qr_code, R.drawable.ic_qr_code_white, R.drawable.ic_seemore, R.drawable.ic_video, R.drawable.ic_web}) {
            assertTrue(ContextCompat.getDrawable(ctx, id).getIntrinsicWidth() > 0);
        }
        NavigatorProvider p = new NavigatorProvider();
        p.addNavigator(new NavGraphNavigator(p));
        p.addNavigator(new FragmentNavigator(act, act.getSupportFragmentManager(), 1));
        NavGraph g = new NavInflater(act, p).inflate(R.xml.mobile_navigation);
        assertEquals(R.id.nav_showcase, g.getStartDestination());
        assertEquals("Creative Previewer", g.findNode(R.id.nav_creativepreviewer).getLabel());
        assertEquals(2, g.findNode(R.id.nav_creativepreviewer).getArguments().size());
        assertFalse(g.findNode(R.id.nav_creativepreviewer).getArguments().get("creativePreviewerId").isDefaultValuePresent());
        assertNotNull(g.findNode(R.id.nav_vast_inspector));
        assertNotNull(g.findNode(R.id.nav_adviewer));
        String s = String.format(ctx.getString(R.string.history_display_date), "Monday", 3, "Jan", 2022, "09", "05", "03");
        assertEquals("Monday 3 Jan 2022, 09:05:03", s);
        assertEquals("Placement: 1 / p / 2", String.format(ctx.getString(R.string.history_display_placement), 1L, "p", 2L));
        System.out.println("MAILBODY=" + ctx.getString(R.string.sas_transparencyreport_mail_body, "r", "a", "p", "v"));
        System.out.println("SKIP=" + ctx.getString(R.string.svs_ui_skip_countdown_message, "4"));
    }
}
