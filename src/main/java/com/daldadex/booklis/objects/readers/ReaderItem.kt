/*
 * Carries only a reader's id and name, without Reader's other fields.
 */
package com.daldadex.booklis.objects.readers

data class ReaderItem(
    val id: Long,
    val name: String
)
