/*
 * Click listener that closes the AlertDialog it was constructed with.
 */
package com.weldatia.activities

import android.app.AlertDialog
import android.view.View

internal class DismissDialogListener(private val dialog:AlertDialog) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.dismiss()
    }
}
