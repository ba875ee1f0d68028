package com.velvovik.sdk

import android.location.Location
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented

/**
 * Using this class, provide to the advertiser network
 * the information that will be used when choosing relevant advertisements.
 * @note Each ad network may not accept some options.
 * Please read ad network documentation for more details regarding target options.
 *
 * @property gender User's indication value from Male, Female and Unknown.
 * @property age User's age count how much time they have been living
 * @property location User's geographic location
 */
class TargetingOptions(
    var gender: Int = 0,
    var age: Int = 0,
    var location: Location? = null
) {

    /**
     * BINARY retention keeps the annotation in class files but hides it from runtime reflection.
     */
    @MustBeDocumented
    @Retention(AnnotationRetention.BINARY)
    annotation class GenderDef

    companion object {

        /**
         * The constructor default gender of 0 equals GENDER_UNKNOWN.
         */
        const val GENDER_UNKNOWN = 0
        const val GENDER_MALE = 1
        const val GENDER_FEMALE = 2
    }
}
