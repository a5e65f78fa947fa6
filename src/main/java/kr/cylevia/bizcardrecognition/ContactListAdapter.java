/*
 * Turns a map of contact id to contact-information records into ListView rows, collapsing each map
 * entry into one ContactGroup with a thumbnail, a name and a multi-line description. buildGroups
 * runs once in the constructor, and the resulting final items list is shared by getView, getCount
 * and the check methods. Selection is stored in ContactGroup.checked. setCheckedPosition leaves
 * only the chosen row checked, and each checkbox click calls it and then notifies the registered
 * OnCheckChangedListener.
 */
package kr.cylevia.bizcardrecognition;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kr.cylevia.recognitionlib.contact.ContactHelper.ContactInformation;
import kr.cylevia.recognitionlib.util.DebugUtil;

public class ContactListAdapter extends BaseAdapter {
    public static final String TAG = ContactListAdapter.class.getSimpleName();

    public interface OnCheckChangedListener {
        void onCheckChanged();
    }

    /**
     * One row per contact id. checked is the selection flag read by getCheckedContactId.
     */
    public static class ContactGroup {
        public Long contactId;
        public Bitmap thumbnail;
        public String name;
        public String description;
        public boolean checked;

        public ContactGroup(Long contactId) {
            this.contactId = contactId;
        }
    }

    public Activity activity;
    public final List<ContactGroup> items;
    public OnCheckChangedListener listener;

    public ContactListAdapter(Activity activity, Map<Long, List<ContactInformation>> searchResultsMap) {
        this.activity = activity;

        items = this.buildGroups(searchResultsMap);
    }

    /**
     * Each map value must be a non-empty list, because its first record supplies the thumbnail and
     * name. Rows follow the map's iteration order.
     */
    public final List<ContactGroup> buildGroups(Map<Long, List<ContactInformation>> map) {
        final List<ContactGroup> ret = new ArrayList<>();
        for (Map.Entry<Long, List<ContactInformation>> pair : map.entrySet()) {
            ContactGroup group = new ContactGroup(pair.getKey());

            List<ContactInformation> cis = pair.getValue();
            group.thumbnail = cis.get(0).isThumbnailDataExists() ? cis.get(0).thumbnail : null;
            group.name = cis.get(0).displayName;

            // make phone numbers list
            final List<String> phoneCache = new ArrayList<>();
            final List<String> phoneNumberList = new ArrayList<>();
            for (ContactInformation ci : cis) {
                List<ContactInformation.PhoneNumber> phones = ci.numbers;
                for (ContactInformation.PhoneNumber phone : phones) {
                    // Removing dashes, dots and whitespace makes "010-1234 5678" and
                    // "010.1234.5678" both "01012345678", so the second number is skipped as a
                    // duplicate across all of the contact's records.
                    String normalizedPhoneNumber = phone.number.replaceAll("[-.\\s]", "");
                    if (phoneCache.contains(normalizedPhoneNumber)) continue;

                    String label = "";
                    // Mobile, telephone and fax types get their own label, and every other type is
                    // labelled as other, giving a line such as label + " : 01012345678".
                    switch (phone.type) {
                        case mobile: label = activity.getString(R.string.label_cellphone) + " : "; break;
                        case telephone: label = activity.getString(R.string.label_telephone) + " : "; break;
                        case fax: label = activity.getString(R.string.label_fax) + " : "; break;
                        default:label = activity.getString(R.string.label_other) + " : "; break;
                    }

                    phoneNumberList.add(label + normalizedPhoneNumber);
                    phoneCache.add(normalizedPhoneNumber);
                }
            }

            // make company, position list
            final List<String> positions = new ArrayList<>();
            // Company and position are joined by a newline. An empty result or one already
            // collected is dropped, so a record with company "A" and an empty position adds just
            // "A".
            for (ContactInformation ci : cis) {
                String info = "";
                if (ci.isCompanyDataExists() && !TextUtils.isEmpty(ci.company)) info += ci.company;
                if (ci.isPositionDataExists() && !TextUtils.isEmpty(ci.position)) {
                    if (!info.isEmpty()) info += "\n";
                    info += ci.position;
                }
                if (!TextUtils.isEmpty(info) && !positions.contains(info)) {
                    positions.add(info);
                }
            }

            // make email list
            final List<String> emails = new ArrayList<>();
            for (ContactInformation ci : cis) {
                // Emails are deduplicated by exact string, so addresses that differ only in case
                // are both kept.
                if (ci.isEmailDataExists() && !TextUtils.isEmpty(ci.email) && !emails.contains(ci.email)) {
                    emails.add(ci.email);
                }
            }

            // make description
            final StringBuilder phoneNumbers = new StringBuilder();
            for (String phone : phoneNumberList) {
                if (phoneNumbers.length() > 0) phoneNumbers.append("\n");
                phoneNumbers.append(phone);
            }

            final StringBuilder companies = new StringBuilder();
            for (String company : positions) {
                if (companies.length() > 0) companies.append(", ");
                companies.append(company);
            }

            final StringBuilder allEmails = new StringBuilder();
            for (String email : emails) {
                if (allEmails.length() > 0) allEmails.append("\n");
                allEmails.append(email);
            }

            // Sections are joined by a newline and empty sections are skipped. One phone, no
            // company and one email give "label : number\nemail", and a contact with none of these
            // gets an empty description.
            String resultString = phoneNumbers.toString();
            if (companies.length() > 0) {
                if (!resultString.isEmpty()) resultString += "\n";
                resultString += companies.toString();
            }

            if (allEmails.length() > 0) {
                if (!resultString.isEmpty()) resultString += "\n";
                resultString += allEmails.toString();
            }
            group.description = resultString;

            ret.add(group);

            DebugUtil.i(TAG, MessageFormat.format("map 을 list 로 변환! 이름[{0}] 설명[{1}]", group.name, group.description));
        }

        return ret;
    }

