/*
 * Feeds a RecyclerView with class feed posts, building an image/text row or a video row for each
 * ClassNew and adding one footer row after the last post. Binding fills each row from its post:
 * name, date, text, avatar, like count and liker names, comment list, delete button, and either an
 * image grid or a video thumbnail. The like icon is marked selected when the current user is among
 * the likers. Each row holder wires its click handlers once, in its constructor, to play, view,
 * share, comment, like or delete. These handlers and sendComment change the shared post list in
 * place, then call notifyDataSetChanged so every row is rebound from it.
 */
package com.valvivo.ieepteacher.business_modules.myclass.adaper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.photo.imagescan.ImageScanActivity;
import com.valvivo.core.util.AppUtil;
import com.valvivo.core.video.videoplayer.PLVideoTextureActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.ClassViewModel;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassNew;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Comment;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Liker;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassNewsFragment;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.util.GlideUtil;
import com.valvivo.ieepteacher.util.ShareSDKUtil;
import com.valvivo.ieepteacher.util.StringUtil;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.List;

/**
 * Row types are 0 for image/text posts, 1 for video posts and Integer.MIN_VALUE for the footer.
 * getItemViewType picks the type and onCreateViewHolder builds the matching holder.
 */
public class ClassNewsAdapter extends CustomRecyclerViewAdapter {
    /**
     * The adapter keeps the list it was given by reference. Removing posts, adding comments and
     * toggling likers here all change that same list object and its ClassNew entries.
     */
    List<ClassNew> mDatas;
    Context context;
    /**
     * Receives comment UI requests: showEditFrame when the comment icon is tapped, showSelector
     * when a comment line is tapped, and clearEditText after a comment is posted successfully.
     */
    ClassNewsFragment fragment;

    // Footer
    private View footerView;

