/*
 * Signs the user in with Google or Facebook, then registers that identity with the app's server.
 * The Google path runs from the gm_button click through startActivityForResult, onActivityResult
 * and handleSignInResult. The Facebook path runs through the SimpleAuth callback. Both end in
 * serverLogin. serverLogin shows a blocking progress dialog, calls createUser off the main thread
 * and parses the JSON reply into RespUser. When the reply's status is 1, it stores the user id,
 * name and email in the "app" preferences, which SplashFragment later reads, and then moves on to
 * the main activity.
 */
package me.torridor.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.jaychang.sa.AuthCallback
import com.jaychang.sa.SocialUser
import com.jaychang.sa.facebook.SimpleAuth
import dmax.dialog.SpotsDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.torridor.app.data.RespUser
import me.torridor.app.data.net.RetrofitClient

class LoginFragment : Fragment(){

    val TAG:String = "fb"
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Default sign-in options plus the email scope, so the account handed to handleSignInResult
     * carries the email that serverLogin needs.
     */
    var gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build()
    /**
     * Request code that lets onActivityResult pick the Google sign-in result out of any other
     * result delivered to this fragment.
     */
    private val RC_SIGN_IN = 987

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The client is built here because it needs a context. onCreateView runs before
        // onViewCreated, so the client exists before the gm_button listener reads signInIntent.
        mGoogleSignInClient = GoogleSignIn.getClient(context!!, gso)
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LoginButton>(R.id.fb_button).setOnClickListener {
            connectFacebook()
        }

        requireView().findViewById<SignInButton>(R.id.gm_button).setOnClickListener {
            startActivityForResult(mGoogleSignInClient.signInIntent, RC_SIGN_IN)
        }

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are left to the superclass call only.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // With ApiException as the class, a failed sign-in task is rethrown as ApiException,
            // which lands in the catch block below.
            val account = completedTask.getResult(ApiException::class.java)
            Log.i("cred",account?.displayName.toString())
            // "gm" tells the server the identity came from Google; the Facebook path sends "fb"
            // instead.
            serverLogin(account?.displayName!!,account?.email!!, "gm")

        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.statusCode.toString())
            errorCreating()

        }
    }
    private fun connectFacebook() {
        // Asks only for the email permission, so that socialUser.email can be passed to
        // serverLogin.
        SimpleAuth.connectFacebook(arrayListOf("email"),object :
            AuthCallback {
            @SuppressLint("CheckResult")
            override fun onSuccess(socialUser:SocialUser?) {
                // A null user ends the callback without contacting the server.
                socialUser?:return
                Log.d(TAG,"userId:"+socialUser.userId)
                Log.d(TAG,"email:"+socialUser.email)
                Log.d(TAG,"profilePictureUrl:"+socialUser.profilePictureUrl)
                Log.d(TAG,"username:"+socialUser.username)
                Log.d(TAG,"fullName:"+socialUser.fullName)
                Log.d(TAG,"pageLink:"+socialUser.pageLink)
                serverLogin(socialUser.fullName!!,socialUser.email!!, "fb")

            }

            override fun onCancel() {

                errorCreating()
            }

            override fun onError(error:Throwable?) {
                errorCreating()
            }

        })
    }

    @SuppressLint("CheckResult")
    private fun serverLogin(fullName:String, email: String,mode: String) {
        // Because the dialog is not cancelable, the user waits until one of the subscribe branches
        // dismisses it.
        val spotsDialog = SpotsDialog.Builder()
            .setContext(context!!)
            .setCancelable(false)
            .setMessage("Please wait..")
            .build()
        spotsDialog.show()
        // The request runs on the io scheduler, and the map step parses on that same thread. Only
        // the code after observeOn touches views on the main thread.
        RetrofitClient.getService(context!!).createUser(fullName,email,mode)
            .subscribeOn(Schedulers.io())
            .doOnError {
                it.printStackTrace()
            }
            .map {
                Log.i("resp-u",it)
                return@map Gson().fromJson(it, RespUser::class.java)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                spotsDialog.dismiss()
                // Status 1 is treated as success; any other status is handled as a failure without
                // saving anything.
                if(it.status==1){
                    //Save user
                    successUser(it.userId,fullName,email)
                    // After navigating, the hosting activity is finished so that Back does not
                    // return to the login screen.
                    Navigation.findNavController(requireView()).navigate(R.id.action_loginFragment_to_mainActivity)
                    activity?.supportFinishAfterTransition()
                }
                else
                    errorCreating()
            },{
                // A network failure or a parse failure from map arrives here. The dialog is
                // dismissed and the Facebook session is revoked.
                spotsDialog.dismiss()
                SimpleAuth.revokeFacebook()
                errorCreating()
            })
    }

    /**
     * commit writes synchronously, so user_id is stored before navigation happens. SplashFragment
     * checks that key to skip login on a later launch.
     */
    private fun successUser(user_id: Int,fullName:String,email: String){
        context?.getSharedPreferences("app", Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt("user_id",user_id)
            ?.putString("user_fullname",fullName)
            ?.putString("email",email)
            ?.commit()
    }

    private fun errorCreating() {

    }
}