    /**
     * Returns the id of the first checked row, or null when nothing is checked.
     */
    @Nullable public Long getCheckedContactId() {
        for (ContactGroup item : items) {
            if (item.checked) return item.contactId;
        }

        return null;
    }

    /**
     * Marks only the given position as checked and clears every other row. A position outside the
     * list clears all rows. It records the index of a row that became checked and of a row that
     * became unchecked, and -1 means no such row.
     */
    public void setCheckedPosition(int position) {
        // update checked
        int previousChecked = -1;
        int nextChecked = -1;
        for (int i = 0; i < items.size(); i++) {
            boolean checked = (i == position);
            if (items.get(i).checked != checked) {
                if (items.get(i).checked) {
                    previousChecked = i;
                } else {
                    nextChecked = i;
                }
                items.get(i).checked = checked;
            }
        }

        if (nextChecked >= 0) {
            CheckBox v = getView(nextChecked, null, null).findViewById(R.id.checked);
            v.setChecked(true);
        }

        if (previousChecked >= 0) {
            CheckBox v = getView(previousChecked, null, null).findViewById(R.id.checked);
            v.setChecked(false);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater, "inflater is null!");
            convertView = inflater.inflate(R.layout.item_list_contact, parent, false);
        }

        final ContactGroup item = this.items.get(position);
        final ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
        final TextView displayName = convertView.findViewById(R.id.displayName);
        final TextView description = convertView.findViewById(R.id.description);
        final CheckBox checked = convertView.findViewById(R.id.checked);

        // A non-focusable checkbox lets the ListView row itself still receive item clicks.
        checked.setFocusable(false);
        // The listener is set again on every bind, so a recycled view captures the position it is
        // currently showing.
        checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheckedPosition(position);
                // setOnCheckChangedListener must be called before any click, because the listener
                // is invoked without a null check.
                listener.onCheckChanged();
            }
        });

        final Bitmap bm = item.thumbnail;
        if (bm == null) {
            // A contact without a thumbnail shows the platform help icon.
            Drawable d = this.activity.getDrawable(android.R.drawable.ic_menu_help);
            thumbnail.setImageDrawable(d);
        } else {
            thumbnail.setImageBitmap(bm);
        }
        displayName.setText(item.name);
        description.setText(item.description);
        checked.setChecked(item.checked);

        return convertView;
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the contact id; getCheckedContactId gives the contact
        // id.
        return position;
    }
}