    public ClassNewsAdapter(Context context, List<ClassNew> mDatas, ClassNewsFragment fragment) {
        this.context = context;
        this.mDatas = mDatas;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            // With a null parent, inflation drops the layout params declared on the XML root. That
            // is why full-width, wrap-content params are set on the new view right after
            // inflating.
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_news, null);
            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new MyImageViewHolder(rootView);
        } else if (viewType == 1) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_news_video, null);
            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new MyVideoViewHolder(rootView);
        } else if (viewType == Integer.MIN_VALUE) {
            // The footer view is also stored in footerView. onBindViewHolder has no branch for
            // FooterViewHolder, so the footer is shown as inflated.
            footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_footerview, null);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new FooterViewHolder(footerView);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Glide requests for the avatar and image grid are cleared when an image row is recycled.
        // This keeps a late load for one post from landing in a row that now shows another post.
        if (holder instanceof MyImageViewHolder) {
            MyImageViewHolder myImageViewHolder = (MyImageViewHolder) holder;
            Glide.clear(myImageViewHolder.ivAvatar);
            Glide.clear(myImageViewHolder.gvImages);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyImageViewHolder) {
            MyImageViewHolder myImageViewHolder = (MyImageViewHolder) holder;

            // The footer position maps to FooterViewHolder, so position is always a valid index
            // into mDatas here.
            final ClassNew classNew = mDatas.get(position);
            // The current uid serves two checks below: whether this user already liked the post,
            // and whether the delete icon is shown.
            final String uid = AppContext.getInstance().getCurrentUid();
            myImageViewHolder.tvName.setText(classNew.getRealname());
            myImageViewHolder.tvDate.setText(classNew.getDate());
            myImageViewHolder.tvContent.setText(classNew.getContent());
            // Appending "" turns the int counts into the text of the comment icon and the like
            // icon.
            myImageViewHolder.tvComment.setText(classNew.getComments().size() + "");
            GlideUtil.loadCircleImage(classNew.getAvatar(), myImageViewHolder.ivAvatar);
            boolean haveLiked = false;
            List<Liker> likers = classNew.getLikers();
            myImageViewHolder.tvGoodIcon.setText(likers.size() + "");
            if (likers.size() > 0) {
                myImageViewHolder.layoutGoods.setVisibility(View.VISIBLE);
                // Liker names are joined after an eight-space prefix, with "、" between names and
                // none after the last. For likers A, B, C the text is eight spaces then "A、B、C".
                // The same loop sets haveLiked when any liker's uid equals the current uid.
                StringBuilder stringBuilder = new StringBuilder("        ");
                for (int i = 0; i < likers.size(); ++i) {
                    stringBuilder.append(likers.get(i).getRealname());
                    if (i != likers.size() - 1) {
                        stringBuilder.append("、");
                    }
                    if (uid.equals(likers.get(i).getUid())) {
                        haveLiked = true;
                    }
                }
                myImageViewHolder.tvGoods.setText(stringBuilder);
            } else {
                myImageViewHolder.layoutGoods.setVisibility(View.GONE);
            }
            // Selected is always set to true or false, because a reused holder would otherwise
            // keep the like state of the post it showed before.
            if (haveLiked) {
                myImageViewHolder.tvGoodIcon.setSelected(true);
            } else {
                myImageViewHolder.tvGoodIcon.setSelected(false);
            }
            String ftype = classNew.getFtype();
            // The grid is hidden only when ftype is not "1" and the post has no images. For
            // example, ftype "1" with no images still shows the grid with an empty adapter, while
            // ftype "2" with two images shows both. A new GridImageAdapter is built on every bind.
            List<String> imgList = StringUtil.getStringList(classNew.getImgs());
            if (!"1".equals(ftype) && imgList.size() == 0) {
                myImageViewHolder.gvImages.setVisibility(View.GONE);
            } else {
                myImageViewHolder.gvImages.setVisibility(View.VISIBLE);
                GridImageAdapter adapter = new GridImageAdapter(context, imgList);
                myImageViewHolder.gvImages.setAdapter(adapter);
            }

            List<Comment> commentList = classNew.getComments();
            // An empty comment list hides the ListView. Otherwise a new CommentsAdapter wraps the
            // post's own comment list, so a comment appended by sendComment shows up on the next
            // rebind.
            if (commentList.size() == 0) {
                myImageViewHolder.lvComments.setVisibility(View.GONE);
            } else {
                myImageViewHolder.lvComments.setVisibility(View.VISIBLE);
                CommentsAdapter commentsAdapter = new CommentsAdapter(context, commentList);
                myImageViewHolder.lvComments.setAdapter(commentsAdapter);
            }
            // Delete is shown only on posts whose uid equals the current user's uid.
            if (classNew.getUid().equals(uid)) {
                myImageViewHolder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                myImageViewHolder.ivDelete.setVisibility(View.GONE);
            }

            // The click handlers are created once, in the constructor, so they read this tag to
            // find whichever post the row currently shows.
            myImageViewHolder.recyclerItem.setTag(classNew);

            // The last data row hides its divider. With 3 posts, position 2 has no divider and
            // position 3 is the footer.
            if (position == mDatas.size() - 1) {
                myImageViewHolder.layoutDivider.setVisibility(View.GONE);
            } else {
                myImageViewHolder.layoutDivider.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof MyVideoViewHolder) {
                MyVideoViewHolder myVideoViewHolder = (MyVideoViewHolder) holder;
                // Video rows store the bound position instead of a tag, and their click handlers
                // look the post up with mDatas.get(position).
                myVideoViewHolder.position = position;

                final ClassNew classNew = mDatas.get(position);
                // From here the name, date, text, avatar, like, comment and delete binding follows
                // the same rules as the image branch above.
                final String uid = AppContext.getInstance().getCurrentUid();
                myVideoViewHolder.tvName.setText(classNew.getRealname());
                myVideoViewHolder.tvDate.setText(classNew.getDate());
                myVideoViewHolder.tvContent.setText(classNew.getContent());
                myVideoViewHolder.tvComment.setText(classNew.getComments().size() + "");
                GlideUtil.loadCircleImage(classNew.getAvatar(), myVideoViewHolder.ivAvatar);
                boolean haveLiked = false;
                List<Liker> likers = classNew.getLikers();
                myVideoViewHolder.tvGoodIcon.setText(likers.size() + "");
                if (likers.size() > 0) {
                    myVideoViewHolder.layoutGoods.setVisibility(View.VISIBLE);
                    StringBuilder stringBuilder = new StringBuilder("        ");
                    for (int i = 0; i < likers.size(); ++i) {
                        stringBuilder.append(likers.get(i).getRealname());
                        if (i != likers.size() - 1) {
                            stringBuilder.append("、");
                        }
                        if (uid.equals(likers.get(i).getUid())) {
                            haveLiked = true;
                        }
                    }
                    myVideoViewHolder.tvGoods.setText(stringBuilder);
                } else {
                    myVideoViewHolder.layoutGoods.setVisibility(View.GONE);
                }
                if (haveLiked) {
                    myVideoViewHolder.tvGoodIcon.setSelected(true);
                } else {
                    myVideoViewHolder.tvGoodIcon.setSelected(false);
                }
                List<Comment> commentList = classNew.getComments();
                if (commentList.size() == 0) {
                    myVideoViewHolder.lvComments.setVisibility(View.GONE);
                } else {
                    myVideoViewHolder.lvComments.setVisibility(View.VISIBLE);
                    CommentsAdapter commentsAdapter = new CommentsAdapter(context, commentList);
                    myVideoViewHolder.lvComments.setAdapter(commentsAdapter);
                }

                if (classNew.getUid().equals(uid)) {
                    myVideoViewHolder.ivDelete.setVisibility(View.VISIBLE);
                } else {
                    myVideoViewHolder.ivDelete.setVisibility(View.GONE);
                }

                // The thumbnail URL is the post's video id with "?vframe/jpg/offset/1" appended.
                // It is loaded into ivThumb with rounded corners.
                GlideUtil.loadRoundCornerImage(classNew.getVideoid() + "?vframe/jpg/offset/1", myVideoViewHolder.ivThumb);

                if (position  == mDatas.size() - 1) {
                    myVideoViewHolder.layoutDivider.setVisibility(View.GONE);
                } else {
                    myVideoViewHolder.layoutDivider.setVisibility(View.VISIBLE);
                }
        }
    }

    // One extra row for the footer when there is data
    @Override
    public int getItemCount() {
        // For example, 5 posts give 6 rows with the footer at position 5. An empty list gives 0
        // rows, so no footer appears by itself.
        return mDatas.size() == 0 ? 0 : mDatas.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer: with 5 posts getItemCount is 6, so position 5
        // returns Integer.MIN_VALUE. Posts with ftype "3" get the video layout. Every other ftype,
        // null included, gets the image layout.
        if (position + 1 == getItemCount()) {
            return Integer.MIN_VALUE;
        } else {
            String type = mDatas.get(position).getFtype();
            if ("3".equals(type)) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Sends the comment's touid, twrid and content through ClassViewModel. The given classNew is
     * the post that receives the new comment on success.
     */
    public void sendComment(final Comment comment, final ClassNew classNew) {
        ClassViewModel.getInstance().sendComment(comment.getTouid(),
                comment.getTwrid(),
                comment.getContent(),
                new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(final int code, final String message, final Object obj) {
                        AsyncRefreshUIHelper.asyncRefresh(context, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                            @Override
                            public void onRefresh(Context context) {
                                // On code 0 the returned obj is cast to Comment and appended to
                                // classNew's comment list. Rebinding then shows it and the new
                                // count, and the fragment's input is cleared. Any other code shows
                                // the server message as a toast and leaves the list as it was.
                                // Here context is the onRefresh parameter, which is cast to
                                // BaseActivity for the toast.
                                if (code == 0) {
                                    UtilsLog.e("ClassNewsAdapter", "评论成功");
                                    Comment newComment = (Comment) obj;
                                    classNew.getComments().add(newComment);
                                    notifyDataSetChanged();
                                    fragment.clearEditText();
                                } else {
                                    UtilsLog.e("ClassNewsAdapter", "评论失败");
                                    ((BaseActivity) context).showToast(message);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Holder for video posts (type 1). All listeners are attached here once and resolve their post
     * through the position field written at bind time.
     */
    class MyVideoViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDate, tvContent, tvGoodIcon, tvComment;
        private ImageView ivAvatar, ivDelete;
        private final View layoutGoods;
        private final TextView tvGoods;
        private final ListView lvComments;
        private final ImageView ivThumb;
        private final ImageView ivPlay;
        private final LinearLayout layoutDivider;
        ImageView iv_share;

        /**
         * Written by every onBindViewHolder call for this holder, and read by each click handler
         * below.
         */
        int position;

        public MyVideoViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_class_news_name);
            tvDate = (TextView) view.findViewById(R.id.tv_class_news_date);
            tvContent = (TextView) view.findViewById(R.id.tv_class_news_content);
            tvGoodIcon = (TextView) view.findViewById(R.id.tv_class_news_good);
            tvComment = (TextView) view.findViewById(R.id.tv_class_news_comment);
            ivAvatar = (ImageView) view.findViewById(R.id.iv_class_news_avatar);
            ivDelete = (ImageView) view.findViewById(R.id.iv_class_news_delete);
            layoutGoods = view.findViewById(R.id.rlayout_classnews_goods);
            tvGoods = (TextView) view.findViewById(R.id.tv_classnews_goods);
            lvComments = (ListView) view.findViewById(R.id.lv_class_comments);
            ivThumb = (ImageView) view.findViewById(R.id.iv_video_thumbnail);
            ivPlay  = (ImageView) view.findViewById(R.id.iv_video_play);
            layoutDivider = (LinearLayout) view.findViewById(R.id.divider);
            iv_share  = (ImageView) view.findViewById(R.id.iv_share);

            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens PLVideoTextureActivity with the post's video id as videoPath, and with
                    // the mediaCodec and liveStreaming extras both set to 0.
                    ClassNew classNew = mDatas.get(position);
                    Intent intent = new Intent(context, PLVideoTextureActivity.class);
                    intent.putExtra("videoPath", classNew.getVideoid());
                    intent.putExtra("mediaCodec", 0);
                    intent.putExtra("liveStreaming", 0);
                    context.startActivity(intent);
                }
            });
            // 点击进行分享
            iv_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClassNew classNew = mDatas.get(position);
                    // 获取必要参数
                    String url = AppConfig.MAIN_GATEWAY + "share/wx_share_twitter?id=%s&key=%s";
                    // The key is the MD5 of the post's twrid followed by a fixed string.
                    // String.format then fills the link's two %s slots with twrid and that key.
                    // The share uses the post text as title and the logo under FILE_HOST as image.
                    String key = AppUtil.Md5(classNew.getTwrid() + "YOUR_SHARE_SALT");
                    url = String.format(url, classNew.getTwrid(), key);

                    String title = classNew.getContent();
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ieep);

                    String imgUrl = AppConfig.FILE_HOST + "files/other/logo.png";
                    ShareSDKUtil.showShare(false, "IEEP老师版", title, imgUrl, url);
                }
            });

            lvComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    // Tapping a comment line passes its list index and the post to
                    // fragment.showSelector. It also logs that comment's cmtid and content, read
                    // from the post's comment list at the same index.
                    ClassNew classNew = mDatas.get(position);
                    fragment.showSelector(i, classNew);
                    UtilsLog.e("ClassNewsAdapter", "get i=" + i + ",commentid = " + classNew.getComments().get(i).getCmtid() + ",content = " + classNew.getComments().get(i).getContent());
                }
            });

            tvComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a new comment on this post from the stored account, with touid "-1"
                    // and an empty torealname. It then passes the comment, the post and the prompt
                    // text to fragment.showEditFrame.
                    Comment comment = new Comment();
                    ClassNew classNew = mDatas.get(position);
                    Account account = SharedPreferencesHelper.getAccount();
                    comment.setTwrid(classNew.getTwrid());
                    comment.setUid(account.getUid());
                    comment.setRealname(account.getRealname());
                    comment.setTouid("-1");
                    comment.setTorealname("");
                    fragment.showEditFrame(comment, classNew, "说点什么");
                }
            });

            tvGoodIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the like. If a liker's uid matches the current uid, that entry is
                    // removed and the loop breaks with i below size. Otherwise the loop ends with
                    // i equal to size, and a new Liker built from the account is appended.
                    // Example: likers [u1, u2] and current user u2 remove the entry at i=1,
                    // leaving [u1]. Current user u3 reaches i=2, which equals size, so u3 is
                    // added.
                    final ClassNew classNew = mDatas.get(position);
                    List<Liker> likerList = classNew.getLikers();
                    int size = likerList.size();
                    int i = 0;
                    for (; i < size; i++) {
                        Liker liker = likerList.get(i);
                        if (liker.getUid().equals(AppContext.getInstance().getCurrentUid())) {
                            likerList.remove(liker);
                            break;
                        }
                    }
                    if (i == size) {
                        Liker liker = new Liker();
                        Account account = SharedPreferencesHelper.getAccount();
                        liker.setRealname(account.getRealname());
                        liker.setUid(account.getUid());
                        liker.setTwrid(classNew.getTwrid());
                        likerList.add(liker);
                    }
                    // The local list is changed and rebound first, so the count and icon update at
                    // once. likeornot then receives the account's real name, the post's twrid and
                    // a null listener, so no response is handled here.
                    ClassNewsAdapter.this.notifyDataSetChanged();
                    Account account = SharedPreferencesHelper.getAccount();
                    ClassViewModel.getInstance().likeornot(account.getRealname(), classNew.getTwrid(), null);
                }
            });

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) context).showDialog("确认删除这条动态？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only after the user confirms the dialog. The post is read at
                            // that moment and deleted by twrid. On code 0 that same ClassNew
                            // object is removed from mDatas and all rows are rebound. The server
                            // message is shown as a toast whether or not the delete succeeded.
                            final ClassNew classNew = mDatas.get(position);
                            ClassViewModel.getInstance().delTwitter(classNew.getTwrid(), new OnAppRequestListener() {
                                @Override
                                public void onAppRequest(final int code, final String message, Object obj) {
                                    AsyncRefreshUIHelper.asyncRefresh(context, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                                        @Override
                                        public void onRefresh(Context context) {
                                            if (code == 0) {
                                                UtilsLog.e("ClassNewsAdapter", "动态删除成功");
                                                mDatas.remove(classNew);
                                                notifyDataSetChanged();
                                            } else {
                                                UtilsLog.e("ClassNewsAdapter", "动态删除失败");
                                            }
                                            ((BaseActivity)context).showToast(message);
                                        }
                                    });
                                }
                            });
                        }
                    }, null);

                }
            });
        }
    }

    /**
     * Holder for image/text posts (type 0). Its listeners read the post from the item view's tag
     * set in onBindViewHolder, not from a stored position.
     */
    class MyImageViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvDate, tvContent, tvGoodIcon, tvComment;
        private ImageView ivAvatar, ivDelete ;
        private GridView gvImages;
        private final View layoutGoods;
        private final TextView tvGoods;
        private final ListView lvComments;
        private final LinearLayout layoutDivider;
        /**
         * The row's root view. It carries the bound ClassNew as its tag for every click handler.
         */
        private View recyclerItem;
        ImageView iv_share;

        public MyImageViewHolder(View view) {
            super(view);
            recyclerItem = view;
            tvName = (TextView) view.findViewById(R.id.tv_class_news_name);
            tvDate = (TextView) view.findViewById(R.id.tv_class_news_date);
            tvContent = (TextView) view.findViewById(R.id.tv_class_news_content);
            tvGoodIcon = (TextView) view.findViewById(R.id.tv_class_news_good);
            tvComment = (TextView) view.findViewById(R.id.tv_class_news_comment);
            ivAvatar = (ImageView) view.findViewById(R.id.iv_class_news_avatar);
            ivDelete = (ImageView) view.findViewById(R.id.iv_class_news_delete);
            gvImages = (GridView) view.findViewById(R.id.gv_class_news_images);
            layoutGoods = view.findViewById(R.id.rlayout_classnews_goods);
            tvGoods = (TextView) view.findViewById(R.id.tv_classnews_goods);
            lvComments = (ListView) view.findViewById(R.id.lv_class_comments);
            layoutDivider = (LinearLayout) view.findViewById(R.id.divider);
            iv_share  = (ImageView) view.findViewById(R.id.iv_share);

            gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    // Opens ImageScanActivity at the tapped index. It passes type 1, the post's
                    // full image list rebuilt from getImgs, and AppConfig.DIR_IMAGE as savedir.
                    ClassNew classNew = (ClassNew) recyclerItem.getTag();
                    Intent intent = new Intent(context, ImageScanActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("imagelist", StringUtil.getStringList(classNew.getImgs()));
                    intent.putExtra("position", i);
                    intent.putExtra("savedir", AppConfig.DIR_IMAGE);
                    context.startActivity(intent);
                }
            });

            iv_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClassNew classNew = (ClassNew) recyclerItem.getTag();
                    // 获取必要参数
                    String url = AppConfig.MAIN_GATEWAY + "share/wx_share_twitter?id=%s&key=%s";
                    // Builds the same share link as video rows: id is twrid, and key is the MD5 of
                    // twrid plus the fixed string, both placed by String.format.
                    String key = AppUtil.Md5(classNew.getTwrid() + "YOUR_SHARE_SALT");
                    url = String.format(url, classNew.getTwrid(), key);

                    String title = classNew.getContent();
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ieep);

                    String imgUrl = AppConfig.FILE_HOST + "files/other/logo.png";
                    ShareSDKUtil.showShare(false, "IEEP老师版", title, imgUrl, url);
                }
            });

            lvComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    // Hands the tapped comment index and the tagged post to fragment.showSelector,
                    // then logs that comment's cmtid and content.
                    ClassNew classNew = (ClassNew) recyclerItem.getTag();
                    fragment.showSelector(i, classNew);
                    UtilsLog.e("ClassNewsAdapter", "get i=" + i + ",commentid = " + classNew.getComments().get(i).getCmtid() + ",content = " + classNew.getComments().get(i).getContent());
                }
            });

            tvComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Comment comment = new Comment();
                    // Prepares the same new comment as video rows, with touid "-1" and an empty
                    // torealname, and opens the fragment's edit frame for it.
                    ClassNew classNew = (ClassNew) recyclerItem.getTag();
                    Account account = SharedPreferencesHelper.getAccount();
                    comment.setTwrid(classNew.getTwrid());
                    comment.setUid(account.getUid());
                    comment.setRealname(account.getRealname());
                    comment.setTouid("-1");
                    comment.setTorealname("");
                    fragment.showEditFrame(comment, classNew, "说点什么");
                }
            });

            tvGoodIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same like toggle as video rows: remove the current user's entry if found,
                    // otherwise append a new Liker. notifyDataSetChanged here calls the enclosing
                    // adapter's method.
                    ClassNew classNew = (ClassNew) recyclerItem.getTag();
                    List<Liker> likerList = classNew.getLikers();
                    int size = likerList.size();
                    int i = 0;
                    for (; i < size; i++) {
                        Liker liker = likerList.get(i);
                        if (liker.getUid().equals(AppContext.getInstance().getCurrentUid())) {
                            likerList.remove(liker);
                            break;
                        }
                    }
                    if (i == size) {
                        Liker liker = new Liker();
                        Account account = SharedPreferencesHelper.getAccount();
                        liker.setRealname(account.getRealname());
                        liker.setUid(account.getUid());
                        liker.setTwrid(classNew.getTwrid());
                        likerList.add(liker);
                    }
                    notifyDataSetChanged();
                    Account account = SharedPreferencesHelper.getAccount();
                    ClassViewModel.getInstance().likeornot(account.getRealname(), classNew.getTwrid(), null);
                }
            });

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) context).showDialog("确认删除这条动态？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tagged post is read after confirmation and deleted by twrid. On
                            // code 0 it is removed from mDatas by object identity and the rows are
                            // rebound. Either way the message is shown as a toast.
                            ClassNew classNew = (ClassNew) recyclerItem.getTag();
                            ClassViewModel.getInstance().delTwitter(classNew.getTwrid(), new OnAppRequestListener() {
                                @Override
                                public void onAppRequest(final int code, final String message, Object obj) {
                                    AsyncRefreshUIHelper.asyncRefresh(context, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                                        @Override
                                        public void onRefresh(Context context) {
                                            if (code == 0) {
                                                UtilsLog.e("ClassNewsAdapter", "动态删除成功");
                                                mDatas.remove(classNew);
                                                notifyDataSetChanged();
                                            } else {
                                                UtilsLog.e("ClassNewsAdapter", "动态删除失败");
                                            }
                                            ((BaseActivity)context).showToast(message);
                                        }
                                    });
                                }
                            });
                        }
                    }, null);

                }
            });
        }
    }

}
