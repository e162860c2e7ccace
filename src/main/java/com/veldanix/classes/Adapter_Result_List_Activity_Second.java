/*
 * Fills the same row layout as a list of List_Result_Model entries and adds an accuracy score line
 * to each row. It also decides from the image value whether Volley loads anything. The "No Image"
 * marker, or any URL not ending in png, jpg or jpeg, shows the local download drawable. Only those
 * three extensions are passed to NetworkImageView, which shows a loading drawable and falls back
 * to the download drawable on error. Recycled rows reuse a ViewHolder kept in the row's tag.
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

public class Adapter_Result_List_Activity_Second extends BaseAdapter {
    LayoutInflater mInflater;
    List<List_Result_Model> mList;
    Context mContext;
    private ImageLoader imageLoader;
    public Adapter_Result_List_Activity_Second(Context c, List<List_Result_Model> data) {
        mInflater = LayoutInflater.from(c);
        mList = data;
        mContext = c;
    }

    @Override
    public int getCount() {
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_list_results, parent, false);

            holder = new ViewHolder();
            holder.txt_view_title_main = (TextView) convertView.findViewById(R.id.txt_view_title_main);
             holder.txt_view_custom_extract = (TextView) convertView.findViewById(R.id.txt_view_custom_extract);
            holder.img_view_photo = (NetworkImageView) convertView.findViewById(R.id.img_view_photo);
            holder.im_view_arrow = (ImageView) convertView.findViewById(R.id.im_view_arrow);
            // The score view exists only in this holder, so this adapter needs a row layout that
            // contains R.id.score.
            holder.score=(TextView)convertView.findViewById(R.id.score);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txt_view_title_main.setText(""+mList.get(position).getTitle());
        holder.txt_view_custom_extract.setText(""+mList.get(position).getExtract());

        imageLoader = VolleySingleton.getInstance(mContext).getImageLoader();
        // The score string is shown as stored, so "0.87" becomes "Accuracy Score: 0.87".
        holder.score.setText("Accuracy Score: " + mList.get(position).getScore());
        // "No Image" is the marker that List_Result_Activity_Web_Result_List stores when a page
        // has no thumbnail. getImage() must not be null here, or equalsIgnoreCase throws.
        if(mList.get(position).getImage().equalsIgnoreCase("No Image")){
             holder.img_view_photo.setImageResource(R.drawable.download);
        }else {
            // This takes the text after the last dot; ".../a/ab/Red_Fort.jpg" yields "jpg". With
            // no dot, lastIndexOf gives -1, so +1 makes it 0 and the whole URL is compared, which
            // matches none of the extensions.
            String extension = mList.get(position).getImage().substring(mList.get(position).getImage().lastIndexOf(".")+1);
            // The comparison ignores case, so "JPG" or "Png" still goes through Volley.
            if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                holder.img_view_photo.setDefaultImageResId(R.drawable.image_loading);
                holder.img_view_photo.setErrorImageResId(R.drawable.download);
                holder.img_view_photo.setImageUrl(mList.get(position).getImage(), imageLoader);
            } else {
                // SVG and the other types are not handed to Volley, so the placeholder is shown instead.
                holder.img_view_photo.setImageResource(R.drawable.download);
            }
        }

        return convertView;
    }


    private class ViewHolder  {

        ImageView im_view_arrow;
        NetworkImageView img_view_photo;
        TextView txt_view_title_main, txt_view_custom_extract,score;

    }






}
