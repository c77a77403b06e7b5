/*
 * Phone-number input that inflates a location-code spinner, a number field and a clear button into
 * this LinearLayout, then fills the spinner entries and the hint from XML attributes. A text
 * watcher shows the clear button only while the field holds text, and clearing the field hides it
 * again through that same watcher. The spinner listener stores the chosen index in a field.
 * getMobileInput looks that index up in the loaded string array and pairs it with the trimmed
 * number in a plain result object.
 */
package com.telravio.android.superapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

//输入手机号
public class TrbEditMobileView extends LinearLayout implements OnBindLayoutXmlInterface {

    //位置码
    private Spinner locationCodeSpinner;

    //手机号
    private EditText mobileEditText;

    //删除输入框内所有字符串按钮
    private ImageView deleteAllView;

    //选中位置码
    private int locationCodeSelectedPosition = -1;
    /**
     * Entries loaded from the attribute's string-array resource; stays null when no entries
     * attribute is given, and getMobileInput checks for that before indexing.
     */
    private String[] locationCodeArray;

    /**
     * Views must be bound first, because the attribute step writes into the spinner and the edit
     * text that onBindViews looks up.
     */
    public TrbEditMobileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onBindViews(context);
        onBindAttributeSet(context, attrs);
    }

    public TrbEditMobileView(Context context) {
        // With null attrs, onBindAttributeSet returns early, so no entries or hint are applied and
        // the selected position stays -1.
        this(context, null);
    }

    public TrbEditMobileView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    @Override
    public void onBindViews(Context context) {
        // Passing this as root attaches the inflated children directly to this layout, so the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_trb_edit_mobile, this);
        locationCodeSpinner = findViewById(R.id.locationCode_Spinner_TrbEditMobileView);
        mobileEditText = findViewById(R.id.mobile_EditText_TrbEditMobileView);
        deleteAllView = findViewById(R.id.deleteAll_ImageView_TrbEditMobileView);

        deleteAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged below, which hides this button again.
                mobileEditText.setText("");
            }
        });
        // Hidden until the watcher sees non-empty text.
        deleteAllView.setVisibility(GONE);

        mobileEditText.addTextChangedListener(new TextWatcher() {

            int textLen = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length matters; for example, typing one digit gives 1 and shows the
                // button, and deleting it gives 0 and hides it.
                textLen = s.toString().length();
                deleteAllView.setVisibility(textLen <= 0 ? GONE : VISIBLE);
            }
        });
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs) {
        // Delegates with 0; the three-argument form does not pass defStyleAttr on when obtaining
        // attributes.
        onBindAttributeSet(context, attrs, 0);
    }

    @Override
    public void onBindAttributeSet(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs == null) {
            return;
        }

        // Reads only the TrbEditMobileView styleable; both init steps read from it before it is
        // recycled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrbEditMobileView);
        initLocationCodeSpinner(typedArray);
        initMobileEditText(typedArray);
        typedArray.recycle();
    }

    private void initLocationCodeSpinner(TypedArray typedArray) {
        // A missing entries attribute yields 0, which hides the spinner and marks "no code" with
        // -1.
        int entriesId = typedArray.getResourceId(R.styleable.TrbEditMobileView_TrbLocationCodeSpinnerEntries, 0);
        if (entriesId == 0) {
            locationCodeSpinner.setVisibility(GONE);
            locationCodeSelectedPosition = -1;
        } else {
            locationCodeSpinner.setVisibility(VISIBLE);
            // Starts at 0 so that getMobileInput returns the first entry before the listener
            // reports any selection.
            locationCodeSelectedPosition = 0;
            locationCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    locationCodeSelectedPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Kept so that getMobileInput can map the stored position back to its string.
            locationCodeArray = getContext().getResources().getStringArray(entriesId);
            ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, locationCodeArray);
            locationCodeSpinner.setAdapter(adapter);
        }

    }

    private void initMobileEditText(TypedArray typedArray) {
        String mobileEditTextHint = typedArray.getString(R.styleable.TrbEditMobileView_TrbMobileEditTextHint);
        if (mobileEditTextHint != null) {
            mobileEditText.setHint(mobileEditTextHint);
        }
    }

    public MobileInput getMobileInput() {
        MobileInput input = new MobileInput();
        // -1 marks a hidden spinner, and the array is null when no attributes were read; in either
        // case locationCode stays null.
        if (locationCodeSelectedPosition != -1 && locationCodeArray != null) {
            input.locationCode = locationCodeArray[locationCodeSelectedPosition];
        }

        // Trimmed, so " 12345 " becomes "12345".
        input.mobileNumber = mobileEditText.getText().toString().trim();
        return input;
    }

    public Spinner getLocationCodeSpinner() {
        return locationCodeSpinner;
    }

    public EditText getMobileEditText() {
        return mobileEditText;
    }

    public ImageView getDeleteAllView() {
        return deleteAllView;
    }

    /**
     * Plain result holder filled by getMobileInput; locationCode is null when no code applies.
     */
    public static class MobileInput {
        public String locationCode;
        public String mobileNumber;

        @Override
        public String toString() {
            // Null fields print inside the quotes, for example MobileInput{locationCode='null',
            // mobileNumber='12345'}.
            return "MobileInput{" +
                    "locationCode='" + locationCode + '\'' +
                    ", mobileNumber='" + mobileNumber + '\'' +
                    '}';
        }
    }
}
