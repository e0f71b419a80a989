/*
 * Runs a simulated outgoing call screen for a contact whose id, name, photo URL and call count
 * arrive as intent extras, and closes at once if they are invalid or no network is active. The
 * photo loads through Glide, and its success handler starts the ringing sound, then after a delay
 * plays one of three outcome sounds chosen by the call count and schedules the screen to close.
 * Four MediaPlayer fields are shared by the cancel button, the delayed callbacks, close_call and
 * onDestroy. Each path releases a player and nulls its field, so every later use checks for null
 * first.
 */
package com.app.myaigirlfriend;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ybq.android.spinkit.SpinKitView;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallActivity extends AppCompatActivity {

    private TextView girlfriend_name, call_info;
    private CircleImageView girlfriend_photo, call_cancel;
    private SpinKitView progress_call;

    /**
     * Created in onCreate only after the extras pass validation; MediaPlayer.create returns null
     * when a sound cannot be prepared, which is another reason each use is null-checked.
     */
    private MediaPlayer start, busy, unavailable, hello;

    /**
     * Set by the cancel button so the pending outcome callback does nothing; onResume clears it
     * again.
     */
    private boolean cancel_call = false;

    /**
     * Picks the outcome: 1 plays hello, any value below 5 (0 and negatives included, e.g. 3) plays
     * unavailable, and 5 or more plays busy.
     */
    private int calls = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars; the insets listener below adds the matching
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_call);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_black));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hide_system_navigations();
        // Pad the root so content stays clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.call_root), (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            // Consuming the insets here stops child views from applying the same bar padding a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Registered as enabled with an empty handler, so the back gesture cannot leave the call.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Нічого не робимо — кнопка Back ігнорується
            }
        });

        girlfriend_name = findViewById(R.id.txt_call_name);
        girlfriend_photo = findViewById(R.id.cimg_call_icon);
        call_cancel = findViewById(R.id.cimg_call_cancel);
        call_info = findViewById(R.id.txt_call_info);

        progress_call = findViewById(R.id.progress_call);

        // Uses the full physical display height in pixels, not this window's size, and shrinks the
        // text when it falls under the resource threshold.
        if(Resources.getSystem().getDisplayMetrics().heightPixels < getResources().getInteger(R.integer.screen_min_height)){

            girlfriend_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);

            call_info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        }

        Bundle extras = getIntent().getExtras();

        String photo;
        String name;

        int girlfriend_id;

        // finish() does not return from onCreate; the else branch is what keeps players and
        // listeners from being set up on a closing screen.
        if (extras == null || no_internet_connection(CallActivity.this)) {

            finish();
        } else {

            girlfriend_id = extras.getInt("id");

            calls = extras.getInt("calls");

            photo = extras.getString("photo", "").trim();

            name = extras.getString("name", "").trim();

            if(girlfriend_id == 0 || name.isEmpty() || !photo.contains("https://")) {

                finish();
            } else {

                girlfriend_name.setText(name);

                start = MediaPlayer.create(CallActivity.this, R.raw.start);
                busy = MediaPlayer.create(CallActivity.this, R.raw.busy);
                unavailable = MediaPlayer.create(CallActivity.this, R.raw.unavaliable);
                hello = MediaPlayer.create(CallActivity.this, R.raw.hello);

                // The flag is set before finish so a delayed outcome callback still queued on the
                // view sees the cancel and skips.
                call_cancel.setOnClickListener(v -> {

                    cancel_call = true;

                    stopAllPlayers();

                    finish();
                });

                // The call sequence starts only when the photo has loaded, so a failed image load
                // ends the screen without playing any sound.
                Glide.with(CallActivity.this)
                        .load(photo)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target,
                                                        boolean isFirstResource) {

                                if(!CallActivity.this.isFinishing()){

                                    finish();
                                }
                                // Returning false lets Glide continue its own failure handling on
                                // the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {

                                // Covers the case where the screen was cancelled or closed while
                                // the image was still loading.
                                if(CallActivity.this.isFinishing()){

                                    return false;
                                }

                                if(start != null){
                                    start.start();
                                }
                                call_info.setText(R.string.call_start);

                                // Shows the name, photo, cancel button and status text, and hides
                                // the spinner.
                                hide_show_navs(true);

                                // Runs once after the delay from the integer resource, and only if
                                // the screen is still open and not cancelled; it releases the
                                // ringing player before the outcome sound starts.
                                call_info.postDelayed(() -> {

                                    if(!CallActivity.this.isFinishing() && !cancel_call){

                                        stopPlayer(start);

                                        if(calls == 1){

                                            // The hello outcome leaves the status text empty,
                                            // while the other two show a busy message.
                                            playAndClose(hello, "");

                                        }else if(calls < 5){

                                            playAndClose(unavailable, getString(R.string.call_number_busy));

                                        } else {

                                            playAndClose(busy, getString(R.string.call_girl_busy));
                                        }
                                    }

                                }, getResources().getInteger(R.integer.delay_time_8000));

                                return false;
                            }
                        })
                        .into(girlfriend_photo);
            }
        }
    }

    /**
     * Starts the player unless it is already playing and ignores IllegalStateException from a
     * player in a bad state. A null player still updates the text and schedules the close, so the
     * screen always ends.
     */
    private void playAndClose(MediaPlayer player, String soundInfo) {
        try {

            if (player != null) {

                if (!player.isPlaying()) {

                    player.start();
                }
            }
        } catch (IllegalStateException ignore) {}

        call_info.setText(soundInfo);

        scheduleClose();
    }

    /**
     * Stops a playing player, and the finally block releases it whether or not the stop threw;
     * callers must null their field afterwards because a released player cannot be reused.
     */
    private void stopPlayer(MediaPlayer player) {

        if (player != null) {

            try {

                if (player.isPlaying()) {

                    player.stop();
                }
            } catch (IllegalStateException ignore) {

            } finally {

                try {

                    player.release();

                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Releases and nulls every player so close_call and onDestroy find null fields and skip them.
     */
    private void stopAllPlayers() {

        stopPlayer(start);
        start = null;
        stopPlayer(busy);
        busy = null;
        stopPlayer(unavailable);
        unavailable = null;
        stopPlayer(hello);
        hello = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases whichever players are still held when the activity is destroyed without going
        // through cancel or close_call.
        stopPlayer(start);
        stopPlayer(busy);
        stopPlayer(unavailable);
        stopPlayer(hello);

        start = busy = unavailable = hello = null;
    }

    /**
     * Closes the screen after the second resource delay, unless it is already finishing or
     * destroyed by then.
     */
    private void scheduleClose() {

        call_info.postDelayed(() -> {

            if (!CallActivity.this.isFinishing() && !CallActivity.this.isDestroyed()) {

                close_call();
            }
        }, getResources().getInteger(R.integer.delay_time_6000));
    }

    @Override
    public void onResume() {
        super.onResume();

        cancel_call = false;

        hide_system_navigations();
    }

    /**
     * Toggles the four call views together, with the spinner set the opposite way. When hiding,
     * the spinner appears only after 1000 ms and only if the screen is not finishing.
     */
    public void hide_show_navs(boolean show){

        girlfriend_name.setVisibility(show ? View.VISIBLE : View.GONE);
        girlfriend_photo.setVisibility(show ? View.VISIBLE : View.GONE);
        call_cancel.setVisibility(show ? View.VISIBLE : View.GONE);
        call_info.setVisibility(show ? View.VISIBLE : View.GONE);

        if(!show){

            progress_call.postDelayed(() -> {

                if(!CallActivity.this.isFinishing()){

                    progress_call.setVisibility(View.VISIBLE);
                }
            }, 1000);

        } else {

            progress_call.setVisibility(View.GONE);
        }
    }

    /**
     * Releases and nulls all four players, then finishes unless a cancel or the system has already
     * ended the activity.
     */
    public void close_call(){

        stopPlayer(busy);
        busy = null;
        stopPlayer(start);
        start = null;
        stopPlayer(hello);
        hello = null;
        stopPlayer(unavailable);
        unavailable = null;

        if(!CallActivity.this.isFinishing() && !CallActivity.this.isDestroyed()){

            finish();
        }
    }

    /**
     * Only acts on API 30 and above, where it hides the navigation bar and lets a swipe show it
     * for a moment; it is called again in onResume so the bar is hidden after returning to the
     * screen.
     */
    private void hide_system_navigations(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null) {

                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Returns true when there is no connectivity service, no active network or no capabilities, or
     * when the active network uses none of Wi-Fi, cellular or Ethernet.
     */
    public static boolean no_internet_connection(Context cxt){

        ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(CONNECTIVITY_SERVICE);

        if (cm == null) return true;

        Network network = cm.getActiveNetwork();

        if (network == null) return true;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        return capabilities == null
                || !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
}
