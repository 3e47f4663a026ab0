// Stand-in for CatLoadingView (com.roger.catloadinglibrary), which no registry here serves: a
// plain loading dialog that shows its text.
package com.roger.catloadinglibrary

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class CatLoadingView : DialogFragment() {
    private var text: String? = null
    private var cancelOnTouchOutside = true

    fun setText(text: String) {
        this.text = text
    }

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        cancelOnTouchOutside = cancel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setMessage(text).create()
            .apply { setCanceledOnTouchOutside(cancelOnTouchOutside) }
}
