/*
 * Declares an empty interface, with no members, for ad callbacks.
 */
package app.ads.callback

interface AdsListener
