/*
 * Presents the sign-in screen and signs the user in through either the VK SDK or Google One Tap.
 * It then stores the resulting id, name, email and photo URL in the app's private preferences and
 * opens the welcome or main screen. onCreate wires the buttons, and each button first checks
 * connectivity with no_internet_connection. VK results come back through onActivityResult, Google
 * results through the loginResultHandler launcher, and both paths end in save_user_data followed
 * by go_start. onResume clears the clicked guard and performs a pending logout when another screen
 * has stored the user_logout key.
 */
package com.app.myaigirlfriend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AuthActivity extends AppCompatActivity{

    /**
     * Created in onCreate only when Play Services is available and a client id is stored; it stays
     * null otherwise, which is why onResume checks it before signing out.
     */
    private SignInClient oneTapClient;
    /**
     * Accepts both saved passwords and Google ID tokens for any account on the device, not only
     * accounts already authorised, with auto-select enabled so one eligible account can sign in
     * without a picker.
     */
    private BeginSignInRequest signInRequest;
    /**
     * The preferences file named by the app_settings string resource; the same file is written by
     * BlockActivity.
     */
    private SharedPreferences settings;
    /**
     * Created once in onCreate for the logout-key removal in onResume; save_user_data replaces it
     * with a fresh editor on every call.
     */
    private SharedPreferences.Editor editor;

    /**
     * Blocks a second activity launch from rapid taps; it is set just before startActivity and
     * reset in onResume when this screen comes back.
     */
    private boolean clicked = false;
    /**
     * Read from the google_client_id preference in onCreate; a blank value stops Google sign-in
     * both at client setup and at button press.
     */
    private String google_client_id = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // draw behind system bars with a transparent status bar
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_auth);
        // Passing false gives light status bar icons over the dark background.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Called again in onResume, so the navigation bar is hidden once more after returning from
        // another screen.
        hide_system_navigations();

        // disable back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {}
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // get views
        ScrollView scrl_view = findViewById(R.id.scroll_auth);
        TextView txt_caption = findViewById(R.id.txt_auth_caption);
        TextView txt_desc = findViewById(R.id.txt_auth_desc);
        TextView txt_policy = findViewById(R.id.txt_auth_policy);
        TextView txt_terms = findViewById(R.id.txt_auth_terms);

        // handle window insets (padding)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.auth_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Root padding is cleared so the layout draws under both bars; only the caption and
            // the policy text are moved inward.
            v.setPadding(0, 0, 0, 0);
            ConstraintLayout.LayoutParams lp1 = (ConstraintLayout.LayoutParams) txt_caption.getLayoutParams();
            // The top margin is 36dp plus the status bar height, e.g. density 2.0 with a 48px bar
            // gives 72 + 48 = 120px.
            lp1.topMargin = (int) (36*getResources().getDisplayMetrics().density) + systemBars.top;
            txt_caption.setLayoutParams(lp1);
            ConstraintLayout.LayoutParams lp4 = (ConstraintLayout.LayoutParams) txt_policy.getLayoutParams();
            // The bottom margin is 24dp plus the bottom bar height, e.g. density 2.0 with a 0px
            // inset gives 48px.
            lp4.bottomMargin = (int) (24*getResources().getDisplayMetrics().density) + systemBars.bottom;
            txt_policy.setLayoutParams(lp4);
            // Returning CONSUMED stops the insets from being dispatched to child views, so they
            // are not applied a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        
        // nothing to do when the VK token expires
        VK.addTokenExpiredHandler(() -> {});


        // get app settings
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        editor = settings.edit();

        // get animation
        Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.glide);
        Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);

        // init VK SDK
        VK.initialize(this);

        // get views
        Button btn_vk_login = findViewById(R.id.button_auth_vk);
        Button btn_google_login = findViewById(R.id.button_auth_google);
        ImageView img_view_background = findViewById(R.id.img_auth_background);

        // show random image
        Random rnd = new Random();
        // nextInt(length) returns 0 to length-1, so any drawable id in the array can be picked;
        // e.g. with 5 entries the index is 0 to 4.
        img_view_background.setImageResource(_app.aigirls[rnd.nextInt(_app.aigirls.length)]);

        // start animation
        if(img_view_background.getAnimation() == null) img_view_background.startAnimation(animation1);
        if(scrl_view.getAnimation() == null) scrl_view.startAnimation(animation2);

        // check display size and resize text
        int display_height = Resources.getSystem().getDisplayMetrics().heightPixels;
        if(display_height < getResources().getInteger(R.integer.screen_min_height)){
            txt_caption.setTextSize(30);
            txt_desc.setTextSize(20);
        }


        // Google One Tap needs Play Services and a client id
        google_client_id = settings.getString("google_client_id", "");
        // Both conditions must hold; otherwise oneTapClient and signInRequest stay null, and the
        // Google button repeats the same two checks before using them.
        if(is_gp_services_available(this) && !google_client_id.trim().equalsIgnoreCase("")){

            // init Google OneTap client
                oneTapClient = Identity.getSignInClient(this);
                signInRequest = BeginSignInRequest.builder()
                        .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder().setSupported(true).build())
                        .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                .setSupported(true).setServerClientId(google_client_id).setFilterByAuthorizedAccounts(false).build())
                        .setAutoSelectEnabled(true).build();
        }

        // open Terms of Use
        txt_terms.setOnClickListener(view -> {

            // Connectivity is checked before the click guard, so an offline tap only shows a toast
            // and leaves clicked unset.
            if(no_internet_connection(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
            // The terms handler passes id 1 and the policy handler passes 2; that extra is the
            // only difference between the two handlers.
            intent.putExtra("id", 1);

            // isFinishing skips a launch while this activity is closing; clicked blocks a further
            // launch until onResume resets it.
            if(isFinishing() || clicked) return;
            clicked = true;
            startActivity(intent);
        });

        // open Privacy Policy
        txt_policy.setOnClickListener(view -> {

            if(no_internet_connection(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
            intent.putExtra("id", 2);

            if(isFinishing() || clicked) return;
            clicked = true;
            startActivity(intent);
        });

        // auth with google
        btn_google_login.setOnClickListener(view -> {

            if(no_internet_connection(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }

            if(!is_gp_services_available(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.error_auth_no_gp_services), Toast.LENGTH_SHORT).show();
                return;
            }

            if(google_client_id.trim().equalsIgnoreCase("")){
                Toast.makeText(getApplicationContext(), getString(R.string.google_id_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // disable button briefly
            btn_google_login.setEnabled(false);
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> btn_google_login.setEnabled(true), getResources().getInteger(R.integer.delay_time_3000));

            // Returns at once; the sign-in outcome arrives later in loginResultHandler.
            login_with_google_one_tap();
        });

        // auth with vk
        btn_vk_login.setOnClickListener(view -> {

            if(no_internet_connection(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.error_internet_conn), Toast.LENGTH_SHORT).show();
                return;
            }

            // disable button briefly
            btn_vk_login.setEnabled(false);
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> btn_vk_login.setEnabled(true), getResources().getInteger(R.integer.delay_time_3000));

            if(isFinishing()) return;
            // Only the EMAIL scope is requested; onLogin uses the email from the returned token to
            // derive a display name.
            List<VKScope> scopes = new ArrayList<>();
            scopes.add(VKScope.EMAIL);
            // The login result is delivered to onActivityResult below.
            VK.login(this, scopes);
        });
    }



    // receive VK login results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // VK.onActivityResult returns true when it recognised the result and called one of the
        // callbacks; a null data intent skips VK and goes straight to super.
        if (data != null && VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {

            @Override
            public void onLogin(@NonNull VKAccessToken token) {

                try {

                    // A user id of 0 is treated as a failed login and shows auth_error instead of
                    // saving anything.
                    if (token.getUserId() != 0) {

                        String vk_id = "vk" + token.getUserId();
                        String vk_name = "user_" + token.getUserId();
                        String vk_email = "";

                        if (token.getEmail() != null && !token.getEmail().trim().equalsIgnoreCase("")) {
                            vk_email = token.getEmail();
                            if (vk_email.trim().contains("@")) vk_name = vk_email.split("@")[0];
                        }

                        // save user data
                        save_user_data(vk_id, vk_name, vk_email, "");

                        // go to main screen
                        go_start();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getString(R.string.auth_error), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLoginFailed(@NonNull VKAuthException authException) {
                Toast.makeText(getApplicationContext(), authException.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }))
        {
            // handled by VK SDK
        }
        else {
            // not a VK result, pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onResume(){
        super.onResume();

        // Cleared so that the links and buttons work again after returning from a launched screen.
        clicked = false;
        hide_system_navigations();

        // log out of accounts when a logout was requested
        if(settings.contains("user_logout")){

            editor.remove("user_logout");
            editor.apply();

            // logout from vk
            try{ VK.logout(); } catch (Exception e){}

            // logout from google account
            if(oneTapClient != null) oneTapClient.signOut();
        }
    }


    /**
     * Asks Play Services for a sign-in pending intent and launches it through loginResultHandler;
     * a failure in either step is shown as a toast with the exception message. Relies on
     * oneTapClient and signInRequest having been built in onCreate.
     */
    public void login_with_google_one_tap(){

        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(this, result -> {
                    try {
                        loginResultHandler.launch(new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build());
                    }
                    catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(this, e -> {
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                });
    }


    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. Any result code other than RESULT_OK, including a user cancel,
     * shows auth_error.
     */
    private final ActivityResultLauncher<IntentSenderRequest> loginResultHandler = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {

                if(result.getResultCode() == RESULT_OK){
                    try {
                        SignInCredential googleCredential = oneTapClient.getSignInCredentialFromIntent(result.getData());

                        // The credential id is used as both user id and email; a blank id ends the
                        // handler silently, with no save and no toast.
                        if(!googleCredential.getId().trim().equalsIgnoreCase("")) {

                            String user_id = googleCredential.getId();
                            String user_name = googleCredential.getId().split("@")[0];
                            String user_email = googleCredential.getId();
                            String user_photo = "";

                            if(googleCredential.getDisplayName() != null && !googleCredential.getDisplayName().trim().equalsIgnoreCase("")){
                                user_name = googleCredential.getDisplayName();
                            }

                            // A missing or blank profile picture URI leaves the photo as an empty
                            // string.
                            if(googleCredential.getProfilePictureUri() != null && !googleCredential.getProfilePictureUri().toString().trim().equalsIgnoreCase("")){
                                user_photo = googleCredential.getProfilePictureUri().toString().trim();
                            }

                            // save user data
                            save_user_data(user_id, user_name, user_email, user_photo);

                            // go to main activity
                            go_start();
                        }
                    }
                    catch (ApiException e) {
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), getString(R.string.auth_error), Toast.LENGTH_SHORT).show();
                }

            }
    );


    /**
     * Writes all four keys in one apply call, so each sign-in overwrites every field; apply
     * commits the change asynchronously.
     */
    private void save_user_data(String id, String name, String email, String photo){

        // save user data in app settings
        editor = settings.edit();
        editor.putString("user_id", id);
        editor.putString("user_name", name);
        editor.putString("user_email", email);
        editor.putString("user_photo", photo);
        editor.apply();
    }


    private void go_start(){

        Intent intent = new Intent(this, MainActivity.class);
        // The welcome screen is chosen until the user_see_welcome key exists; only its presence
        // matters, not its value.
        if(!settings.contains("user_see_welcome")) intent = new Intent(this, WelcomeActivity.class);

        // finish is not called after the launch, so this activity stays in the back stack beneath
        // the next screen.
        if(isFinishing() || clicked) return;
        clicked = true;
        startActivity(intent);
    }


    /**
     * On API 30 and higher it hides only the navigation bar, and a swipe shows it temporarily; on
     * older versions it changes nothing.
     */
    private void hide_system_navigations(){

        int sdk = android.os.Build.VERSION.SDK_INT;

        if(sdk >= android.os.Build.VERSION_CODES.R){
            final WindowInsetsController controller = this.getWindow().getInsetsController();
            if(controller != null){

                // hide navigation bar
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }


    /**
     * Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
     * unavailable.
     */
    public boolean is_gp_services_available(Context context){

        // check google play services
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(context);

        // If Google Play services is not available
        if(resultCode != ConnectionResult.SUCCESS) return false;
        return true;
    }


    /**
     * Returns true (offline) when the manager, the active network or its capabilities are missing,
     * or when the network uses none of the Wi-Fi, cellular or Ethernet transports. Only the
     * transport is checked, so Wi-Fi without internet access still counts as online, and a
     * Bluetooth-only network counts as offline.
     */
    public static boolean no_internet_connection(Context context){

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null) return true;

        Network activeNetwork = cm.getActiveNetwork();

        if(activeNetwork == null) return true;

        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
        if(networkCapabilities == null) return true;

        return !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

}
