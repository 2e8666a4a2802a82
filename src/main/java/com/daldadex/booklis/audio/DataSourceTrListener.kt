/*
 * Declares an empty class with no members or behaviour.
 */
package com.daldadex.booklis.audio

class DataSourceTrListener
