package com.velvovik.sdk

/**
 * The class provides compliance with the AdMob Promotional Content policy.
 */
class LastPageAdContent @JvmOverloads constructor(
    /**
     * Indicates header of the last page ad (title)
     */
    val headline: String,

    /**
     * Indicates last page page ad content
     */
    val adText: String,

    /**
     * Indicates last page page destination url content
     */
    val destinationURL: String,

    /**
     * Indicates image url of the last page ad content
     */
    val imageURL: String = "",

    /**
     * Indicates icon url of the last page ad content
     */
    val iconURL: String = ""
) {
    /**
     * No-arg form sets every field, including headline, text and URL, to an empty string.
     */
    constructor() : this("", "", "", "", "")
}
