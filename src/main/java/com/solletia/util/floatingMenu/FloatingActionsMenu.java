package com.solletia.util.floatingMenu;

/**
 * The floating action menu of other flavours; this flavour never shows it.
 */
public class FloatingActionsMenu {
}
