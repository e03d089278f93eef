/*
 * Lists the screens the store can switch the UI between.
 */
package win.taptap.musicmanager.client.store

enum class Screen { Moods, MoodDetail, Search, Downloads, Settings }
