// Stands in for com.avast.android.dialogs.iface.ISimpleDialogListener (dialogs library, not served by any
// registry): told which button of a simple dialog was pressed, with the dialog's request code.
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
