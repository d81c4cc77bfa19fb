/*
 * Shows a product's comments in a list that loads more when pulled. The first page arrives as a
 * serialized CommentBean in the launching intent's bundle, together with the product id used to
 * fetch later pages. Each load-more asks ProductActivity_helper for the next page; the helper
 * posts the result to this activity's handler, which appends it to the adapter's bean and ends the
 * loading state. Paging stops once currPage reaches the page count of the first bean.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.ProductActivity_helper;
import com.minedor.susugo.model.Comment;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.minedor.susugo.view.XListView;

public class CommentsActivity extends BaseActivity implements XListView.IXListViewListener {
    ProductActivity_helper.CommentBean commentBean;
    private XListView lvComments;
    /**
     * Page 1 comes with the intent, so the first fetch asks for page 2.
     */
    private int currPage = 1;
    CommentsAdapter commentsAdapter = null;
    ProductActivity_helper helper = null;
    private String productId;  //花id以获取评论


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        initHead(R.string.comment, true, false, null);

        findViews();
        init();
    }

    private void init() {

        // Only loading more is enabled; pull-to-refresh is off and onRefresh does nothing.
        lvComments.setPullLoadEnable(true);
        lvComments.setPullRefreshEnable(false);
        lvComments.setXListViewListener(this);
        helper = new ProductActivity_helper();
        // Pages fetched by the helper come back through handler as MESSAGE_WHAT_COMMENTS messages.
        helper.setHandler(handler);
        // Expects an extra named bundle holding comment_bean and productid; without that bundle,
        // getBundleExtra returns null and this line throws.
        commentBean = (ProductActivity_helper.CommentBean) getIntent().getBundleExtra("bundle").getSerializable("comment_bean");
        productId = getIntent().getBundleExtra("bundle").getString("productid");
        fillData(commentBean);

    }

    private void findViews() {
        lvComments = (XListView) findViewById(R.id.lv_comments);
    }

    private void fillData(ProductActivity_helper.CommentBean commentBean) {
        // The first bean creates the adapter; each later bean is appended and the list's load-more
        // state is stopped.
        if (commentsAdapter == null) {
            commentsAdapter = new CommentsAdapter(commentBean);
            lvComments.setAdapter(commentsAdapter);
        } else {
            commentsAdapter.addData(commentBean);
            lvComments.stopLoadMore();
        }
    }


    class CommentsAdapter extends BaseAdapter {
        ProductActivity_helper.CommentBean commentBean = null;

        public CommentsAdapter(ProductActivity_helper.CommentBean commentBean) {
            this.commentBean = commentBean;
        }


        public void addData(ProductActivity_helper.CommentBean commentBean2) {
            // Merges the new page into the first bean, whose flowerloglist backs getCount and
            // getView.
            this.commentBean.add(commentBean2);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return commentBean.flowerloglist.size();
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
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = View.inflate(CommentsActivity.this, R.layout.list_item_comment, null);
                vh.imgBuyerHead = (NetworkImageView) convertView.findViewById(R.id.img_comment_buyerHead);
                vh.txtNickName = (TextView) convertView.findViewById(R.id.txt_comment_buyerNickName);
                vh.txtContent = (TextView) convertView.findViewById(R.id.txt_comment_content);
                vh.txtTime = (TextView) convertView.findViewById(R.id.txt_comment_time);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Comment comment = commentBean.flowerloglist.get(position);
            vh.imgBuyerHead.setDefaultImageResId(R.drawable.ic_login_portrait);
            vh.imgBuyerHead.setErrorImageResId(R.drawable.ic_login_portrait);
            vh.imgBuyerHead.setImageUrl(comment.userhead, NetworkUtil.getImageLoader());
            String nickName = comment.buyernickname;
            // Example: abcd becomes a*****d. A one-character name gets the stars after it, so a
            // becomes a*****, and an empty name shows only *****.
            if (nickName.length() > 1) {
                // 保留首尾字符,中间以星号遮挡
                nickName = nickName.substring(0, 1) + "*****" + nickName.substring(nickName.length() - 1);
            } else {
                nickName = nickName + "*****";
            }
            vh.txtNickName.setText(nickName);
            vh.txtContent.setText(comment.flowerlognote);
            String time = comment.flowerlogdate;
            // Drops the last two characters of the stored time, so a 10-character value shows its
            // first 8; a value shorter than two characters throws.
            vh.txtTime.setText(time.subSequence(0, time.length() - 2));
            return convertView;
        }

        class ViewHolder {
            NetworkImageView imgBuyerHead;
            TextView txtNickName;
            TextView txtContent;
            TextView txtTime;
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so messages are handled
     * there and fillData can touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ProductActivity.MESSAGE_WHAT_COMMENTS) {
                fillData((ProductActivity_helper.CommentBean) msg.obj);
            }
        }
    };

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // pageCount comes from the first bean. With pageCount 3, pages 2 and 3 are requested, and
        // the next pull stops loading and disables further loading.
        if (currPage >= commentBean.pageCount) {
            lvComments.stopLoadMore();
            lvComments.setPullLoadEnable(false);
        } else {
            currPage++;
            helper.getConmmentsById(productId, currPage);
        }
    }
}
