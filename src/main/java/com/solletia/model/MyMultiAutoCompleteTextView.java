/*
 * Token input field that draws each chosen recipient as a chip inflated from the contact_token
 * layout and labelled with the object's toString, which for a User is its display name. Text that
 * the library turns into a default object becomes a new, empty User.
 */
package com.solletia.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.mmessanger.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class MyMultiAutoCompleteTextView extends TokenCompleteTextView {

    private static final String TAG = "AutoComp";

    public MyMultiAutoCompleteTextView(Context context) {
        super(context);
    }

    public MyMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object user) {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout params. With attachToRoot false, the chip is not
        // added to it here.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(user.toString());
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        Log.i(TAG, "In defaultObject " +  completionText);
        // The typed text is only logged; the returned User carries none of it.
        return new User();
    }
}
