/*
 * Shows one business card's fields on a detail screen and saves edits when the host activity
 * reports a back press. onCreate copies the card fields and the record id from the fragment
 * arguments into String fields, turning null into the empty string. onCreateView binds the
 * TextViews, reveals only the non-empty fields and wires two call buttons to dial the stored
 * numbers. onBack reads the views' current text and either updates the existing database record
 * for itemId or inserts a new one, so it relies on onCreateView having run first.
 */
package kr.cylevia.bizcardrecognition;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.Locale;

import kr.cylevia.bizcardrecognition.dummy.DummyContent;
import kr.cylevia.bizcardrecognition.util.DatabaseHelper;

/**
 * A fragment representing a single Item detail screen.
 */
public class ItemDetailFragment extends Fragment implements SingleDocumentActivity.OnBackPressedListener {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The dummy content this fragment is presenting.
     */
    public DummyContent.DummyItem dummyItem;
    /**
     * Record id read from ARG_P_ID. It is the key for every DatabaseHelper call in onBack, and it
     * must parse as an int when no record exists yet.
     */
    public String itemId;
    /**
     * Argument keys for the card fields. onCreate reads any of them only when ARG_LAST_NAM is
     * present.
     */
    public static final String ARG_LAST_NAM = "last_name";
    public String name;
    public static final String ARG_LAST_COM = "last_comp";
    public String company;
    public static final String ARG_LAST_POS = "last_pos";
    public String position;
    public static final String ARG_LAST_TEL = "last_tel";
    public String telephone;
    public static final String ARG_LAST_CEL = "last_cel";
    public String cellPhone;
    public static final String ARG_LAST_MAI = "last_mai";
    public String email;
    public static final String ARG_LAST_WEB = "last_web";
    public String website;
    public static final String ARG_LAST_ADR = "last_adr";
    public String address;

