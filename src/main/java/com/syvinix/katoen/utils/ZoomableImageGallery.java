/*
 * Shows a swipeable gallery of the image URLs passed in the launching intent, opening at the given
 * index.
 */
package com.syvinix.katoen.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syvinix.katoen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZoomableImageGallery extends AppCompatActivity {

    public static final String GALLERY_IMAGES_ARRAY = "galleryImagesArray";
    public static final String GALLERY_ACTUAL_IMAGE = "galleryActualImage";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int position = 0;
        setContentView(R.layout.zoomable_image_gallery);

        List<String> imagesUrls = new ArrayList<>();
        // The intent must carry the GALLERY_IMAGES_ARRAY string array; without it,
        // getStringArrayExtra gives null and Arrays.asList throws.
        imagesUrls.addAll(Arrays.asList(getIntent().getStringArrayExtra(GALLERY_IMAGES_ARRAY)));
        // The start index defaults to 0 when the extra is absent.
        position = getIntent().getIntExtra(GALLERY_ACTUAL_IMAGE,0);

        ZoomableImageGalleryAdapter zoomableImageGalleryAdapter = new ZoomableImageGalleryAdapter(this,imagesUrls);

        ZoomableViewPager pager = findViewById(R.id.viewPager);
        pager.setAdapter(zoomableImageGalleryAdapter);
        // Keeps up to three pages loaded on each side of the current one.
        pager.setOffscreenPageLimit(3);
        pager.setCurrentItem(position);
    }
}
