// Stand-in for the maker's parser library (com.apps.library.manga_parser), which no registry
// serves: it fetches a chapter page and lists the image URLs that a regular expression finds in it.
package com.apps.library.manga_parser

import com.github.kittinunf.fuel.httpGet

object HelperParser {

    /**
     * list the images of a chapter
     * @param url the url of the chapter page
     * @param pattern a regular expression that finds an image url, in its first group if it has one
     * @return a task whose execute() fetches the page and gives the image urls in page order
     */
    fun getListImageChapterContent(url: String, pattern: String) = ParserTask {
        val page = url.httpGet().responseString().third.get()
        Regex(pattern).findAll(page).map { it.groupValues.getOrNull(1) ?: it.value }.toList()
    }

    class ParserTask<T>(private val task: () -> T) {
        fun execute(): T = task()
    }
}
