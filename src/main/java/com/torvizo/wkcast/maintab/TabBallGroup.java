/*
 * Lays out a horizontal RadioGroup that builds its buttons through a ButtonFactory and vets each
 * check change through a TabCheckListener before passing it on. setButtonFactory must be called
 * before setItems, which creates one equal-width button per item. checkPosition then selects a
 * button by its index.
 */
package com.torvizo.wkcast.maintab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torvizo.wkcast.R;

import java.util.List;

public class TabBallGroup extends RadioGroup implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ButtonFactory buttonFactory;
    /**
     * Consulted before the user listener on every check change; when null, every change passes.
     */
    private TabCheckListener checkGuard;
    private OnCheckedChangeListener userCheckListener;
    private OnClickListener clickListener;

    public TabBallGroup(Context context) {
        this(context, null);
    }

    public TabBallGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        // The group listens to itself through the superclass. The overridden
        // setOnCheckedChangeListener below only stores the caller's listener, so the guard always
        // runs first.
        super.setOnCheckedChangeListener(this);
    }

    public void setItems(List<TabBallItem> items) {
        // Fewer than two items leaves the current buttons in place.
        if (items == null || items.isEmpty() || items.size() < 2) {
            return;
        }
        removeAllViews();
        for (int index = 0; index < items.size(); index++) {
            // Width 0 with weight 1 splits the row evenly, at the row's full height.
            LayoutParams param = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            TabBallButton btn = buttonFactory.createButton(items.get(index));
            addView(btn, -1, param);
        }
    }

    public void checkPosition(int location) {
        if (location < getChildCount()) {
            // setItems adds no centre button, so the location is the child's index as it is.
            View button = getChildAt(location);
            check(button.getId());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A refused check shows the error toast and is not passed to the user listener; the
        // checked id itself is not changed back here.
        if (checkGuard != null && !checkGuard.canCheck(group, checkedId)) {
            Toast.makeText(getContext(), R.string.tab_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        RadioGroup.OnCheckedChangeListener listener = userCheckListener;
        if (listener != null) {
            listener.onCheckedChanged(group, checkedId);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        userCheckListener = listener;
    }

    /**
     * Returns this so calls can be chained.
     */
    public TabBallGroup setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
        return this;
    }

    public interface ButtonFactory {
        TabBallButton createButton(TabBallItem item);
    }

    public interface TabCheckListener {
        boolean canCheck(RadioGroup group, int newCheckId);
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener listener = clickListener;
        if (listener != null){
            listener.onClick(v);
        }
    }
}
