/*
 * A comment on a Data item, stored as a Bmob object, that keeps some of its replies in the inline
 * slots reply1 to reply5 along with a replyCount. Adding, removing and deleting replies each go to
 * the server first, and only then change the local fields and call the CommentCallback, so the
 * list changes after the server has accepted the step. The inline slots give replies for display
 * without a query, and the full list comes page by page from getAllReplies. getShowingReplies and
 * addReply_ link replies back to this comment through a new Comments that carries only this
 * comment's objectId.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import android.content.Context;
import android.view.ViewGroup;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import plus.mcpe.mcpe_plus.MainApplication;
import plus.mcpe.mcpe_plus.model.bmob.Data;
import plus.mcpe.mcpe_plus.model.bmob.JavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.SimpleJavxmlUser;
import plus.mcpe.mcpe_plus.model.bmob.message.ReplyMessage;
import plus.mcpe.mcpe_plus.utils.BmobUtils;
import plus.mcpe.mcpe_plus.utils.OtherUtils;
import plus.mcpe.mcpe_plus.utils.PushUtils;
import plus.mcpe.mcpe_plus.view.CommentDataView;
import plus.mcpe.mcpe_plus.view.TextInputBar;

public class Comments extends BmobObject implements BaseParentPost<ReplyComments, Data> {

    /**
     * Shadows the interface constant of the same name with the same value, 2. It decides which
     * slots addReply may fill and whether delete lists replies from the server.
     */
    private static int MaxShowingRepliesCount = 2;
    private JavxmlUser from;

    @Override
    public int getMaxShowingRepliesCount() {
        return MaxShowingRepliesCount;
    }


    /**
     * Inline reply slots. getShowingReplies skips empty ones, so the list follows slot order.
     */
    private ReplyComments reply1;
    private ReplyComments reply2;
    private ReplyComments reply3;
    private ReplyComments reply4;
    private ReplyComments reply5;
    /**
     * Object id of the author, which getFrom uses to load the author when from is not set.
     */
    private String user;
    /**
     * Object id of the Data item this comment is on; getTarget loads the item by this id.
     */
    private String target = "";
    private JavxmlUser to;
    private String content = "";
    /**
     * The server gets atomic increments, and this local copy changes only after an update has
     * succeeded.
     */
    private Integer replyCount = 0;
    public Comments() {}


    @Override
    public void delete(final CommentDataView.CommentCallback listener, Context context, final OtherUtils.AsyncValue<Boolean> callback) {
        // This comment is deleted first, and its replies only once that succeeds. The listener
        // drops the row before the reply deletion finishes.
        super.delete(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e != null) {
                    callback.error(e);
                } else {
                    listener.onItemRemove(Comments.this);
                    // Above the inline limit the replies are queried from the server instead of
                    // read from the slots. With the limit 2, replyCount 3 takes this path and
                    // replyCount 2 deletes just the inline ones. The query asks for one page from
                    // skip 0.
                    if (getReplyCount() > MaxShowingRepliesCount) {
                        getAllReplies(new OtherUtils.AsyncValue<List<ReplyComments>>() {

                            @Override
                            public void get(List<ReplyComments> cs) {
                                BmobUtils.deleteBatch(cs, callback);
                            }

                            @Override
                            public void error(Throwable e) {
                                callback.error(new BmobException(0, e.toString()));
                            }

                        }, null, 0);
                    } else {
                        List<ReplyComments> replyCommentsList = getShowingReplies();
                        // No inline replies means nothing to delete, so success is reported at
                        // once.
                        if (replyCommentsList.size() == 0) {
                            callback.get(true);
                        } else {
                            // BmobBatch takes BmobObject items, so the replies are copied into a
                            // list of that type.
                            List<BmobObject> replies = new ArrayList<BmobObject>(replyCommentsList.size());
                            for (ReplyComments r : replyCommentsList) {
                                replies.add(r);
                            }
                            new BmobBatch().deleteBatch(replies).doBatch(new QueryListListener<BatchResult>() {
                                @Override
                                public void done(List<BatchResult> results, BmobException e) {
                                    if (e != null) {
                                        callback.error(e);
                                    } else {
                                        callback.get(true);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

	@Override
	public ParentPostViewHolder<ReplyComments,Comments> getViewHolder(final ViewGroup parent) {
		return new ParentPostViewHolder<ReplyComments, Comments>(parent);
	}

	@Override
	public SimpleJavxmlUser getFrom() {
		return from;
	}

	@Override
	public void setFrom(JavxmlUser user) {
		this.from = user;
	}
	
	@Override
	public List<ReplyComments> getShowingReplies(){
		// Collects the filled slots in slot order; for example, reply1 and reply3 set gives a list
		// of two. The list holds the slot objects themselves, so the target set on each one below
		// also changes the slots.
		List<ReplyComments> comments = new ArrayList<ReplyComments>(MaxShowingRepliesCount);
		if(reply1!=null)
			comments.add(reply1);
		if(reply2!=null)
			comments.add(reply2);
		if(reply3!=null)
			comments.add(reply3);
		if(reply4!=null)
			comments.add(reply4);
		if(reply5!=null)
			comments.add(reply5);
		Comments parent = new Comments();
		parent.setObjectId(getObjectId());
		for(ReplyComments post:comments){
			post.setTarget(parent);
		}
		return comments;
	}
	@Override
	public void addReply(final CommentDataView.CommentCallback listener, final ReplyComments reply, final OtherUtils.AsyncValue<Boolean> callback){
		// Fills the first empty slot whose addReply_ check passes, and addReply_ also links the
		// reply to this comment on each call. Slots above MaxShowingRepliesCount make addReply_
		// return false, so with the limit 2 only reply1 and reply2 are filled here, and a reply
		// past them gets no slot.
		if(reply1==null&&addReply_(1,reply)){
			reply1 = reply;
		}else if(reply2==null&&addReply_(2,reply)){
			reply2 = reply;
		}else if(reply3==null&&addReply_(3,reply)){
			reply3 = reply;
		}else if(reply4==null&&addReply_(4,reply)){
			reply4 = reply;
		}else if(reply5==null&&addReply_(5,reply)){
			reply5 = reply;
		}
		// The reply is saved first, so the count and the notice are only sent for a reply the
		// server has stored.
		reply.save(new SaveListener<String>() {
			@Override
			public void done(String s, BmobException replyError) {
				if (replyError != null) {
					callback.error(replyError);
				} else {
					// Only a list whose header post is this comment shows the new reply as a row.
					if(listener.getView().isHasHeaderPost()){
						if(listener.getView().headerPost.getObjectId().equals(getObjectId())){
							listener.onItemAdd(reply);
						}
					}
					// The counter rises through an atomic increment sent with the update, so
					// replies saved at the same moment by others are counted too.
					increment("replyCount",1);
					update(new UpdateListener() {
						@Override
						public void done(BmobException postError) {
							if (postError != null) {
								callback.error(postError);
							} else {
								// Builds a reply notice for this comment's author. It carries the
								// sender's id, name and portrait, the reply text, the Data id and
								// this comment's id.
								ReplyMessage replyMessage = new ReplyMessage();
								replyMessage.setCommentId(target);

								JavxmlUser user = BmobUser.getCurrentUser(JavxmlUser.class);
								replyMessage.setFrom(user.getObjectId(),user.getUsername(),user.getPortrait());

								replyMessage.setTo(getFrom().getObjectId());
								replyMessage.setContent(reply.getContent());
								replyMessage.setDataId(getTarget());
								replyMessage.setCommentId(getObjectId());
								replyMessage.setCreatedAt(new Date());
								// A JSONException while building the push is only logged, and the
								// reply still counts as added.
								try {
									PushUtils.pushMessage(MainApplication.getInstance(), replyMessage, new PushListener() {
                                        @Override
                                        public void done(BmobException e) {
                                            if (e != null) {
                                                callback.error(e);
                                            }
                                        }
                                    });
								} catch (JSONException e2) {
									e2.printStackTrace();
								}
								// The local count and the row change only after the server count
								// has, which keeps them equal without a refetch.
								replyCount++;
								listener.onItemChange(Comments.this);
								callback.get(true);
							}
						}
					});
				}
			}
		});
	}
	/**
	 * Links the reply to this comment through a new Comments holding only the objectId, then
	 * decides whether slot r may take it. For r up to MaxShowingRepliesCount it sets showInComment
	 * false and returns true. Above that it sets showInComment true and returns false, so with the
	 * limit 2, r = 3 gives false.
	 */
	private boolean addReply_(int r,ReplyComments reply){
		Comments parent = new Comments();
		parent.setObjectId(getObjectId());
		reply.setTargetComment(parent);
		if(r>MaxShowingRepliesCount){
			reply.setShowInComment(true);
			return false;
		}else{
			reply.setShowInComment(false);
		}
		return true;
	}

	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int getReplyCount() {
		return replyCount;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String userId) {
		user = userId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String data) {
		target = data;
	}

	/**
	 * Only the id is kept; getTarget fetches the Data again when it is needed.
	 */
	@Override
	public void setTarget(Data data) {
		target = data.getObjectId();
	}

	public JavxmlUser getTo() {
		return to;
	}

	public void setTo(JavxmlUser object) {
		to = object;
	}

	@Override
	public void removeReply(CommentDataView.CommentCallback listener, ReplyComments reply, OtherUtils.AsyncValue<Boolean> callback){
		// Only the inline replies are searched. A reply outside them only lowers replyCount, and
		// the local count follows once the server accepts it.
		String id = reply.getObjectId();
		// Finds the reply among the inline slots by objectId; index stays -1 when it is not there.
		List<ReplyComments> comments = getShowingReplies();
		int index = -1;
		for(int i=0;i<comments.size();i++){
			if(comments.get(i)==null){
				continue;
			}
			if(id.equals(comments.get(i).getObjectId())){
				index = i;
			}
		}
		if(index==-1){
			increment("replyCount",-1);
			update(new UpdateListener() {
				@Override
				public void done(BmobException e) {
					if (e == null) {
						replyCount--;
						listener.onItemChange(Comments.this);
						callback.get(true);
					} else {
						callback.error(e);
					}
				}
			});
			return;
		}
		// For a reply found inline, the decrement is queued here and sent by the update inside
		// refreshShowingReplies. That update first refills the slots from the server, so the
		// removed reply drops out of them.
		increment("replyCount",-1);
		refreshShowingReplies(listener, callback);
	}

	@Override
	public void getAllReplies(OtherUtils.AsyncValue<List<ReplyComments>> callback, ReplyComments startPoint, int skip){
		BmobQuery<ReplyComments> query = new BmobQuery<ReplyComments>();
		// Matches replies whose targetComment points at this comment, with their authors loaded,
		// oldest first.
		query.addWhereEqualTo("targetComment", this);
		query.include("from");
		query.order("createdAt");
		if (startPoint != null) {
			// The start point's creation time less one second is the lower bound, so replies from
			// the same second, the start point included, come back too. A start point created at t
			// seconds gives createdAt > t − 1.
			Date date = BmobUtils.getCreateDate(startPoint);
			date.setTime(date.getTime() - 1000L);
			query.addWhereGreaterThan("createdAt", date);
		}
		query.setSkip(skip);
		// One page of the replies list: BaseDataModel's page size, which the skip counts in.
		query.setLimit(100);
		query.findObjects(new FindListener<ReplyComments>(){
			@Override
			public void done(List<ReplyComments> replyComments, BmobException e) {
				if(e==null){
					callback.get(replyComments);
				}else {
					callback.error(e);
				}
			}
		});
	}
	
	
	
	@Override
	public void getTarget(OtherUtils.AsyncValue<Data> callback){
		BmobQuery<Data> query = new BmobQuery<Data>();
		query.getObject(target, new QueryListener<Data>() {
			@Override
			public void done(Data data, BmobException e) {
				if (e == null) {
					callback.get(data);
				} else {
					callback.error(e);
				}
			}
		});
	}
	
	@Override
	public void getFrom(final OtherUtils.AsyncValue<SimpleJavxmlUser> callBack){
		// A loaded author is returned at once. Otherwise it is fetched by the user id and cached
		// in from, and the comment is updated without waiting, so the stored comment carries the
		// author.
		if(from!=null){
			callBack.get(from);
		}else {
			BmobQuery<JavxmlUser> query = new BmobQuery<JavxmlUser>();
			query.getObject(getUser(), new QueryListener<JavxmlUser>() {
				@Override
				public void done(JavxmlUser user, BmobException e) {
					if (e == null) {
						from = user;
						update();
						callBack.get(from);
					} else {
						callBack.error(e);
					}
				}
			});
		}
	}
	
	@Override
	public ReplyComments createChild(TextInputBar inputBar, boolean useRichEditor) {
        // Returns null for the rich editor, so callers must handle a missing reply. Otherwise the
        // reply takes the bar's text, the signed-in user as author, this comment as target and
        // this comment's author as addressee.
        ReplyComments reply;
        if (useRichEditor) {
            // 富文本回复尚未支持
            reply = null;
        } else {
            // 构造新评论，新建对象
			reply = new ReplyComments();
			reply.setContent(inputBar.getText());
			reply.setFrom(BmobUser.getCurrentUser(JavxmlUser.class));
			reply.setTarget(this);
			reply.setTo(from);
        }
		return reply;
	}

    /**
     * 重新查询最早的几条回复,更新显示的回复并保存
     * @param listener 显示对象
     * @param callback 回调
     */
    private void refreshShowingReplies(final CommentDataView.CommentCallback listener, final OtherUtils.AsyncValue<Boolean> callback) {
        BmobQuery<ReplyComments> query = new BmobQuery<ReplyComments>();
        query.addWhereEqualTo("targetComment", this);
        query.addQueryKeys("");
        query.include("from,reply1.from,reply2.from");
        // The limit is the inline count, 2, so at most two replies come back and slots 3 to 5 end
        // up empty.
        query.setLimit(getMaxShowingRepliesCount());
        query.order("createdAt");//按时间升序
        query.findObjects(new FindListener<ReplyComments>() {
            @Override
            public void done(List<ReplyComments> list, BmobException e) {
                if(e!=null){
                    callback.error(e);
                }else{
                    int size = list.size();
                    size = size>5?5:size;
                    // The two fall-through switches set slots 1 to size from the list, highest
                    // first, then clear slots size+1 to 5. For example, size 1 sets reply1 and
                    // clears reply2 to reply5, and size 0 clears all five.
                    switch (size){
                        case 5:
                            reply5 = list.get(4);
                        case 4:
                            reply4 = list.get(3);
                        case 3:
                            reply3 = list.get(2);
                        case 2:
                            reply2 = list.get(1);
                        case 1:
                            reply1 = list.get(0);
                    }
                    switch (size){
                        case 0:
                            reply1 = null;
                        case 1:
                            reply2 = null;
                        case 2:
                            reply3 = null;
                        case 3:
                            reply4 = null;
                        case 4:
                            reply5 = null;
                    }
                    // The update stores the new slots together with any queued counter change, and
                    // only after it succeeds is the row refreshed.
                    update(new UpdateListener() {
                        @Override
                        public void done(BmobException bmobException) {
                            if(bmobException==null){
                                listener.onItemChange(Comments.this);
                                callback.get(true);
                            }else{
                                callback.error(bmobException);
                            }
                        }
                    });
                }
            }
        });
    }
}
