// Stand-in for SimpleAuth (com.jaychang.sa), which no registry here serves; see facebook/SimpleAuth.kt.
package com.jaychang.sa

interface AuthCallback {
    fun onSuccess(socialUser: SocialUser?)
    fun onCancel()
    fun onError(error: Throwable?)
}

data class SocialUser(
    var userId: String? = null,
    var email: String? = null,
    var profilePictureUrl: String? = null,
    var username: String? = null,
    var fullName: String? = null,
    var pageLink: String? = null
)
