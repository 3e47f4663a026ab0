// Stand-in for SimpleAuth's Facebook sign-in (com.jaychang.sa), which no registry here serves. The
// sign-in service is not rebuilt: connectFacebook answers with the user that a test has set in
// signedIn, else with a cancel; revokeFacebook forgets that user.
package com.jaychang.sa.facebook

import com.jaychang.sa.AuthCallback
import com.jaychang.sa.SocialUser

object SimpleAuth {
    var signedIn: SocialUser? = null

    fun connectFacebook(scopes: List<String>, callback: AuthCallback) {
        signedIn?.let { callback.onSuccess(it) } ?: callback.onCancel()
    }

    fun revokeFacebook() {
        signedIn = null
    }
}
