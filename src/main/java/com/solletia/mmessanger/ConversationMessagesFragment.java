package com.solletia.mmessanger;

import androidx.fragment.app.Fragment;

/**
 * A screen of other flavours; this flavour's drawer never shows it.
 */
public class ConversationMessagesFragment extends Fragment {
}
