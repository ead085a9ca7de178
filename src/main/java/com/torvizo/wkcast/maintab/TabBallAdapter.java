/*
 * Builds the tab list for the bottom bar and serves TabBallGroup as both its button factory and
 * its check guard. The constructor fills items at once, so getItems() can go straight into
 * TabBallGroup.setItems. createButton then turns each TabBallItem into a TabBallButton whose view
 * id equals the tab id.
 */
package com.torvizo.wkcast.maintab;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RadioGroup;

import com.torvizo.wkcast.R;
import com.torvizo.wkcast.config.ConfigClient;
import com.torvizo.wkcast.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class TabBallAdapter implements TabBallGroup.TabCheckListener, TabBallGroup.ButtonFactory {

    private List<TabBallItem> items;
    private Context context;

    public TabBallAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
        refresh();
    }

    /**
     * Appends the default tabs to items without clearing them first.
     */
    public void refresh() {
        populateDefaultTabs();
    }

    public List<TabBallItem> getItems() {
        return items;
    }

    private void populateDefaultTabs() {
        addItem(TabDefaults.TAB_MAIN, R.string.title_main_fragment,
                R.drawable.xml_icon_web);
        Log.i("msmith", "initTabBallItems liveSwitch : " + ConfigClient.INSTANCE.getLiveSwitch().value());
        // The live tab is left out only when the live switch value is 1; the list then holds two
        // items, TAB_MAIN and TAB_MY.
        if (ConfigClient.INSTANCE.getLiveSwitch().value() != 1) {
            addItem(TabDefaults.TAB_LIVE, R.string.title_live_fragment,
                    R.drawable.xml_icon_live);
        }
        addItem(TabDefaults.TAB_MY, R.string.title_my_fragment,
                R.drawable.xml_icon_my);
    }

    public void addItem(int id, int textRes, int iconRes) {
        items.add(new TabBallItem(id, textRes, iconRes));
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Shifts a position up by one once it passes the first half of the list. With three items, (3
     * / 2) - 1 is 0, so position 0 stays 0 and position 1 becomes 2. Lists of zero or one item
     * leave the position unchanged.
     */
    public int adjustPosition(int positionNew) {
        if (items != null) {
            int size = items.size();
            int position = positionNew;
            if (size > 1 && (size / 2) -1 < position) {
                position++;
            }
            return position;
        }
        return positionNew;
    }

    @Override
    public TabBallButton createButton(TabBallItem item) {
        if (context == null || items == null) {
            return null;
        }

        TabBallButton btn = new TabBallButton(context);

        // A textRes of -1 means the button gets no label.
        if (item.textRes != -1) {
            btn.setText(item.textRes);
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        btn.setPadding(0, DimensionUtils.dp2px(context, 4.0F), 0, 0);
        btn.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(item.iconRes), null, null);
        btn.updateTextColor();
        // Using the tab id as the view id lets RadioGroup check ids map straight back to
        // TabDefaults values.
        btn.setId(item.tabId);
        return btn;
    }

    @Override
    public boolean canCheck(RadioGroup group, int newCheckId) {
        // Every check is allowed, so TabBallGroup never shows its error toast while this adapter
        // is its guard.
        return true;
    }

    public static class TabDefaults {
        public static final int TAB_MAIN = 0;
        public static final int TAB_LIVE = 0x1;
        public static final int TAB_MY = 0x2;
        public static final int[] TAB_ICONS = {R.drawable.xml_icon_web, R.drawable.xml_icon_live, R.drawable.xml_icon_my};
    }
}
