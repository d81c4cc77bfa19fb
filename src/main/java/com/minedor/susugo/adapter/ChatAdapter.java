/*
 * Binds a list of chat log entries to rows, choosing a sent or received bubble layout by comparing
 * each entry's sender with the current user's id. getView turns each message into HTML: emoticon
 * placeholders become <img> tags and all other text is HTML-encoded. The result is rendered
 * through Html.fromHtml, with imageGeter resolving each tag's src as a drawable resource id. A
 * recycled row is reused only when its cached holder belongs to the same sender, so the inflated
 * layout matches the message direction.
 */
package com.minedor.susugo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.ChatActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
    private static final String TAG = "ChatAdapter";

    public static ChatAdapter mInstance = null;
    List<IMUser_IMLogDBHelper.IMLog> mData = null;
    Context mContext = null;

    public ChatAdapter(Context context, List<IMUser_IMLogDBHelper.IMLog> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Appends to the same list passed to the constructor, so the caller's list grows too, then
     * asks the widget to redraw.
     */
    public void addData(IMUser_IMLogDBHelper.IMLog data) {
        mData.add(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The src of each generated <img> tag is a drawable resource id written as decimal text, so it
     * is parsed back to an int here. The image is drawn as a square whose side is a third of its
     * intrinsic height, so a 90 px high emoticon is shown at 30 x 30.
     */
    public Html.ImageGetter imageGeter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);

            Drawable drawable = mContext.getResources().getDrawable(id);
            // 设置边界-原始高度的三分之一
            drawable.setBounds(0, 0, drawable.getIntrinsicHeight() / 3, drawable.getIntrinsicHeight() / 3);
            return drawable;
        }
    };
    // 加载所需的布局文件并返回。
    // 其中第一个参数position是代表第几项，从0开始。第2个参数就是缓存的视图
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IMUser_IMLogDBHelper.IMLog info = mData.get(position);
        View view = null;
        ViewHolder viewHolder;

        // The tag is cast to ViewHolder, so every row view handed back must have been created by
        // this method. Views from a different sender are discarded because they carry the other
        // bubble layout.
        if (convertView != null && info.getFrom().equals(((ViewHolder) convertView.getTag()).fromId)) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            viewHolder = new ViewHolder();
            if(info.getFrom().equals(AppData.currUser.userid)) {
                view = View.inflate(mContext, R.layout.chat_item_s, null);
                viewHolder.isSend = true;
            }
            else
            {
                view = View.inflate(mContext, R.layout.chat_item_c, null);
                viewHolder.isSend = false;
            }

            viewHolder.txtContent = (TextView) view.findViewById(R.id.txtContent);
            viewHolder.fromId = info.getFrom();

            // Keeping the text view unfocusable leaves touches and focus to the list row itself.
            viewHolder.txtContent.setFocusableInTouchMode(false);
            viewHolder.txtContent.setFocusable(false);

            view.setTag(viewHolder);
        }

        // 将表情占位符替换为<img>标签
        String content = info.getContent();
        StringBuilder strBuilder = new StringBuilder();
        String placeholder = ChatActivity.placeholder;
        int start = 0;
        int lastIndex = content.indexOf(placeholder);
        while (lastIndex >= 0) {
            // A placeholder and its emoticon index together take 12 characters, so the digits are
            // whatever follows the placeholder up to that point. If fewer than 12 characters
            // remain, the index stays -1.
            int end = lastIndex + 12;
            int faceIndex = -1;
            if (end <= content.length()) {
                try {
                    faceIndex = Integer.parseInt(content.substring(lastIndex + placeholder.length(), end));
                } catch (NumberFormatException e) {
                    faceIndex = -1;
                }
            }

            // Only an index inside faceIds becomes an image. In that case the text before it is
            // encoded and the scan resumes after the 12-character token.
            if (faceIndex >= 0 && faceIndex < ChatActivity.faceIds.length) {
                strBuilder.append(TextUtils.htmlEncode(content.substring(start, lastIndex)));
                strBuilder.append("<img src='" + ChatActivity.faceIds[faceIndex] + "'/>");
                start = end;
                lastIndex = content.indexOf(placeholder, start);
            } else {
                // With a bad index, start is not moved, so this placeholder text stays in the
                // message and is encoded as plain text later.
                lastIndex = content.indexOf(placeholder, lastIndex + 1);
            }
        }
        // Encoding the remaining text means characters such as < in a message are shown literally
        // instead of being read as markup.
        strBuilder.append(TextUtils.htmlEncode(content.substring(start)));

        Spanned spanned = Html.fromHtml(strBuilder.toString(), imageGeter, null);
        viewHolder.txtContent.setText(spanned);

        // Color is set on every bind because a reused holder may still have the color from its
        // previous message.
        if(viewHolder.isSend)
            viewHolder.txtContent.setTextColor(mContext.getResources().getColor(R.color.white));
        else
            viewHolder.txtContent.setTextColor(mContext.getResources().getColor(R.color.txt_black));

        return view;
    }

    // 缓存每一项的发送者和文本控件
    class ViewHolder {
        public String fromId;
        public boolean isSend;
        public TextView txtContent;
    }
}
