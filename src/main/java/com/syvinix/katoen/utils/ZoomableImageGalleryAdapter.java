/*
 * Supplies ViewPager pages from a list of URL strings. Each page inflates one item layout, then
 * shows either the zoomable image or the video layout, chosen by the text after the last dot in
 * the URL. Images load through Glide into the image view at original size. Videos play in a
 * VideoView with a play overlay and loop on completion. One adapter-wide flag, cleared 100 ms
 * later through a Handler, debounces touches on the video and the play button across every page.
 * Each page view is added to the container when created, removed when destroyed, and serves as its
 * own key object.
 */
package com.syvinix.katoen.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.syvinix.katoen.R;

import java.util.List;

public class ZoomableImageGalleryAdapter extends PagerAdapter {
    private Context mContext;
    private List<String> mItems;

    public ZoomableImageGalleryAdapter(Context context, List<String> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String url = mItems.get(position);
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.zoomable_image_gallery_item, container, false);
        final ZoomableImageView image = itemView.findViewById(R.id.full_screen_image);
        final RelativeLayout video_layout = itemView.findViewById(R.id.videoLayout);

        // Splitting on literal dots keeps the last segment, so "clip.mp4" gives ["clip", "mp4"]
        // and extension ".mp4", which is then compared with the video constant.
        String[] urlParts = url.split("\\.");
        String extension = "."+urlParts[urlParts.length-1];
        if(extension.equals(Constants.DEFAULT_FILE_VIDEO_EXT)){
            image.setVisibility(View.GONE);
            video_layout.setVisibility(View.VISIBLE);
            // The Handler binds to the looper of the calling thread, here the UI thread, so the
            // delayed flag reset runs there.
            final Handler mHandler = new Handler();
            final ImageView play = itemView.findViewById(R.id.play);
            final VideoView video = itemView.findViewById(R.id.full_screen_video);
            video.setVideoURI( Uri.parse(url));
            video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A touch pauses the video only if it is playing, and shows the play button so
                    // playback can resume.
                    if(!bVideoIsBeingTouched) {
                        bVideoIsBeingTouched = true;
                        if(video.isPlaying()){
                            video.pause();
                            play.setVisibility(View.VISIBLE);
                        }
                        // Clearing the flag after 100 ms makes the further events of the same
                        // gesture, such as the up event, do nothing.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bVideoIsBeingTouched = false;
                            }
                        }, 100);
                    }

                    // This prevents calls to onClick.
                    return true;
                }
            });
            // Restarting on completion makes the video loop until the user pauses it.
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    video.start();
                }
            });
            // The play button uses the same shared flag and 100 ms reset, so a tap that just
            // paused the video cannot restart it at once.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!bVideoIsBeingTouched) {
                        bVideoIsBeingTouched = true;
                        if(!video.isPlaying()){
                            video.start();
                            play.setVisibility(View.GONE);
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bVideoIsBeingTouched = false;
                            }
                        }, 100);
                    }
                }
            });

        }else {
            image.setVisibility(View.VISIBLE);
            video_layout.setVisibility(View.GONE);
            Glide.with(mContext)
                    .load(url)
                    .into(new BaseTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable bitmap, Transition<? super Drawable> transition) {
                            image.setImageDrawable(bitmap);
                        }
                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {
                            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                        }
                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {
                        }
                    });
        }
        // PagerAdapter requires instantiateItem to add the page to the container itself.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    /**
     * A single field for the whole adapter, so a touch on one page also blocks touches on every
     * other page for 100 ms.
     */
    private boolean bVideoIsBeingTouched = false;

}
