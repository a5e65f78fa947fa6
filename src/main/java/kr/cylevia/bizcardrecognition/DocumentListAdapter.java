/*
 * Backs an expandable list in which each group is one date and its children are the documents
 * stored under that date, built on CursorTreeAdapter. The group cursor supplies a "date" key and a
 * "COUNT" per row, and getChildrenCursor queries the child documents for that key with the fixed
 * `columns` projection plus the optional keyword and kind filters. Selection is held twice: a flat
 * set of child ids that drives each child's check overlay, and a per-group map whose set sizes
 * drive the group badges. addSelection and removeSelection update both together. Child binding
 * decides whether to load a thumbnail or show a placeholder by asking the activity for its scroll
 * state and whether a thumbnail update is pending.
 */
package kr.cylevia.bizcardrecognition;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorTreeAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.contact.ContactHelper;
import kr.cylevia.recognitionlib.image.CrossFadeDrawable;
import kr.cylevia.recognitionlib.image.FastBitmapDrawable;
import kr.cylevia.recognitionlib.image.ImageHelper;
import kr.cylevia.recognitionlib.image.ImageResource;
import kr.cylevia.recognitionlib.util.DebugUtil;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * 문서 리스트 어댑터
 */
public class DocumentListAdapter extends CursorTreeAdapter {
    public static final String TAG = DocumentListAdapter.class.getSimpleName();

    /**
     * The activity provides the scroll state and pending-update flag read in bindChildView,
     * receives onGroupCountIncreased, and is the context for child queries and thumbnail loading.
     */
    public final MainListActivity activity;
    public LayoutInflater inflater;

    /**
     * Selected document ids
     */
    public Set<Integer> selectedIds = new HashSet<>();
    /**
     * Keys are group date values and values are the ids of the selected children in that group; a
     * key is removed once its set becomes empty, so each set's size is the number shown on that
     * group's badge.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, HashSet<Integer>> selectedChildIds = new HashMap<>();

    public int groupLayoutId;
    public int childLayoutId;

    /**
     * Both filters are passed unchanged to every child query in getChildrenCursor; the
     * five-argument constructor leaves them null.
     */
    public String keyword = null;
    public List<Integer> kinds = null;
    /**
     * With autoLoadEnabled on, loadRequested records that onGroupCountIncreased has already been
     * called, so the callback fires at most once while the flag stays true.
     */
    public boolean autoLoadEnabled = false;
    public boolean loadRequested = false;

    /**
     * 문서 리스트 어댑터의 생성자
     *
     * @param activity      MainListActivity
     * @param cursor        cursor
     * @param resId         child item layout id
     * @param groupResId    group item layout id
     * @param autoLoadEnabled whether to enable auto load
     */
    public DocumentListAdapter(MainListActivity activity, Cursor cursor, int resId, int groupResId, boolean autoLoadEnabled) {
        // The third argument turns on auto-requery, so the adapter re-queries when the group
        // cursor's data changes.
        super(cursor, activity, true);

        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.childLayoutId = resId;
        this.groupLayoutId = groupResId;
        this.keyword = null;
        this.kinds = null;
        this.autoLoadEnabled = autoLoadEnabled;
        this.loadRequested = false;
    }

    /**
     * 문서 리스트 어댑터의 생성자
     *
     * @param activity      MainListActivity
     * @param cursor        cursor
     * @param resId         child item layout id
     * @param groupResId    group item layout id
     * @param autoLoadEnabled whether to enable auto load
     * @param keyword       하위 문서 조회에 쓰이는 키워드
     * @param kinds          하위 문서 조회에 쓰이는 문서 종류 목록
     */
    public DocumentListAdapter(MainListActivity activity, Cursor cursor, int resId, int groupResId, boolean autoLoadEnabled, String keyword, List<Integer> kinds) {
        super(cursor, activity, true);

        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.childLayoutId = resId;
        this.groupLayoutId = groupResId;
        this.keyword = keyword;
        this.kinds = kinds;
        this.autoLoadEnabled = autoLoadEnabled;
        this.loadRequested = false;
    }

