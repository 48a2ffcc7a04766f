/*
 * Supplies round contact photos keyed by phone number and caches up to 40 drawables. On a cache
 * miss it loads the contact thumbnail through Contacts.getDetails and wraps it in a circular
 * drawable, falling back to one shared default person image.
 */
package com.pelvetor.recorder.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.LruCache;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;

public class ContactIcons {


    private LruCache<String, Drawable> mMemoryCache;

    private final Context mCtx;

    public ContactIcons(Context c) {
        // sizeOf is not overridden, so 40 counts entries, not bytes.
        mMemoryCache  = new LruCache<>(40);
        mCtx = c;
    }

    public Drawable getContactDrawable(Record.Person person) {
        Drawable result = mMemoryCache.get(person.Phone) ;

        if (null == result) {
            result = getContactDrawable(person.Phone);

            if (null == result) {
                result = getDefaultImage();
            }
            // The default image is cached as well, so a number without a photo is not looked up
            // again until it is evicted.
            if (null != result) mMemoryCache.put(person.Phone, result);
        }
        return result;
    }

    private Drawable getContactDrawable(String phone) {
        RoundedBitmapDrawable result = null;
        Contacts.Contact contact = Contacts.getDetails(mCtx, phone, Contacts.ImageType.thumb);
        if (null != contact && null != contact.image) {
            result = RoundedBitmapDrawableFactory.create(mCtx.getResources(), contact.image);
            result.setCircular(true);
        }
        return result;
    }

    private Drawable mDefaultImage;
    public Drawable getDefaultImage() {
        // Loaded once and then shared by every caller.
        if (null == mDefaultImage) {
            mDefaultImage = mCtx.getResources().getDrawable(R.drawable.default_person);
        }
        return mDefaultImage ;
    }
}
