/*
 * Binds a list of List_Result_Model entries to rows inflated from custom_list_results. A
 * ViewHolder is stored as each row's tag, so recycled rows skip the view lookups. Each row shows
 * the entry's title and extract, and its NetworkImageView loads the entry's image URL through the
 * shared Volley image loader. The list is held by reference, so entries the owner adds show up
 * once the adapter is set or notified again.
 */
package com.veldanix.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.veldanix.R;
import com.veldanix.VolleySingleton;

import java.util.List;

public class Adapter_Result_List_Activity extends BaseAdapter {
    LayoutInflater mInflater;
    List<List_Result_Model> mList;
    Context mContext;
    private ImageLoader imageLoader;
    public Adapter_Result_List_Activity(Context c, List<List_Result_Model> data) {
        mInflater = LayoutInflater.from(c);
        mList = data;
        mContext = c;
    }

    @Override
    public int getCount() {
        // The row count is the current size of the list given to the constructor, so that list
        // must not be null.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available. The row is inflated against the
        // parent for its layout params, but with attachToRoot false, because the ListView attaches
        // it itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_list_results, parent, false);

            holder = new ViewHolder();
            holder.txt_view_title_main = (TextView) convertView.findViewById(R.id.txt_view_title_main);
             holder.txt_view_custom_extract = (TextView) convertView.findViewById(R.id.txt_view_custom_extract);
            holder.img_view_photo = (NetworkImageView) convertView.findViewById(R.id.img_view_photo);
            holder.im_view_arrow = (ImageView) convertView.findViewById(R.id.im_view_arrow);
            // Keeping the holder as the tag lets the else branch reuse the four looked-up views on
            // a recycled row.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Concatenating with "" turns a null title or extract into the text "null" instead of
        // throwing.
        holder.txt_view_title_main.setText(""+mList.get(position).getTitle());
        holder.txt_view_custom_extract.setText(""+mList.get(position).getExtract());
        imageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
        // The placeholder and error drawables are set before setImageUrl so they apply to this
        // load. On a recycled row the new URL replaces the previous image.
        holder.img_view_photo.setDefaultImageResId(R.drawable.image_loading);
        holder.img_view_photo.setErrorImageResId(R.mipmap.ic_launcher);
        holder.img_view_photo.setImageUrl(mList.get(position).getImage(), imageLoader);


        return convertView;
    }


    private class ViewHolder {

        ImageView im_view_arrow;
        NetworkImageView img_view_photo;
        TextView txt_view_title_main, txt_view_custom_extract;

    }



}
