/*
 * Handles the OK button of the terms dialog from LoginActivity.showTandC by setting
 * termsAndConditions to true in the given preferences, so the dialog is not shown again.
 */
package com.solletia.mmessanger;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class TermsAcceptedListener implements DialogInterface.OnClickListener
{
    final LoginActivity activity;
    final SharedPreferences sharedPreferences;

    TermsAcceptedListener(LoginActivity activity, SharedPreferences sharedPreferences)
    {
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("termsAndConditions", true);
        // commit writes the change synchronously, so the flag is stored before onClick returns.
        edit.commit();
    }
}
