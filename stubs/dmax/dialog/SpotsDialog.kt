// Stand-in for dmax SpotsDialog, whose served version has no Builder: a plain wait dialog that
// shows its message.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context

class SpotsDialog {
    class Builder {
        private var context: Context? = null
        private var cancelable = true
        private var message: String? = null

        fun setContext(context: Context) = apply { this.context = context }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setMessage(message: String) = apply { this.message = message }
        fun build(): AlertDialog = AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable).create()
    }
}
