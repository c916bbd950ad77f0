/*
 * Checks, under Robolectric, that the log-file list adapter counts its files and binds a row's
 * name and creation time from a LogFileBean. It also checks that the row hides its serial-number
 * view and passes the bound bean itself to the tap listener. A real MainActivity supplies the
 * context, and the holder is made against a throwaway FrameLayout parent.
 */
package cn.com.bellavan.asca.view.adapter;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileAdapterTest {

    /**
     * Builds a bean with only the name and creation time set, the two fields a row shows.
     */
    private static LogFileBean file(String name, String time) {
        LogFileBean bean = new LogFileBean();
        bean.setName(name);
        bean.setCreateTime(time);
        return bean;
    }

    @Test
    public void bindsNameAndTimeHidesTheSerialAndReportsTaps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<LogFileBean> files = Arrays.asList(file("2024-05-01.txt", "2024-05-01 08:00:00"),
                file("2024-05-02.txt", "2024-05-02 09:30:00"));
        List<LogFileBean> tapped = new ArrayList<>();
        FileAdapter adapter = new FileAdapter(activity, files, tapped::add);
        assertEquals(2, adapter.getItemCount());

        FileAdapter.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
        // Position 1 is bound rather than 0, so a binding that ignored the position would show the
        // first file's texts and fail.
        adapter.bindViewHolder(holder, 1);
        assertEquals("2024-05-02.txt", holder.getName().getText().toString());
        assertEquals("2024-05-02 09:30:00", holder.getDate().getText().toString());
        assertEquals(View.GONE, holder.getSn().getVisibility());

        // The listener is tapped::add, so the list records exactly what the adapter hands out;
        // assertSame then proves it is the bound instance at position 1.
        holder.getItemAdminItem().performClick();
        assertEquals(1, tapped.size());
        assertSame(files.get(1), tapped.get(0));
    }
}
