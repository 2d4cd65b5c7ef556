/*
 * Shows the logo with a fade-in and, after a fixed delay, routes by the stored User: to
 * ChangePassword when a reset is needed, to MainActivity otherwise, and to Login when no User row
 * exists. Before that it creates the default high-importance notification channel on Android 8 and
 * later.
 */
package com.syvinix.katoen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.syvinix.katoen.login.ChangePassword;
import com.syvinix.katoen.login.Login;
import com.syvinix.katoen.models.User;
import com.syvinix.katoen.utils.Constants;

public class SplashScreen extends AppCompatActivity {

    /**
     * Milliseconds from onCreate until routing; the fade-in ends at 1000 ms, so the logo stays
     * fully shown for about a second before the next screen opens.
     */
    private static final long DEFAULT_DELAY = 2000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification channels exist only from Android 8 on; creating an existing channel ID
        // again on each start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        setContentView(R.layout.splash_activity);

        ImageView imageViewFirst = findViewById(R.id.firstLogo);

        final Animation myFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

        myFadeInAnimation.setInterpolator(new AccelerateInterpolator());

        // Waits 500 ms, then fades from transparent to opaque over 500 ms with an accelerating
        // curve.
        myFadeInAnimation.setStartOffset(500);
        myFadeInAnimation.setDuration(500);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(myFadeInAnimation);

        imageViewFirst.setAnimation(animationSet);


        scheudleSplashScreen();

    }

    private void scheudleSplashScreen()
    {

        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // The User is read when the timer fires, not in onCreate.
                User user = new Select().from(User.class).executeSingle();
                if(user != null) {
                    // A user flagged for a password reset goes to ChangePassword with the
                    // first-restore extra set, instead of the main screen.
                    if(user.needResetPasswordNumber()){
                        final Intent notificationIntent = new Intent(SplashScreen.this, ChangePassword.class);
                        notificationIntent.putExtra(Constants.IS_FIRST_RESTORE_PASSWORD, true);
                        // Each route clears the task, so back never returns to the splash.
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(notificationIntent);
                    } else {
                        Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }
                } else {
                    Intent mainIntent = new Intent(SplashScreen.this, Login.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
            }
        }, DEFAULT_DELAY);
    }

    /** A splash that is left or recreated routes no more; a recreated one schedules anew. */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
