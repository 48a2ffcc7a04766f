/*
 * A drawer secondary item that owns a list of child items of its own type and shows or hides them
 * in the drawer when its checkbox is toggled. bindView sets the checkbox from the expanded flag
 * and hides it when there are no children, and the checkbox listener calls setExpanded.
 * setExpanded collects every visible descendant and either inserts them at this item's position in
 * the drawer or removes them by identifier. The Drawer is fetched through the DrawerHolder only
 * when a toggle happens.
 */
package com.pelvetor.recorder.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.BaseSecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;
import com.pelvetor.recorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Secondary item with collapsible sub-items
 */
public class SecondaryExpandableDrawerItem extends BaseSecondaryDrawerItem<SecondaryExpandableDrawerItem> {

    /**
     * Supplies the Drawer at toggle time, so an item can be constructed without holding a Drawer
     * reference.
     */
    public interface DrawerHolder {
        Drawer getDrawer();
    }

    /**
     * Starts true, so a new item treats its children as already shown, and a first request to
     * expand does nothing until the item has been collapsed once.
     */
    private boolean expanded = true;

    /**
     * withChildren replaces this reference with the caller's list as is; an empty list makes
     * bindView hide the checkbox.
     */
    private List<SecondaryExpandableDrawerItem> children = new ArrayList<>();
    private final DrawerHolder mDrawer;

    public SecondaryExpandableDrawerItem(DrawerHolder drawer) {
        mDrawer = drawer;
    }

    public SecondaryExpandableDrawerItem withChildren(List<SecondaryExpandableDrawerItem> items) {
        children = items;

        return this;
    }

    @Override
    public String getType() {
        return "SECONDARY_EXPANDABLE_ITEM";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drawer_item_secondary_expandable;
    }

    /**
     * Only an enabled item reacts to the checkbox; on a disabled item the click is undone so the
     * box keeps matching the expanded flag.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isEnabled()) {
                setExpanded(isChecked);
            } else {
                // The listener is detached while reverting, so the setChecked below does not
                // re-enter this callback.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(!isChecked);
                buttonView.setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    };

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        ViewHolder holder = (ViewHolder) viewHolder;
        //bind the basic view parts
        bindViewHelper(holder);

        // A recycled holder may still carry another item's listener, and setting the checked state
        // with it attached would expand or collapse that other item.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(expanded);
        holder.switchView.setOnCheckedChangeListener(checkedChangeListener);

        //hide the expand toggle when there are no sub items
        holder.switchView.setVisibility(children.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new ItemFactory();
    }

    private static class ViewHolder extends BaseViewHolder {
        private CheckBox switchView;

        private ViewHolder(View view) {
            super(view);
            this.switchView = (CheckBox) view.findViewById(R.id.material_drawer_site_name_switch);
        }
    }

    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }

    /**
     * Depth-first walk that appends each child and then its own visible descendants, and descends
     * only while the current item is expanded. Example: expanded A with children B (expanded,
     * child D) and C gives [B, D, C]; if B were collapsed the result would be [B, C].
     */
    private List<SecondaryExpandableDrawerItem> getChildren(List<SecondaryExpandableDrawerItem> list) {
        if (expanded) {
            for (SecondaryExpandableDrawerItem c : children) {
                list.add(c);
                c.getChildren(list);
            }
        }

        return list;
    }

    /**
     * Acts only on a real change, so repeated calls with the same value leave the drawer
     * untouched.
     */
    private void setExpanded(boolean expand) {
        if (this.expanded != expand) {
            Drawer drawer = mDrawer.getDrawer();

            if (expand) {
                // Set before collecting, because getChildren returns nothing while this item is
                // not expanded.
                this.expanded = true;
                List<SecondaryExpandableDrawerItem> children = getChildren(new ArrayList<SecondaryExpandableDrawerItem>());
                drawer.addItemsAtPosition(drawer.getPosition(this), children.toArray(new IDrawerItem[children.size()]));
            } else {
                List<SecondaryExpandableDrawerItem> children = getChildren(new ArrayList<SecondaryExpandableDrawerItem>());
                for (IDrawerItem i : children) {
                    drawer.removeItem(i.getIdentifier());
                }

                // Cleared only after the descendants were collected and removed; clearing first
                // would make getChildren return an empty list and remove nothing.
                this.expanded = false;
            }
        }
    }
}
