/*
 * Picks a folder for books on the app's external storage volumes and saves it in the
 * "UserSettings" preferences as books_storage_dir, with storage_on_sdcard telling whether it is on
 * a removable, non-emulated volume. The two setter methods scan getExternalFilesDirs, create a
 * "books" subfolder on the chosen volume and write both keys together. autoSetStorage only acts
 * when no usable path is stored yet, while autoReSetStorage always rescans and overwrites.
 * getFilePath returns a volume's base path without "/books" and writes nothing.
 */
package com.daldadex.booklis.utils

import android.content.Context
import android.os.Environment

import java.io.File

/**
 * This's class contain operation for automatic setting storage location (sdcard vs local).
 * @param context: Context of this starting.
 */
class StorageChoiser(private val context: Context) {


    /**
     * By this method try to set automatic storage location, but only if don't set yet.
     */
    fun autoSetStorage(){
        // An absent key yields the default "", so a first run reaches the check below with an
        // empty string.
        val books_store = context.getSharedPreferences("UserSettings",Context.MODE_PRIVATE).getString("books_storage_dir","")

        // Any stored value shorter than 5 characters counts as unset; for example, "" has length 0
        // and triggers detection, while a saved path such as "/storage/x/books" is kept untouched.
        if (books_store!!.length < 5) {
            // The array has one app-specific directory per volume, primary storage first, and
            // holds null for a volume that is not available.
            val list = context.getExternalFilesDirs("")

            if (list.size > 1) {
                // An emulated, non-removable entry is saved but the loop continues, so a later SD
                // card entry overwrites it. For example, [emulated, sdcard] first saves
                // emulated/books with false, then sdcard/books with true, and stops. An entry
                // matching neither condition writes nothing.
                for (storage in list) {
                    if (storage != null && !Environment.isExternalStorageEmulated(storage) && Environment.isExternalStorageRemovable(storage)) {
                        // The folder is created before its path is stored, so the saved path
                        // points at an existing directory.
                        if (!File(storage.absolutePath + "/books").exists()) File(storage.absolutePath + "/books").mkdirs()
                        context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                                .putString("books_storage_dir",storage.absolutePath + "/books")
                                .putBoolean("storage_on_sdcard", true).apply()
                        break
                    }
                    if (storage != null && Environment.isExternalStorageEmulated(storage) && !Environment.isExternalStorageRemovable(storage)) {
                        if (!File(storage.absolutePath + "/books").exists()) File(storage.absolutePath + "/books").mkdirs()
                        context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                                .putString("books_storage_dir",storage.absolutePath + "/books")
                                .putBoolean("storage_on_sdcard", false).apply()

                    }
                }
            }
                // With exactly one volume, the two conditions exclude each other, and a volume
                // matching neither leaves the preference unchanged, so detection runs again on the
                // next call.
                if (list.size == 1) {
                    list[0]?.let {
                        if (!Environment.isExternalStorageEmulated(it) && Environment.isExternalStorageRemovable(it)) {
                            if (!File(it.absolutePath + "/books").exists()) File(it.absolutePath + "/books").mkdirs()
                            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                                    .putString("books_storage_dir",it.absolutePath + "/books")
                                    .putBoolean("storage_on_sdcard", true).apply()
                        }
                        if (Environment.isExternalStorageEmulated(it) && !Environment.isExternalStorageRemovable(it)) {
                            if (!File(it.absolutePath + "/books").exists()) File(it.absolutePath + "/books").mkdirs()
                            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                                    .putString("books_storage_dir",it.absolutePath + "/books")
                                    .putBoolean("storage_on_sdcard", false).apply()
                        }

                    }
                }
                // With no volumes listed, the primary app directory plus "/books" is stored as
                // local storage; this branch does not create the folder.
                if (list.size == 0) {
                    context.getSharedPreferences("UserSettings",Context.MODE_PRIVATE).edit()
                            .putString("books_storage_dir",context.getExternalFilesDir("").toString() + "/books")
                            .putBoolean("storage_on_sdcard", false).apply()
                }

            }

    }


    /**
     * By this method try to set automatic storage location, independent from Shar.Pref.
     */
    fun autoReSetStorage(){

        // The stored path is not consulted, so any earlier choice, including one the user made, is
        // replaced when a matching volume exists.
        val list = context.getExternalFilesDirs("")

        if (list.size > 1) {
            for (storage in list) {
                // As in autoSetStorage, null entries (unmounted volumes) are skipped; with one volume
                // or none nothing is written.
                if (storage != null && !Environment.isExternalStorageEmulated(storage) && Environment.isExternalStorageRemovable(storage)) {
                    if(!File(storage.absolutePath + "/books").exists()) File(storage.absolutePath + "/books").mkdirs()
                    context.getSharedPreferences("UserSettings",Context.MODE_PRIVATE).edit()
                            .putString("books_storage_dir",storage.absolutePath + "/books")
                            .putBoolean("storage_on_sdcard", true).apply()
                    // Returning here ends the scan once the SD card is chosen, so no later entry
                    // can replace it.
                    return
                }
                if (storage != null && Environment.isExternalStorageEmulated(storage) && !Environment.isExternalStorageRemovable(storage)) {
                    if(!File(storage.absolutePath + "/books").exists()) File(storage.absolutePath + "/books").mkdirs()
                    context.getSharedPreferences("UserSettings",Context.MODE_PRIVATE).edit()
                            .putString("books_storage_dir",storage.absolutePath + "/books")
                            .putBoolean("storage_on_sdcard", false).apply()

                }
            }
        }
    }


    /**
     * Method to get path in string (absolutePath without file path(/books)).
     * @param sdcard: Boolean to choose local storage (false) or sdcard (true).
     */
    fun getFilePath(sdcard: Boolean): String {
        // An empty result means no volume of the requested kind was found, and the fallback below
        // then applies.
        var path = ""
        val list = context.getExternalFilesDirs("")
        if (sdcard) {
            for (storage in list) {
                if (storage != null && !Environment.isExternalStorageEmulated(storage) && Environment.isExternalStorageRemovable(storage)) {
                    path = storage.absolutePath
                    break
                }
            }
        }
        if (!sdcard) {
            for (storage in list) {
                if (storage != null && Environment.isExternalStorageEmulated(storage) && !Environment.isExternalStorageRemovable(storage)) {
                    path = storage.absolutePath
                    break
                }
            }
        }
        // When no matching volume is found, the path stays "" (length 0) and falls back to the
        // primary app directory. If that directory is also unavailable, the !! throws a
        // NullPointerException.
        if (path.length < 5) path = context.getExternalFilesDir("")!!.absolutePath
        return  path
    }

}
