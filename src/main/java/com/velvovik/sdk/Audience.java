package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.IntDef;

import kotlin.annotation.MustBeDocumented;

/**
 * The app audience depends on whether ads in your app or game can be seen by children.
 */
@Retention(RetentionPolicy.SOURCE)
@MustBeDocumented
@IntDef({Audience.UNDEFINED, Audience.CHILDREN, Audience.NOT_CHILDREN})
public @interface Audience {
    /**
     * Set `undefined` if you are unsure if your app should be treated as directed for children.
     */
    int UNDEFINED = 0;
    /**
     * The app is targeted for children.
     */
    int CHILDREN = 1;
    /**
     * The app isn't targeted for children.
     */
    int NOT_CHILDREN = 2;
}
