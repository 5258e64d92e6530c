/*
 * Makes sure a Firebase user is signed in through Google, then hands that user's email, uid,
 * display name and an optional sku on to the next activity. onStart checks for a current user.
 * Without one, it launches the Google sign-in intent, and onActivityResult trades the returned
 * account's ID token for a Firebase credential. Both the existing-user path and a successful
 * sign-in end in openNextScreen, which starts InsertData or GetData and finishes this activity.
 */
package com.melleza.firestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import app.data2.LayoutIds;
import app.data2.StringIds2;

public class CloudHandler extends Activity {

    private GoogleSignInClient signInClient;
    private FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCloudHandler);
        // The ID token is requested because firebaseAuthWithGoogle builds its Firebase credential
        // from account.getIdToken(); without it that value would be null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(StringIds2.signInClientId))
                .requestEmail().build();
        signInClient = GoogleSignIn.getClient(this, gso);
        auth = FirebaseAuth.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            startSignIn();
        } else {
            openNextScreen(user);
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // Only the Google ID token is used, so the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            // Sign in succeeded, continue with the signed-in user
                            Log.d("MainActivity", "signInWithCredential:success");
                            FirebaseUser user = auth.getCurrentUser();
                            openNextScreen(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("MainActivity", "signInWithCredential:failure", task.getException());
                            // On failure the user stays on this screen with a toast, and nothing
                            // retries the sign-in.
                            Toast.makeText(getBaseContext(), "Google sign in failed", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }


    private void startSignIn(){

        Intent signInIntent = signInClient.getSignInIntent();
        // Request code 1 must match the check in onActivityResult, or the result will be ignored.
        startActivityForResult(signInIntent, 1);
    }

    private void openNextScreen(FirebaseUser user){

        // InsertData is the default target, and any "tg" key switches to GetData whatever its
        // value. For example, extras {sku:"A1"} go to InsertData with sku "A1", while {tg:"x"} go
        // to GetData with sku "".
        Intent intRegist=new Intent(this, InsertData.class);
        Bundle b=getIntent().getExtras();
        String  uSKU ="";
        if(b!=null){
            if(b.containsKey("sku")){
                uSKU = b.getString("sku");
            }
            if(b.containsKey("tg")){
                intRegist=new Intent(this, GetData.class);
            }
        }
        intRegist.putExtra("user_email",user.getEmail());
        intRegist.putExtra("user_id",user.getUid());
        intRegist.putExtra("userName",user.getDisplayName());
        intRegist.putExtra("sku",uSKU);
        startActivity(intRegist);
        // Finishing removes this activity from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results with any other request code are ignored.
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.w("MainActivity", "Google sign in failed", e);
                Toast.makeText(this, "Google sign in failed", Toast.LENGTH_LONG).show();
            }
        }

    }
}
