/*
 * Binds menu rows to the popup's ListView and reuses row views through a tag-stored ViewHolder.
 * Each bind sets the name, loads the icon with Glide and shows or hides the red dot. It also picks
 * a background from the selected index stored in NB. It works on the same list instance the popup
 * mutates, so a notifyDataSetChanged call from the popup is enough to reflect dot changes.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.helper.NBResFinder;

import java.util.ArrayList;
import java.util.List;

public class PassportLeftPopupListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The initializer is replaced by the constructor argument. A null list would make getCount
     * throw.
     */
    private List<PassportLeftPopupItemResp> listData = new ArrayList<PassportLeftPopupItemResp>();
    private LayoutInflater mLayoutInflater;

    public PassportLeftPopupListAdapter(Context context, List<PassportLeftPopupItemResp> listData) {
        this.context = context;
        this.listData = listData;
        this.mLayoutInflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions; no stable ids are offered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        TextView tvName;
        ImageView ivIcon;
        ImageView ivRedPoint;
        // New rows are inflated once and their child views cached in a ViewHolder tag. Recycled
        // rows read the views back from the tag instead of searching again.
        if (convertView == null) {

            convertView = mLayoutInflater.inflate(NBResFinder.getId(context,"layout","passport_left_pop_item"), null);
            tvName = convertView.findViewById(NBResFinder.getId(context,"id","mm_TextV"));
            ivIcon = convertView.findViewById(NBResFinder.getId(context,"id","mm_ImageV"));
            ivRedPoint = convertView.findViewById(NBResFinder.getId(context,"id","mm_ImageRed"));

            viewholder = new ViewHolder();
            viewholder.tvName = tvName;
            viewholder.ivIcon = ivIcon;
            viewholder.ivRedPoint = ivRedPoint;
            convertView.setTag(viewholder);

        } else {
            viewholder = (ViewHolder) convertView.getTag();
            tvName = viewholder.tvName;
            ivIcon = viewholder.ivIcon;
            ivRedPoint = viewholder.ivRedPoint;
        }

        PassportLeftPopupItemResp itemResp=listData.get(position);
        tvName.setText(itemResp.getName());

        // Recycled rows reload the icon on each bind, so Glide replaces the image from the row's
        // previous item.
        Glide.with(context).load(itemResp.getIcon()).into(ivIcon);

        // Both branches set visibility because a recycled view may still show the previous item's
        // dot.
        if (itemResp.isShowRedPoint()) {
            ivRedPoint.setVisibility(View.VISIBLE);
            Glide.with(context).load(NBResFinder.getId(context,"drawable","pop_red")).into(ivRedPoint);
        } else ivRedPoint.setVisibility(View.GONE);

        //判断是否选中
        if (position == NB.getInstance().getLeftPopupClickI()) {
            //判断是否是客服tab
            if (!NB.getInstance().getKefuAppkey().equals("")
                    && NB.getInstance().getKefuI() == position) {
                convertView.setBackgroundResource(NBResFinder.getId(context,"color","nb_mm_listview"));
            } else
                convertView.setBackgroundResource(NBResFinder.getId(context, "color", "nb_mm_listview_item"));
        } else convertView.setBackgroundResource(NBResFinder.getId(context, "color", "nb_mm_listview"));

        return convertView;
    }

    /**
     * Caches the three child views of one row so getView skips findViewById on reuse.
     */
    private final class ViewHolder {
        public TextView tvName;
        public ImageView ivIcon;
        public ImageView ivRedPoint;
    }
}
