package com.solletia.mmessanger.sip;

import androidx.fragment.app.Fragment;

/**
 * The phone keypad of other flavours; this flavour's drawer never shows it.
 */
public class NumpadFragment extends Fragment {
}