    /**
     * 선택된 아이디 목록 가져오기
     *
     * @return 선택된 아이디 목록
     */
    public Set<Integer> getSelectedIds() {
        return selectedIds;
    }

    /**
     * 이미지 에러 표시 가져오기
     *
     * @return 에러 이미지
     */
    public FastBitmapDrawable getErrorDrawable() {
        return ImageResource.getErrorDrawable();
    }

    /**
     * 선택된 하위 항목 아이디 추가하기.
     *
     * @param groupId 그룹 아이디
     * @param childId 하위 항목 아이디
     */
    public final void addSelection(int groupId, int childId) {
        // The id is recorded in the flat set first; the group's set is created on its first
        // selection, and the put stores it, replacing the same instance when it already existed.
        selectedIds.add(childId);

        Set<Integer> childSelected = null;
        if (selectedChildIds.containsKey(groupId)) {
            childSelected = selectedChildIds.get(groupId);
        } else {
            childSelected = new HashSet<Integer>();
        }
        childSelected.add(childId);
        selectedChildIds.put(groupId, (HashSet<Integer>) childSelected);
    }

    /**
     * 선택된 아이템들 제거
     */
    public void clearSelection() {
        selectedIds.clear();
        selectedChildIds.clear();
    }


    /**
     * 그룹 항목 뷰 생성
     *
     * @param context context
     * @param cursor  cursor
     * @param isLast  Whether is it the last one in the group
     * @param parent  parent
     * @return 만들어진 그룹 항목 뷰
     */
    @Override
    public View newGroupView(Context context, Cursor cursor, boolean isLast, ViewGroup parent) {
        // The holder is kept in the view tag so bindGroupView can reuse the looked-up views each
        // time the row is recycled.
        View v = inflater.inflate(groupLayoutId, parent, false);
        GroupViewHolder h = new GroupViewHolder(v);
        v.setTag(h);
        return v;
    }

    /**
     * 그룹 항목 바인더
     *
     * @param view    group item view
     * @param context context
     * @param cursor  cursor
     * @param isLast  Whether is it the last one in the group
     */
    @Override
    public void bindGroupView(View view, Context context, Cursor cursor, boolean isLast) {
        GroupViewHolder h = (GroupViewHolder) view.getTag();

        // The group's date value is both the key for selection counts and the key passed to the
        // child query.
        int date = cursor.getInt(cursor.getColumnIndex("date"));
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("COUNT"));
        h.setDate(date);

        // 그룹 항목 수가 늘어나면 한 번만 목록 로딩 콜백을 호출한다.
        if (autoLoadEnabled) {
            // A holder's count starts at 0, so its first bind never fires; e.g. a holder last
            // bound with 5 that now reads COUNT 7 calls onGroupCountIncreased once.
            if (!loadRequested && h.getCount() != 0 && count > h.getCount()) {
                activity.onGroupCountIncreased();
                loadRequested = true;
            }
        }

        // The new count is stored only after the comparison, so the next bind of this holder
        // compares against it.
        h.setCount(count);