    public static final String ARG_P_ID = "last_id";
    /**
     * Bound in onCreateView and read back in onBack. They hold null until the view has been
     * created.
     */
    public TextView nameView;
    public TextView companyView;
    public TextView positionView;
    public TextView cellPhoneView;
    public TextView telephoneView;
    public TextView emailView;
    public TextView websiteView;
    public TextView addressView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers for back-press callbacks only when the host is a SingleDocumentActivity. With
        // any other host the cast throws, the exception is dropped and the fragment stays
        // unregistered.
        try
        {
            ((SingleDocumentActivity) context).setOnBackPressedListener(this);
        }
        catch (Exception e) { }
    }

    @Override
    public void onBack() {
        // A count above zero means a record for itemId already exists, so it is updated field by
        // field; otherwise a new record is inserted.
        if (DatabaseHelper.getBizCount(getContext(), itemId)>0){
            // Each stored value is the view's current text, so phone numbers are saved in the
            // locale-formatted form that onCreateView put into the views, not the raw argument
            // value.
            DatabaseHelper.updateBizCel(getContext(), itemId, cellPhoneView.getText().toString());
            DatabaseHelper.updateBizTel(getContext(), itemId, telephoneView.getText().toString());
            DatabaseHelper.updateBizAdr(getContext(), itemId, addressView.getText().toString());
            DatabaseHelper.updateBizNam(getContext(), itemId, nameView.getText().toString());
            DatabaseHelper.updateBizPos(getContext(), itemId, positionView.getText().toString());
            DatabaseHelper.updateBizComp(getContext(), itemId, companyView.getText().toString());
            DatabaseHelper.updateBizEmail(getContext(), itemId, emailView.getText().toString());
            DatabaseHelper.updateBizWeb(getContext(), itemId, websiteView.getText().toString());
        }
        else{
            // The insert path needs itemId to be a decimal integer string. Integer.parseInt throws
            // NumberFormatException for anything else, for example the empty string onCreate
            // substitutes when ARG_P_ID is missing.
            DatabaseHelper.saveBizcard(getContext(), Integer.parseInt(itemId), nameView.getText().toString(),
                    cellPhoneView.getText().toString(), telephoneView.getText().toString(),"",
                    emailView.getText().toString(), companyView.getText().toString(),
                    positionView.getText().toString(), addressView.getText().toString(),
                    websiteView.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the card fields specified by the fragment arguments.
        if (getArguments().containsKey(ARG_LAST_NAM)) {
            name = getArguments().getString(ARG_LAST_NAM);
            company = getArguments().getString(ARG_LAST_COM);
            position = getArguments().getString(ARG_LAST_POS);
            cellPhone = getArguments().getString(ARG_LAST_CEL);
            telephone = getArguments().getString(ARG_LAST_TEL);
            email = getArguments().getString(ARG_LAST_MAI);
            website = getArguments().getString(ARG_LAST_WEB);
            address = getArguments().getString(ARG_LAST_ADR);
            itemId = getArguments().getString(ARG_P_ID);

            // Null becomes the empty string so that the "".equals checks in onCreateView leave
            // absent fields hidden.
            if (name==null) name = "";
            if (company==null) company = "";
            if (position==null) position = "";
            if (cellPhone==null) cellPhone = "";
            if (telephone==null) telephone = "";
            if (email==null) email = "";
            if (website==null) website = "";
            if (address==null) address = "";
            if (itemId==null) itemId = "";

            // The toolbar title comes from the DummyContent entry keyed by the name argument, not
            // from the name itself. It is set only when the host activity's layout has a view with
            // id toolbar.
            dummyItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_LAST_NAM));
            CollapsingToolbarLayout appBarLayout = getActivity().findViewById(R.id.toolbar);
            if (appBarLayout != null) {
                appBarLayout.setTitle(dummyItem.content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.item_detail, container, false);

        nameView = rootView.findViewById(R.id.item_name);
        companyView = rootView.findViewById(R.id.item_comp);
        positionView = rootView.findViewById(R.id.item_pos);
        cellPhoneView = rootView.findViewById(R.id.item_cel);
        telephoneView = rootView.findViewById(R.id.item_tel);
        emailView = rootView.findViewById(R.id.item_mai);
        websiteView = rootView.findViewById(R.id.item_web);
        addressView = rootView.findViewById(R.id.item_adr);

        ImageButton cellCallButton = rootView.findViewById(R.id.id_act_cel);
        cellCallButton.setBackgroundColor(Color.TRANSPARENT);
        ImageButton telCallButton = rootView.findViewById(R.id.id_act_tel);
        telCallButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout layCel = rootView.findViewById(R.id.layout_cel);
        LinearLayout layTel = rootView.findViewById(R.id.layout_tel);

        // A field's view is switched to VISIBLE only for a non-empty value. An empty field keeps
        // whatever visibility the item_detail layout gives it.
        if (!"".equals(name)){
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(name);
        }
        if (!"".equals(company)){
            companyView.setVisibility(View.VISIBLE);
            companyView.setText(company);
        }
        if (!"".equals(position)){
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(position);
        }
        if (!"".equals(cellPhone)){
            // The row, its call button and the number are revealed together. formatNumber groups
            // the digits using the default locale's two-letter country code, for example "KR" for
            // a ko_KR locale.
            layCel.setVisibility(View.VISIBLE);
            cellCallButton.setVisibility(View.VISIBLE);
            cellPhoneView.setVisibility(View.VISIBLE);
            cellPhoneView.setText(PhoneNumberUtils.formatNumber(cellPhone, Locale.getDefault().getCountry()));
        }
        if (!"".equals(telephone)){
            layTel.setVisibility(View.VISIBLE);
            telCallButton.setVisibility(View.VISIBLE);
            telephoneView.setVisibility(View.VISIBLE);
            telephoneView.setText(PhoneNumberUtils.formatNumber(telephone, Locale.getDefault().getCountry()));
        }

        if (!"".equals(email)){
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(email);
        }

        if (!"".equals(website)){
            websiteView.setVisibility(View.VISIBLE);
            websiteView.setText(website);
        }
        // Linkify runs after setText because it only links text that is already present. It also
        // runs on empty views, where it finds nothing.
        Linkify.addLinks(websiteView, Linkify.WEB_URLS);
        Linkify.addLinks(emailView, Linkify.EMAIL_ADDRESSES);

        if (!"".equals(address)){
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(address);
        }

        // Both call listeners dial the raw field value, not the formatted view text. On API 23 and
        // above they first check the CALL_PHONE runtime permission.
        cellCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                        // For example, a cellPhone of 01012345678 gives the URI tel:01012345678,
                        // and ACTION_CALL places the call directly.
                        String url = "tel:" + cellPhone;
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));

                    } else {

                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.CALL_PHONE);
                        // Without the permission, this tap only requests it with request code 0
                        // and does not dial.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CALL_PHONE}, 0);
                    }

                } else { //permission is automatically granted on sdk<23 upon installation

                    String url = "tel:" + cellPhone;
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                }
            }
        });

        // Same flow as the mobile button, but it dials the telephone field.
        telCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                        String url = "tel:" + telephone;
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));

                    } else {

                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.CALL_PHONE);
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CALL_PHONE}, 0);
                    }

                } else { //permission is automatically granted on sdk<23 upon installation

                    String url = "tel:" + telephone;
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                }

            }
        });

        return rootView;
    }
}