        // The badge shows the number of selected children in this group and is hidden when none
        // are selected.
        int numSelected = getSelectedChildCount(date);
        if (numSelected > 0) h.setSelectedCount(numSelected);
        else h.hideBadge();
    }

    /**
     * 선택된 하위 항목 수 가져오기
     *
     * @param groupId 그룹 아이디
     * @return 선택된 하위 항목 수
     */
    public final int getSelectedChildCount(int groupId) {
        if (selectedChildIds.containsKey(groupId)) {
            // Groups with no selection have no entry because removeSelection drops empty sets, so
            // a missing key means zero.
            return selectedChildIds.get(groupId).size();
        }
        return 0;
    }

    /**
     * 항목 선택 제거.
     *
     * @param groupId 그룹 아이디
     * @param childId 하위 항목 아이디
     */
    public final void removeSelection(int groupId, int childId) {
        selectedIds.remove(childId);

        if (selectedChildIds.containsKey(groupId)) {
            HashSet<Integer> childSelected = selectedChildIds.get(groupId);
            childSelected.remove(childId);
            if (!childSelected.isEmpty()) {
                selectedChildIds.put(groupId, childSelected);
            } else {
                // Dropping the emptied set keeps the group out of the map, so
                // getSelectedChildCount returns 0 and the badge is hidden on the next bind.
                selectedChildIds.remove(groupId);
            }
        }
    }

    /**
     * 하위 항목 뷰를 생성한다.
     *
     * @param c        context
     * @param cursor   cursor
     * @param isLast   Whether is it the last one in the group
     * @param parent parent
     * @return 만들어진 뷰
     */
    @Override
    public View newChildView(Context c, Cursor cursor, boolean isLast, ViewGroup parent) {
        View v = inflater.inflate(childLayoutId, parent, false);

        // Only the id is set here; bindChildView sets every other field, as recycled views arrive
        // there with old values.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));

        ChildViewHolder h = new ChildViewHolder(v);
        h.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The cross-fade drawable starts from the loading bitmap and uses the view as its callback
        // so the view is redrawn during the fade.
        CrossFadeDrawable d = new CrossFadeDrawable(ImageResource.getLoadingBitmap(), null);
        d.setCallback(v);
        d.setCrossFadeEnabled(true);
        h.setThumbDrawable(d);
        h.setThumbLoaded(false);
        h.setId(id);
        v.setTag(h);
        return v;
    }

    /**
     * 하위 항목 바인딩
     *
     * @param view    하위 항목 뷰
     * @param context context
     * @param cursor  cursor
     * @param isLast  Whether is it the last one in the group
     */
    @Override
    public void bindChildView(View view, Context context, Cursor cursor, boolean isLast) {
        // A view whose tag is not a ChildViewHolder is logged and left unbound rather than cast.
        if (view == null) return;
        Object tag = view.getTag();
        if (!ChildViewHolder.class.isInstance(tag)) {
            DebugUtil.e(TAG, String.format("문서 리스트 child bind : tag 인스턴스의 클래스 (class[%s] signature[%s])가 유효하지 않음!",
                    tag.getClass().getSimpleName(), tag.toString()));
            return;
        }
        final ChildViewHolder h = (ChildViewHolder) view.getTag();
        // Positional reads follow the `columns` order used by getChildrenCursor: 0 _id, 1 date, 3
        // content, 4 created, 5 photo_uri, 6 kind.
        final int id = cursor.getInt(0);

        final boolean checked = selectedIds.contains(id);
        h.setId(id);
        h.setDate(cursor.getInt(1));
        final String photoUri = cursor.getString(5);
        h.setPhotoUri(photoUri);
        // created is read as milliseconds since the epoch and shown as a two-digit year, month and
        // day, then the am/pm marker and a 12-hour time.
        final String dateText = new DateTime(
                cursor.getLong(4)).toString(DateTimeFormat.forPattern("yy.MM.dd aa h:mm"));
        h.setDateText(dateText);
        h.setContent(cursor.getString(3));
        final int kind = cursor.getInt(6);
        h.setKind(kind);
        int unreadCount = 0;

        String summary = "";

        // 명함 데이터가 있으면 명함 정보로 요약을 만든다.
        String docId = cursor.getString(0);
        // The document id is read again as a string for the business-card lookups; a count above
        // zero means card fields exist for this document.
        int bizCount = DatabaseHelper.getBizCount(context, docId);
        if(bizCount > 0) {
            Cursor bizCursor = DatabaseHelper.getBizData(context, docId);

            String name = bizCursor.getString(0);
            String position = bizCursor.getString(2);
            String company = bizCursor.getString(1);
            String tel = bizCursor.getString(4);
            String mobile = bizCursor.getString(3);
            String email = bizCursor.getString(5);
            bizCursor.close();

            // Each number is checked against the device contacts; a match on either one marks the
            // card as already in the address book.
            int telCount = ContactHelper.getContactCount(context, tel);
            int mobileCount = ContactHelper.getContactCount(context, mobile);

            // Fields are joined with single spaces. An absent field adds no word.
            StringBuilder joined = new StringBuilder();
            for (String field : new String[]{name, position, company, tel, mobile, email}) {
                // Empty or null fields are skipped, so name "A", an empty position and company "B"
                // give "A B" with no doubled spaces.
                if (!TextUtils.isEmpty(field)) joined.append(joined.length() > 0 ? " " : "").append(field);
            }
            summary = joined.toString();

            if(telCount > 0 || mobileCount > 0) {
                // A value of 1 hides the "not in address book" label; documents without card data
                // keep 0 and show it.
                unreadCount = 1;
            }
        } else {
            // Documents without card data use their content as the summary only for kinds 0, 1 and
            // 3; other kinds get an empty summary.
            if(kind == 0 || kind == 1 || kind == 3) {
                summary = cursor.getString(3);
            }
        }

        h.setUnreadCount(unreadCount);
        h.setSummary(summary);

        // load then set image
        int scrollState = activity.getScrollState();
        boolean syncUpdateRegistered = activity.isPendingThumbnailUpdate();
        // While the list is flinging, or while an update is pending, a placeholder is shown
        // instead of loading. thumbLoaded false marks the view as still needing its real
        // thumbnail.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || syncUpdateRegistered) {
            h.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            h.setThumbnail(ImageResource.getLoadingDrawable());
            h.setThumbLoaded(false);
        }
        else {
            if(kind == 0 || kind == 1 || kind == 3) {
                // The thumbnail is looked up by document id and photo URI, with the activity as
                // context.
                FastBitmapDrawable d = ImageHelper.getThumbnail(activity, id, photoUri);
                // NULL_DRAWABLE and null mean different things. The sentinel gets the error image,
                // and null gets the voice icon for kind 0 and the error image for kinds 1 and 3.
                if(d == FastBitmapDrawable.NULL_DRAWABLE)
                    h.setThumbnail(ImageResource.getErrorDrawable());
                else if(d != null)
                    h.setThumbnail(d);
                else if(kind == 0) h.setThumbnail(view.getResources().getDrawable(R.drawable.ic_voice_round_48));
                else h.setThumbnail(ImageResource.getErrorDrawable());
                h.setThumbLoaded(true);
            }
            else {
                // Kinds other than 0, 1 and 3 get the error image with no load and are marked
                // loaded.
                h.setThumbnail(ImageResource.getErrorDrawable());
                h.setThumbLoaded(true);
            }
        }
        // The check state comes from the flat selection set and is applied last, so a recycled
        // view shows this document's selection, not its previous row's.
        h.setChecked(checked);
    }

    /**
     * 하위 항목 선택을 업데이트한다.
     *
     * @param h       ViewHolder
     * @param checked 체크 여부
     */
    public void updateChildSelection(ChildViewHolder h, boolean checked) {
        // The holder's date is used as the group key, matching the key bindGroupView uses for
        // badge counts.
        h.setChecked(checked);
        int group = h.getDate();
        int child = h.getId();
        if (checked) addSelection(group, child);
        else removeSelection(group, child);

        // for debugging
        StringBuilder sb = new StringBuilder();
        // Builds a "[ date, { id, id, }]" dump of the per-group selection for the debug log only.
        for (Map.Entry e : selectedChildIds.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("[ ");
            sb.append(e.getKey().toString());
            sb.append(", { ");
            HashSet selected = (HashSet) e.getValue();
            for (Object o : selected) {
                sb.append(o.toString());
                sb.append(", ");
            }
            sb.append("}]");
        }
        DebugUtil.d(TAG, "문서 리스트 어댑터 : 선택된 항목 계층 " + sb.toString());
    }

    /**
     * 하위 항목 선택을 토글한다.
     *
     * @param h ViewHolder
     */
    public void toggleChildSelection(ChildViewHolder h) {
        // The holder's new check state decides whether the id is added to or removed from both
        // selection sets.
        h.toggleChecked();
        int group = h.getDate();
        int child = h.getId();
        if (h.isChecked()) addSelection(group, child);
        else removeSelection(group, child);

        // for debugging
        StringBuilder sb = new StringBuilder();
        for (Map.Entry e : selectedChildIds.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("[ ");
            sb.append(e.getKey().toString());
            sb.append(", { ");
            HashSet selected = (HashSet) e.getValue();
            for (Object o : selected) {
                sb.append(o.toString());
                sb.append(", ");
            }
            sb.append("}]");
        }
        DebugUtil.d(TAG, "문서 리스트 어댑터 : 토글된 항목 계층 " + sb.toString());
    }

    @Override
    public Cursor getChildrenCursor(Cursor groupCursor) {
        // Children are looked up by the group's date value with the shared projection, so
        // bindChildView's positional reads depend on `columns`.
        int id = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("date"));
        Cursor c = DatabaseHelper.getChildDocuments(activity, id, columns, keyword, kinds);
        // A null cursor is logged and returned as is; CursorTreeAdapter treats a null children
        // cursor as a group with no children.
        if (c == null)
            DebugUtil.e(TAG, MessageFormat.format("TextRecognition : failed to get children cursor for [{0}]", id));
        return c;
    }

    // 기타 상수 ----
    public static final String[] columns = new String[]{
            "_id",
            "date",
            "from_num",
            "content",
            "created",
            "photo_uri",
            "kind"
    };
    /**
     * These indexes mirror the `columns` order; bindChildView reads literal positions, so
     * reordering `columns` requires updating both.
     */
    public final int idColumn = 0;
    public final int dateColumn = 1;
    public final int fromNumColumn = 2;
    public final int contentColumn = 3;
    public final int createdColumn = 4;
    public final int photoUriColumn = 5;
    public final int kindColumn = 6;

    // 클래스들 ----
    public static class ChildViewHolder {
        public static String LOG_TAG = DocumentListAdapter.class.getSimpleName() + "." + ChildViewHolder.class.getSimpleName();
        /**
         * False while a placeholder is shown during a fling or pending update; true once a real
         * thumbnail or error image has been set.
         */
        public boolean thumbLoaded;
        public ImageView thumbView;
        public TextView kindView;
        public TextView unreadView;
        public TextView dateView;
        public TextView summaryView;
        public FrameLayout overlayView;
        public int id;
        public String photoUri;
        public String content;
        public String fallbackText = null;
        public int kind;
        public int date;
        public String summary;
        public boolean checked;
        public int unreadCount = 0;
        public CrossFadeDrawable thumbDrawable;

        public ChildViewHolder(View view) {
            thumbView = view.findViewById(R.id.thumb);
            kindView = view.findViewById(R.id.kind);
            unreadView = view.findViewById(R.id.unread);
            dateView = view.findViewById(R.id.date);
            summaryView = view.findViewById(R.id.summary);
            overlayView = view.findViewById(R.id.overlay);
            // A new holder starts unchecked; setChecked in bindChildView sets the real state
            // together with the overlay.
            checked = false;
        }

        public int getDate() {
            return date;
        }

        public int getId() {
            return id;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public String getContent() {
            return content;
        }

        public int getKind() {
            return kind;
        }

        public String getSummary() {
            return summary;
        }

        public CrossFadeDrawable getThumbDrawable() {
            return thumbDrawable;
        }

        public boolean isChecked() {
            return checked;
        }

        public boolean isThumbLoaded() {
            return thumbLoaded;
        }

        public void setDateText(String dateTexts) {
            dateView.setText(dateTexts);
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
            overlayView.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        public void setDate(int date) {
            this.date = date;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setThumbnail(Drawable drawable) {
            thumbView.setImageDrawable(drawable);
        }

        public void setPhotoUri(String photoUri) {
            this.photoUri = photoUri;
        }

        public void setScaleType(ImageView.ScaleType scaleType) {
            thumbView.setScaleType(scaleType);
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setKind(int kind) {
            this.kind = kind;
            // Only kinds 0, 1 and 3 set a label; any other kind leaves the text view as it was.
            switch (kind) {
                case 0:
                    this.kindView.setText(R.string.list_kind_paper);
                    break;
                case 1:
                    this.kindView.setText(R.string.list_kind_card);
                    break;
                case 3:
                    this.kindView.setText("엑셀");
                    break;
            }
        }

        @SuppressLint("SetTextI18n")
        public void setUnreadCount(Integer numUnread) {
            this.unreadCount = numUnread;

            // A count of zero or less shows the label reading that the card is not registered in
            // the address book; a positive count hides it but keeps its space.
            if(numUnread <= 0) {
                unreadView.setText("주소록미등록");
                unreadView.setVisibility(View.VISIBLE);
            }
            else {
                unreadView.setVisibility(View.INVISIBLE);
            }
        }

        public void setSummary(String summary) {
            summaryView.setText(summary);
            this.summary = summary;
        }

        public void setThumbDrawable(CrossFadeDrawable thumbDrawable) {
            this.thumbDrawable = thumbDrawable;
        }

        public void setThumbLoaded(boolean thumbLoaded) {
            this.thumbLoaded = thumbLoaded;
        }

        public void toggleChecked() {
            checked = !checked;
            // The overlay visibility is updated alongside the flag so the view always reflects the
            // toggled state.
            overlayView.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    public static class GroupViewHolder {
        public static String LOG_TAG = DocumentListAdapter.class.getSimpleName() + "." + GroupViewHolder.class.getSimpleName();
        public TextView badgeView;    // selected count
        public TextView dateView;
        public TextView countView;
        public String dateText;
        public int date;
        /**
         * Starts at 0 so that bindGroupView skips the growth check on a holder's first bind.
         */
        public int count = 0;

        public GroupViewHolder(View view) {
            badgeView = view.findViewById(R.id.selected);
            dateView = view.findViewById(R.id.date);
            countView = view.findViewById(R.id.count);
        }

        public int getCount() {
            return count;
        }

        public int getDate() {
            return date;
        }


        public void hideBadge() {
            badgeView.setVisibility(View.GONE);
        }

        @SuppressLint("SetTextI18n")
        public void setCount(Integer count) {
            this.count = count;
            countView.setText(count.toString());
        }

        public void setDate(int date) {
            this.date = date;
            // The value packs year offset, zero-based month and day; e.g. 1240315 gives year
            // 124-100=24, remainder 40315 gives month 1+3=4, remainder 15 is the day, formatted as
            // "24. 4.15" because %2d pads with a space.
            int year = (date / 10000) - 100;
            date %= 10000;
            int month = 1 + date / 100;
            date %= 100;
            dateText = String.format(Locale.getDefault(), "%d.%2d.%2d", year, month, date);
            dateView.setText(dateText);
        }

        @SuppressLint("SetTextI18n")
        public void setSelectedCount(Integer count) {
            // The badge is made visible before its text is set, undoing an earlier hideBadge on a
            // recycled row.
            if (badgeView.getVisibility() != View.VISIBLE) {
                badgeView.setVisibility(View.VISIBLE);
            }
            badgeView.setText(count.toString());
        }
    }
}
